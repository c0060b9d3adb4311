/*
 * Orders float arrays by their element at index 5, largest first.
 */
package app.atom.promax3

class RingByFifthDescending : Comparator<FloatArray> {
                override fun compare(a: FloatArray, b: FloatArray): Int = b[5].compareTo(a[5])
            }

/*
 * Orders season keys numerically, so "10" follows "2"; non-integer keys count as 0.
 */
package app.atom.promax3

internal class SeasonNumberOrder : Comparator<String> {
    override fun compare(a: String, b: String) =
        compareValues(a.toIntOrNull() ?: 0, b.toIntOrNull() ?: 0)
}

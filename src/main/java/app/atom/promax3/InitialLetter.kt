/*
 * Returns a word's first character in upper case; the word must be non-empty.
 */
package app.atom.promax3

internal object InitialLetter : (String) -> CharSequence {
    override fun invoke(word: String) = word.substring(0, 1).uppercase()
}

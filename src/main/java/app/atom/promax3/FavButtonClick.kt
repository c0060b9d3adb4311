/*
 * Click handler whose invocation does nothing at all.
 */
package app.atom.promax3

internal object FavButtonClick : () -> Unit {
    override fun invoke() {}
}

/*
 * When invoked, asks the activity to show the stored season s.
 */
package app.atom.promax3

internal class ShowSeasonAction(private val activity: VodActivity, private val s: String) : () -> Unit {
    override fun invoke() {
        activity.showSeason(s)
    }
}

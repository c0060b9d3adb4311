/*
 * Keeps the base ordering and breaks its ties by the activity's stamp.
 */
package app.atom.promax3

import org.json.JSONObject

internal class ThenByStamp(
    private val base: Comparator<JSONObject>,
    private val activity: VodActivity
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        var r = base.compare(a, b)
        // Swapping a and b here puts larger stamps first.
        if (r == 0) r = compareValues(activity.stamp(b), activity.stamp(a))
        return r
    }
}

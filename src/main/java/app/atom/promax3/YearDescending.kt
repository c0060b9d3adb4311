/*
 * Orders JSON items by LatestFetch's year, newest year first.
 */
package app.atom.promax3

import org.json.JSONObject

internal class YearDescending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(LatestFetch.year(b), LatestFetch.year(a))
}

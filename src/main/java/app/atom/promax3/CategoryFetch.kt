/*
 * Fetches one category's items from the activity's API as JSON objects, picking the movie or
 * series action by the activity's kind.
 */
package app.atom.promax3

import android.net.Uri
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

internal class CategoryFetch(private val activity: VodActivity, private val failed: AtomicBoolean) : (String) -> List<JSONObject> {
    /**
     * Any exception yields an empty list; running out of memory also does, but first sets the
     * shared failed flag.
     */
    override fun invoke(categoryId: String) = try {
        val arr = JSONArray(activity.get(activity.api + "&action=" + (if (activity.kind == "movie") "get_vod_streams" else "get_series") + "&category_id=" + Uri.encode(categoryId)))
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    } catch (e: Exception) { emptyList() }
    catch (e: OutOfMemoryError) { failed.set(true); emptyList() }
}

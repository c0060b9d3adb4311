/*
 * Renders the app's custom views under Robolectric. ZapBanner fetches EPG listings and decodes
 * their Base64 titles. It shows the current and next programme with a progress bar, then hides
 * after 5 s. BgPhoto adds a background ImageView under the existing content only for an HTTP URL.
 * Each loader and the mark must paint their centre in a colour that differs from the corner.
 */
package app.atom.promax3

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    @get:Rule val server = MockWebServer()
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test fun zapBannerShowsNowAndNextThenHides() {
        val now = System.currentTimeMillis() / 1000
        // Titles are Base64-encoded with NO_WRAP, so the banner must decode them before showing
        // them.
        fun ev(t: String, s: Long, e: Long) = """{"title":"${Base64.encodeToString(t.toByteArray(), Base64.NO_WRAP)}","description":"RMOp","start_timestamp":"$s","stop_timestamp":"$e"}"""
        server.panel { json("""{"epg_listings":[${ev("Journal", now - 900, now + 2700)},${ev("Météo", now + 2700, now + 3600)}]}""") }
        val z = ZapBanner(a)
        a.setContentView(z)
        // Every request to the mock server returns the same listings, so the EPG URL's path does
        // not matter here.
        z.show(3, "TF1", null, true, server.url("/epg").toString())
        waitFor { "Journal" in texts(z) }
        assertTrue(texts(z).containsAll(listOf("3.", "TF1", "Météo", "D\u00e9", "\uD83D\uDD58")))
        // The current show started 900 s ago and ends in 2 700 s, so it lasts 3 600 s and progress
        // is 900 / 3600 = 0.25.
        assertEquals(0.25f, views(z).filterIsInstance<ZapBanner.Bar>().first().progress, 0.01f)
        // Five seconds on the fake clock are enough for the banner to hide itself.
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, z.visibility)
    }

    @Test fun bgPhotoGoesUnderTheContentOnlyForHttp() {
        val root = FrameLayout(a).apply { addView(View(a)) }
        // A file: URL must add nothing, so the root keeps its single child.
        BgPhoto.url = "file:///fond.jpg"
        BgPhoto.into(a, root)
        assertEquals(1, root.childCount)
        server.panel { json("image") }
        BgPhoto.url = server.url("/fond.png").toString()
        BgPhoto.into(a, root)
        // The photo is inserted at index 0, so it is drawn beneath the existing child.
        val iv = root.getChildAt(0) as ImageView
        waitFor { iv.drawable != null }
        assertEquals(2, root.childCount)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun loadersAndMarkDraw() {
        for (v in listOf(AtomLoader(a, "Chargement"), AtomSpinner(a), ClapLoader(a, "Films"), AtomMark(a))) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, 480, 270)
            val b = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            // The centre pixel must be non-transparent and differ from the corner at (2,2), so
            // something other than a flat background was drawn; the class name serves as the
            // failure message.
            assertTrue(v.javaClass.simpleName, b.getPixel(240, 135) != 0 && b.getPixel(240, 135) != b.getPixel(2, 2))
        }
    }
}

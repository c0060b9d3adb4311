package app.atom.promax3

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

internal class PillGradient(private val main: Boolean, private val activity: VodActivity) : (Boolean) -> GradientDrawable {
    /**
     * The main pill gets a fixed blue-to-violet gradient, while the others are translucent white,
     * brighter when focused.
     */
    override fun invoke(focused: Boolean) = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        if (main) intArrayOf(0xFF2563EB.toInt(), 0xFF7C3AED.toInt()) else intArrayOf(
            if (focused) 0x44ffffff else 0x1affffff,
            if (focused) 0x44ffffff else 0x1affffff)).apply {
        cornerRadius = activity.px(60F).toFloat()
        // A focused pill also gets a white stroke.
        if (focused) setStroke(activity.px(6F), Color.WHITE)
    }
}

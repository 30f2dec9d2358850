/*
 * Screen measuring helpers that read display metrics, plus a theme colour lookup. dpToPx rounds,
 * so 3dp at density 2.625 is 7.875, giving 8 pixels.
 */
package com.dorderio.core.base

import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt

/**
 * Converts density independent pixels to pixels on this device's screen.
 */
fun dpToPx(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()

/**
 * The width of the activity's window in pixels, or of the whole screen without an activity.
 */
fun screenWidth(activity: Activity?): Int = (activity?.resources ?: Resources.getSystem()).displayMetrics.widthPixels

fun displayWidth(activity: Activity?): Int = screenWidth(activity)

/**
 * Elevation in pixels of a header raised above content scrolled under it.
 */
fun headerElevation(): Float = dpToPx(4).toFloat()

/**
 * The window background colour of the fragment's theme.
 */
fun backgroundColor(fragment: Fragment): Int {
    val value = TypedValue()
    // References are followed, so data holds the colour rather than a resource id when the theme
    // points at a colour resource.
    fragment.requireContext().theme.resolveAttribute(android.R.attr.colorBackground, value, true)
    return value.data
}

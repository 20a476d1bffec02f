/*
 * Rewrites the live DisplayMetrics of an activity so dp scales to a chosen width; resetScreen
 * copies the system values back, undoing the in-place change.
 */
package com.soldera.www.blecharger.util

import android.app.Activity
import android.content.res.Resources

object ScreenUtil {

    // Rescales the activity's density so that the screen width equals targetDP
    fun adapterScreen(activity: Activity ,targetDP: Float) {
        val system = Resources.getSystem()
        val sysM = system.displayMetrics
        val activityRes = activity.resources
        val activityMetrics = activityRes.displayMetrics

        // With 1080 pixels and targetDP 360, density becomes 3.0, so 360dp fills the width.
        activityMetrics.density = activityMetrics.widthPixels / targetDP

        // Keeps the system font-scale ratio, so the user's text size setting still applies.
        activityMetrics.scaledDensity = activityMetrics.density * (sysM.scaledDensity / sysM.density)
        // 160 dpi corresponds to density 1, so density 3.0 gives 480.
        activityMetrics.densityDpi = (activityMetrics.density * 160).toInt()
    }

    fun resetScreen(activity: Activity){
        val application = activity.application
        val system = Resources.getSystem()
        val sysM = system.displayMetrics
        val applicationRes = application.resources
        val applicationMetrics = applicationRes.displayMetrics
        val activityRes = activity.resources
        val activityMetrics = activityRes.displayMetrics

        activityMetrics.density = sysM.density
        activityMetrics.scaledDensity = sysM.scaledDensity
        activityMetrics.densityDpi = sysM.densityDpi

        // Application metrics are reset too, although adapterScreen only changes the activity's.
        applicationMetrics.density = sysM.density
        applicationMetrics.scaledDensity = sysM.scaledDensity
        applicationMetrics.densityDpi = sysM.densityDpi
    }

}

package com.soldera.www.blecharger.util

import android.app.Activity
import android.view.WindowManager
import androidx.core.content.ContextCompat

object StatusBarUtils {

    // Colours the activity's status bar with the colour resource colorResId.
    fun setWindowStatusBarColor(activity: Activity, colorResId: Int) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(activity, colorResId)
    }

}

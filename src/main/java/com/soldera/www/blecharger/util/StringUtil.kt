/*
 * Looks up a string resource through the given context.
 */
package com.soldera.www.blecharger.util

import android.content.Context

object StringUtil {

    fun getString(context: Context, resId: Int): String {
        return context.getString(resId)
    }

}

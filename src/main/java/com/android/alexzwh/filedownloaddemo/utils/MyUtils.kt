/*
 * Holds speed test key constants and a helper that sets an activity window's alpha with dimming
 * behind it enabled.
 */
package com.android.alexzwh.filedownloaddemo.utils

import android.app.Activity
import android.view.WindowManager

class MyUtils {
    companion object {
        val SPEEDTEST_KEY = "YOUR_SPEEDTEST_KEY"
        val SPEEDTEST_APPID = "YOUR_SPEEDTEST_APPID"


        /**
         * 设置屏幕透明度
         *
         * @param   bgAlpha     屏幕透明度0.0-1.0 1表示完全不透明
         */
        fun darkenBackground(activity: Activity, bgAlpha: Float) {
            val lp = activity.window.attributes
            lp.alpha = bgAlpha
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The changed attributes must be assigned back to the window for the new alpha to take
            // effect.
            activity.window.attributes = lp
        }
    }
}

// For the start command and the tests: driving the app's screen under Robolectric.
package com.gartatix.gauge

import android.app.Activity
import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf

/** Lets real threads run until cond holds or ms pass, while the main looper runs what they post; true if it held. */
fun runUntil(ms: Long, cond: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        if (System.currentTimeMillis() >= end) return false
        Thread.sleep(10)
    }
}

fun clickButton(a: Activity, label: String) {
    val found = ArrayList<View>()
    a.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    found.single().performClick()
}

/** A private field of a view, such as a gauge's target value. */
fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

/*
 * Starts the activity with no USB adapter and checks the layout, the no-adapter message, the
 * keep-alive service's foreground notification and the web page setup, then checks that a DID
 * which is not hex is refused.
 */
package com.gartatix.gauge

import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsScreenServiceAndPage() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(a.xdrive.isShown && a.clutch.isShown && a.spark.isShown && a.telemetryText.isShown)
        val root = a.window.decorView
        val labels = ArrayList<String>()
        // The walk is depth first, so the labels come out in layout order.
        fun walk(v: android.view.View) {
            if (v is Button) labels += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        assertEquals(listOf("DTC TCM", "DID TCM", "Сброс адаптаций EGS", "Экспресс-проверка", "Голос"), labels)
        assertEquals("нет адаптера USB-CAN", a.diagText.text.toString())

        val started = shadowOf(a).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        // Runs the captured intent by hand to see the notification the service posts.
        val svc = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val ss: ShadowService = shadowOf(svc)
        assertNotNull(ss.lastForegroundNotification)
        assertEquals(7, ss.lastForegroundNotificationId)

        val web = shadowOf(a.web)
        assertEquals("https://voice-api.example/box/", web.lastLoadedUrl)
        assertTrue(web.webViewClient is NativeFlagWebViewClient)
        assertTrue(a.web.settings.javaScriptEnabled)
    }

    @Test
    fun didThatIsNotHexIsRefused() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.didIn.setText("XYZ")
        ReadDidClickAction(a.didIn, a)()
        // Idles the main looper so anything posted to the UI thread runs before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("DID не hex", a.diagText.text.toString())
    }
}

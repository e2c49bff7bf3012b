// The start command (see README.md): the app under Robolectric with the car stand-in and a drive
// file. Not part of the test run.
package com.gartatix.gauge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.car.Car
import stubs.car.Drive
import stubs.voice.VoiceServer

/**
 * Installs the car's USB manager and the WebView recorder as shadows on a tall, narrow screen, and
 * draws with native graphics so the screenshot holds real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Car.Manager::class, PageRecorder::class], qualifiers = "w480dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveRun {
    @Test
    fun drive() {
        // The drive file comes from the "drive" system property, with the sample drive as default.
        val file = File(System.getProperty("drive") ?: "drives/sample.drive")
        val drive = Drive.read(file)
        println("== drive ${file.path}: ${drive.lengthMs} ms, ${drive.log.size} frames")
        val app = RuntimeEnvironment.getApplication()
        // The car is registered as a USB device before the activity is built.
        val car = Car.plugIn(app, drive)
        val server = VoiceServer()
        // commit writes the voice URL at once, before the activity starts.
        app.getSharedPreferences(MainActivity.SETTINGS, 0).edit().putString(MainActivity.VOICE_URL, server.url).commit()
        Speech.installRecognizer(app)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        // Must follow setup, since it reports to the last TextToSpeech instance created.
        Speech.ttsReady()
        // The log plays in real time, so the run waits for the drive's full length.
        runUntil(drive.lengthMs)
        // Each press is a list of words: the first picks the button, and for "did" the second is
        // the DID text, empty if absent.
        for (p in drive.presses) {
            when (p[0]) {
                "dtc" -> clickButton(a, "DTC TCM")
                "did" -> { a.didIn.setText(p.getOrElse(1) { "" }); clickButton(a, "DID TCM") }
                "reset" -> clickButton(a, "Сброс адаптаций EGS")
                "express" -> clickButton(a, "Экспресс-проверка")
            }
            // The express check answers in the estimates, once enough idle or cruise samples are in.
            if (p[0] == "express") {
                runUntil(30_000) { "EXPRESS_DONE" in engineLine(a) }
                println("press express -> ${engineLine(a)}")
            } else {
                // Other presses get 2.5 s for their exchange to finish.
                runUntil(2500)
                println("press ${p.joinToString(" ")} -> ${a.diagText.text}")
            }
        }
        drive.question?.let { q ->
            clickButton(a, "Голос")
            Speech.say(q)
            // Waits until a script with "done" or "error" reaches the WebView.
            runUntil(10_000) { PageRecorder.scripts.any { it.contains("\"done\"") || it.contains("\"error\"") } }
            println("== voice: asked \"$q\"; the page received:")
            for (s in PageRecorder.scripts) println(s)
            println("TextToSpeech spoke: " + Speech.spoken())
        }
        server.close()
        println("== screen")
        for (t in listOf(a.telemetryText, a.pollText, a.estimatesText, a.diagText)) println(t.text)
        // Reads private fields of the gauges by reflection.
        println("xDrive front ${field(a.xdrive, "frontTarget")} %, clutch ${field(a.clutch, "target")} %, sparkline ${field(a.spark, "count")} points")
        println("== store")
        val s = a.store
        // The ring log is cut to 300 characters, with an ellipsis if longer.
        println("ring log: " + s.ringSince(0).let { it.take(300) + if (it.length > 300) "…" else "" })
        println("incidents: " + s.recentIncidents(10).take(400))
        println("refuels closed ${s.refuelCount()}: ${s.recentRefuels(10)}")
        println("refuels all: " + rows(a, "SELECT ts, lat, lon, liters, score, closed FROM refuel"))
        println("thermal peaks: " + rows(a, "SELECT kind, peak, rpm, load FROM thermal"))
        println("transfer dose: ${s.transferDose()}")
        println("checkups: " + rows(a, "SELECT subsystem, score, detail FROM checkup"))
        screenshot(a.window.decorView, File("target/drive.png"))
        println("== screen saved to target/drive.png")
        // The activity is torn down first; stopped then ends the car's loops.
        ctl.pause().stop().destroy()
        car.stopped = true
    }

    /**
     * The first line of the estimates that starts with "Двигатель", or empty if there is none.
     */
    private fun engineLine(a: MainActivity) = a.estimatesText.text.lines().firstOrNull { it.startsWith("Двигатель") } ?: ""

    private fun rows(a: MainActivity, sql: String) = a.store.readableDatabase.rawQuery(sql, null).use { c ->
        val out = ArrayList<String>()
        // Null columns are printed as "null".
        while (c.moveToNext()) out += (0 until c.columnCount).joinToString(", ") { c.getString(it) ?: "null" }
        out.joinToString("; ", "[", "]")
    }

    private fun screenshot(v: View, f: File) {
        // createBitmap rejects a zero size, so an unmeasured view still gets a 1×1 bitmap.
        val w = v.width.coerceAtLeast(1); val h = v.height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The gauges ease toward their targets one step per drawn frame: draw the frames of about
        // two seconds at 60 per second, as a device would have, so the picture shows the set values.
        val c = Canvas(bmp)
        repeat(120) { v.draw(c) }
        // Creates the target directory if needed, then writes a lossless PNG.
        f.parentFile.mkdirs(); f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}


/*
 * Runs the whole activity under Robolectric while the Car shadow plays a recorded drive through
 * the USB adapter, and checks what reaches the screen and the history store. Reading and Loop run
 * on background threads, so each check polls with waitFor under a time limit instead of asserting
 * at once. start plugs the car in before the activity exists, so openAdapter finds it. stop
 * destroys the activity, which ends both threads, then halts the car.
 */
package com.gartatix.gauge

import android.media.ToneGenerator
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import stubs.car.Car
import stubs.car.Drive

/** The jobs, run through MainActivity with the car stand-in playing the sample drive. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Car.Manager::class])
class JobsTest {
    private lateinit var car: Car
    private lateinit var ctl: ActivityController<MainActivity>

    /**
     * before runs on the created activity ahead of onCreate, for example to seed a monitor value.
     */
    private fun start(drive: Drive = Drive.read(File("drives/sample.drive")), before: (MainActivity) -> Unit = {}): MainActivity {
        car = Car.plugIn(RuntimeEnvironment.getApplication(), drive)
        ctl = Robolectric.buildActivity(MainActivity::class.java)
        before(ctl.get())
        return ctl.setup().get()
    }

    /**
     * Fails with the given description when cond stays false for ms milliseconds.
     */
    private fun waitFor(ms: Long, what: String, cond: () -> Boolean) {
        if (!runUntil(ms, cond)) throw AssertionError("not within $ms ms: $what")
    }

    @After
    fun stop() {
        // Either field may be unset when start failed, hence the checks.
        if (::ctl.isInitialized) ctl.pause().stop().destroy()
        if (::car.isInitialized) car.stopped = true
    }

    @Test
    fun telemetryIsDecodedAndShown() {
        val a = start()
        // 4 s covers several 500 ms ticks.
        waitFor(4000, "telemetry of the drive") { a.telemetryText.text.contains("об/мин 2200   передача 4/4   60 км/ч") }
        assertTrue(a.telemetryText.text.contains("ОЖ 90°C   масло 100°C   АКПП 85°C   АКБ 14.1 В"))
        // At least two rpm points means at least two telemetry updates ran.
        assertTrue(field(a.spark, "count") as Int >= 2)
    }

    @Test
    fun redLineSoundsTheAlertAndStoresAnIncident() {
        val a = start()
        // An empty incident list reads as "[]".
        waitFor(6000, "an incident") { a.store.recentIncidents(5) != "[]" }
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_CDMA_HIGH_L })
        val inc = org.json.JSONArray(a.store.recentIncidents(5)).getJSONObject(0)
        assertEquals("EngineSpeed", inc.getString("sensor"))
        // The level is the RED zone's ordinal, as tick stores it.
        assertEquals(2, inc.getInt("level"))
        assertEquals(750.0, inc.getJSONArray("snap").getJSONObject(1).getDouble("EngineSpeed"), 0.0)
    }

    @Test
    fun pollsReachTheirModulesAndMoveTheGauges() {
        val a = start()
        waitFor(4000, "poll answers") { a.pollText.text.contains("DSC на связи, EGS на связи") && a.store.transferDose() > 0.0 }
        // Collects the requests sent to the car on id 0x6F1, keyed by their first two characters.
        val routed = car.sent.filter { it.first == 0x6F1 }.map { it.second.take(2) }
        assertTrue(routed.containsAll(listOf("40", "29", "18")))
        assertTrue(routed.count { it == "29" } >= 3)
        // The gauges' targets equal the DSC percentages, unscaled.
        assertEquals(45f, field(a.xdrive, "frontTarget"))
        assertEquals(45f, field(a.clutch, "target"))
        // The ring stores snapshot values as JSON numbers.
        assertTrue(a.store.ringSince(0).contains("\"BatteryVoltage\":14.1"))
    }

    @Test
    fun refuelOpensWithPositionAndClosesWhenFuelIsReady() {
        // No CAN signal or poll of this drive carries knock retard; the fuel estimate needs one channel.
        val a = start { it.monitor.update("KnockRetard", 1.5) }
        // The open refuel must carry the drive's position and an added amount above 19.9.
        waitFor(5000, "an open refuel") {
            a.store.readableDatabase.rawQuery("SELECT lat, lon, liters FROM refuel WHERE closed=0", null).use {
                it.moveToFirst() && abs(it.getDouble(0) - 55.7512) < 1e-6 && abs(it.getDouble(1) - 37.6184) < 1e-6 && it.getDouble(2) > 19.9
            } && a.estimatesText.text.contains("заправка: оценка идёт")
        }
        assertTrue(Regex("Топливо .*\nДвигатель .*\nАКПП \\d+ GREEN READY").containsMatchIn(a.estimatesText.text))
        // Closing waits for the fuel estimate to reach READY, which takes many ticks, hence the 40
        // s limit.
        waitFor(40000, "the refuel closed") { a.store.refuelCount() == 1 }
        val r = a.store.recentRefuels(1)[0]
        assertEquals(55.7512, r.lat, 1e-6)
        assertTrue(r.score in 90..100)
        waitFor(2000, "the fuel estimate shown READY") { a.estimatesText.text.contains("READY RON") }
    }

    @Test
    fun gearboxAtAStandstillInGearIsNotSlipping() {
        // A red light in D: ATF 85 °C, gear 1, 720 rpm, 0 km/h, the output shaft at 0 rpm.
        val frames = listOf("t0AA800000000400B0000", "t0B58000000000000007D", "t0BA80540000000000000",
            "t1A080000000000000000", "t1D280050000000000000")
        // Logs each of the five frames at 0 ms and again at 1000 ms.
        val a = start(Drive.parse(listOf(0, 1000).flatMap { ms -> frames.map { "log $ms $it" } }.joinToString("\n")))
        waitFor(4000, "the gearbox estimate with the ATF warm") { a.estimatesText.text.contains("масло 85°C") }
        // Cleared so that the next wait needs a fresh estimate, not the one already shown.
        a.estimatesText.text = ""
        waitFor(2000, "the next gearbox estimate") { a.estimatesText.text.contains("АКПП") }
        assertTrue(a.estimatesText.text.toString(), a.estimatesText.text.contains("АКПП 100 GREEN READY"))
        // With the shaft at 0, Loop passes a NaN ratio, so no slip flag may appear.
        assertTrue(!a.estimatesText.text.contains("Проскальзывание"))
    }

    @Test
    fun diagnosticsShowAnswersTimeoutsAndNegativeAnswers() {
        val a = start()
        // Clears diagText, runs the action and returns the first text that appears.
        fun diag(action: () -> Unit): String {
            a.diagText.text = ""
            action()
            waitFor(5000, "a diagnostic answer") { a.diagText.text.isNotEmpty() }
            return a.diagText.text.toString()
        }
        // The answers' bytes go through the hidden hex format: blank, one separator between two.
        assertEquals(" ".repeat(10), diag { a.diagAction(ReadTcmDtcAction(a)) })
        // Each DID here leads to one outcome: an answer, no answer, or a negative answer.
        a.didIn.setText("F190")
        assertEquals("DID F190 = " + " ".repeat(16), diag { ReadDidClickAction(a.didIn, a)() })
        assertEquals(" ".repeat(9), diag { a.diagAction(ResetAdaptationsAction(a)) })
        a.didIn.setText("0100")
        assertEquals("UDS timeout", diag { ReadDidClickAction(a.didIn, a)() })
        a.didIn.setText("1234")
        assertEquals("UDS NRC 0x31 on svc 0x22", diag { ReadDidClickAction(a.didIn, a)() })
    }
}

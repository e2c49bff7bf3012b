/*
 * Runs the dashboard. On create it builds one scrolling column of gauges, text and buttons, starts
 * the keep-alive service, wires the voice bridge and its web page, then opens the first USB serial
 * adapter through SlcanTransport. A reader thread feeds adapter bytes to the transport, whose
 * frames go to the monitor and to the IsoTp links. A second thread runs Loop, which about every
 * half second shows telemetry, polls the CAS, DSC and EGS links, updates the fuel, engine and
 * gearbox estimates and writes history. Both threads stop when onDestroy clears running, and view
 * changes are posted back to the UI thread.
 */
package com.gartatix.gauge

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.gartatix.gauge.can.CanFrame
import com.gartatix.gauge.can.SlcanTransport
import com.gartatix.gauge.diag.CanLink
import com.gartatix.gauge.diag.IsoTp
import com.gartatix.gauge.diag.Module
import com.gartatix.gauge.diag.Profiles
import com.gartatix.gauge.diag.Uds
import com.gartatix.gauge.fuel.FuelConfig
import com.gartatix.gauge.fuel.FuelEstimate
import com.gartatix.gauge.fuel.FuelInputs
import com.gartatix.gauge.fuel.FuelQuality
import com.gartatix.gauge.fuel.FuelStatus
import com.gartatix.gauge.health.EngineHealth
import com.gartatix.gauge.health.EngineHealthEstimate
import com.gartatix.gauge.health.HealthInputs
import com.gartatix.gauge.health.HealthStatus
import com.gartatix.gauge.history.HistoryStore
import com.gartatix.gauge.monitor.Monitor
import com.gartatix.gauge.monitor.Zone
import com.gartatix.gauge.trans.TransEstimate
import com.gartatix.gauge.trans.TransInputs
import com.gartatix.gauge.trans.TransmissionHealth
import com.gartatix.gauge.ui.ClutchThermo
import com.gartatix.gauge.ui.Sparkline
import com.gartatix.gauge.ui.XDriveView
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The start: builds the screen, opens the USB-CAN adapter and runs the background loop. */
class MainActivity : Activity() {
    /**
     * The diagnostic target chosen by setupUds; onFrame feeds it every frame, and it stays null
     * until setupUds is first called.
     */
    var isotp: IsoTp? = null
    var uds: Uds? = null

    /**
     * Opened in onCreate and closed in onDestroy; Loop writes to it from its own thread and the
     * voice context supplier reads from it.
     */
    lateinit var store: HistoryStore
    /**
     * Receives every frame in onFrame; Loop reads its state once per tick, and onDestroy releases
     * it.
     */
    val monitor = Monitor()
    /**
     * Each estimator is updated once per Loop tick, from the Loop thread.
     */
    private val fuel = FuelQuality()
    private val health = EngineHealth()
    private val trans = TransmissionHealth()
    private lateinit var voice: VoiceBridge

    lateinit var telemetryText: TextView
    lateinit var estimatesText: TextView
    lateinit var pollText: TextView
    lateinit var diagText: TextView
    lateinit var xdrive: XDriveView
    lateinit var clutch: ClutchThermo
    lateinit var spark: Sparkline
    lateinit var didIn: EditText
    lateinit var web: WebView

    /**
     * Runs the frame collector started in openAdapter; onDestroy cancels it after closing the
     * adapter.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private var port: UsbSerialPort? = null
    private var slcan: SlcanTransport? = null
    /**
     * Written on the UI thread and read by the reader thread and Loop, hence volatile; it only
     * turns true once an adapter is open, so with no adapter neither thread starts.
     */
    @Volatile private var running = false
    /**
     * Set by the express-check button and cleared by the next tick before it starts the check, so
     * several presses between two ticks start one check.
     */
    @Volatile private var expressRequested = false
    /**
     * Copy-on-write because Loop.run adds its links from its own thread while onFrame iterates the
     * list on the collector's thread.
     */
    private val links = CopyOnWriteArrayList<IsoTp>()
    /**
     * Sends through whichever transport is open; while slcan is null a send does nothing.
     */
    private val canLink = object : CanLink {
        override fun sendFrame(id: Int, data: ByteArray, ext: Boolean) { slcan?.send(id, data) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store and the screen come first because the voice callbacks use web and store, and
        // openAdapter may write to diagText.
        store = HistoryStore(this)
        buildScreen()
        val svc = Intent(this, KeepAliveService::class.java)
        // startForegroundService exists only from Android O, so older releases fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
        // A saved address in the settings file overrides VoiceBridge.DEFAULT_URL; VoiceTest writes
        // one there before the activity is created.
        val voiceUrl = getSharedPreferences(SETTINGS, MODE_PRIVATE).getString(VOICE_URL, null) ?: VoiceBridge.DEFAULT_URL
        // The first callback passes each voice state, as JSON text, to the page's onVoiceState if
        // the page defines it, on the UI thread. The second builds the context sent with a
        // question: the last 60 s of ring snapshots and the five latest incidents, spliced into
        // one JSON object.
        voice = VoiceBridge(this, { s -> runOnUiThread { web.evaluateJavascript("window.onVoiceState&&window.onVoiceState($s)", null) } }, {
            val now = System.currentTimeMillis()
            "{\"ring\":" + store.ringSince(now - 60_000) + ",\"incidents\":" + store.recentIncidents(5) + "}"
        }, voiceUrl)
        voice.init()
        // The page sits at the voice address minus a trailing "voice", so a path ending in
        // "/box/voice" loads "/box/"; an address without that suffix loads unchanged.
        web.loadUrl(voiceUrl.removeSuffix("voice"))
        openAdapter()
    }

    override fun onPause() {
        super.onPause()
        // Voice stops whenever the activity leaves the foreground; the CAN threads keep running
        // until onDestroy.
        voice.stop()
    }

    override fun onDestroy() {
        // Cleared first so the reader thread and Loop exit at their next check. Each close is
        // wrapped so that one failure does not skip the rest of the teardown.
        running = false
        runCatching { slcan?.close() }
        runCatching { port?.close() }
        scope.cancel()
        voice.shutdown()
        monitor.release()
        store.close()
        super.onDestroy()
    }

    private fun buildScreen() {
        val tf = CondensedTypefaceFactory()
        fun text() = TextView(this).apply { typeface = tf; setTextColor(0xFFE6E6E6.toInt()) }
        fun button(label: String, onClick: () -> Unit) = Button(this).apply { text = label; setOnClickListener { onClick() } }
        telemetryText = text(); estimatesText = text(); pollText = text(); diagText = text()
        xdrive = XDriveView(this); clutch = ClutchThermo(this); spark = Sparkline(this)
        didIn = EditText(this).apply { hint = "DID hex"; setTextColor(0xFFE6E6E6.toInt()); setHintTextColor(0xFF8A93A0.toInt()) }
        web = WebView(this).apply { settings.javaScriptEnabled = true; webViewClient = NativeFlagWebViewClient() }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0E131A.toInt())
            val gauges = LinearLayout(context).apply {
                // Zero width with weights 2 and 1 gives the xDrive view two thirds of the 420 px
                // row and the clutch gauge one third.
                addView(xdrive, LinearLayout.LayoutParams(0, 420, 2f))
                addView(clutch, LinearLayout.LayoutParams(0, 420, 1f))
            }
            // The views are added top to bottom in this fixed order, and MainActivityTest checks
            // the button order. Each view spans the width; the sparkline is 160 px tall and the
            // rest wrap their content.
            for (v in listOf<View>(telemetryText, spark, gauges, pollText, estimatesText, didIn,
                button("DTC TCM") { diagAction(ReadTcmDtcAction(this@MainActivity)) },
                button("DID TCM") { ReadDidClickAction(didIn, this@MainActivity)() },
                button("Сброс адаптаций EGS") { diagAction(ResetAdaptationsAction(this@MainActivity)) },
                button("Экспресс-проверка") { expressRequested = true },
                button("Голос") { voice.start() },
                diagText)) addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (v === spark) 160 else ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600))
        }
        setContentView(ScrollView(this).apply { addView(col) })
    }

    /**
     * Joins the bytes with single spaces, and HexByteFormatter turns each byte into text.
     */
    fun hex(b: ByteArray): String = b.joinToString(" ", transform = HexByteFormatter)

    fun showDiag(s: String) { diagText.text = s }

    /** Runs a bus action off the UI thread, then shows its answer or its error. */
    fun diagAction(a: () -> String) {
        // Each call gets a new thread, so two quick actions can run at once, and whichever
        // finishes last owns diagText.
        Thread {
            // Any exception becomes the shown text: its message, or toString when the message is
            // null.
            val s = try { a() } catch (e: Exception) { e.message ?: e.toString() }
            runOnUiThread { showDiag(s) }
        }.start()
    }

    fun setupUds(m: Module) {
        // Replaces the previous target; from the next frame on, onFrame routes frames to the new
        // IsoTp.
        isotp = IsoTp(canLink, m)
        uds = Uds(isotp!!)
    }

    private fun onFrame(f: CanFrame) {
        // Runs on the collector coroutine, not the UI thread. Each frame goes to the monitor, to
        // the Loop links once Loop.run has added them, and to the current diagnostic IsoTp.
        monitor.onFrame(f)
        for (l in links) l.onCanFrame(f.id, f.data)
        isotp?.onCanFrame(f.id, f.data)
    }

    private fun openAdapter() {
        val um = getSystemService(USB_SERVICE) as UsbManager
        // Uses only the first driver found, and only that driver's first port.
        val drv = UsbSerialProber.getDefaultProber().findAllDrivers(um).firstOrNull()
        val conn = drv?.let { um.openDevice(it.device) }
        // With no driver, or a device that cannot be opened, running stays false, so neither
        // background thread starts.
        if (drv == null || conn == null) { showDiag("нет адаптера USB-CAN"); return }
        val p = drv.ports[0]
        p.open(conn)
        val t = SlcanTransport(p)
        port = p; slcan = t
        // Started undispatched, the collector subscribes at once, before init and the reader
        // thread can produce frames.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { t.frames.collect { onFrame(it) } }
        t.init()
        running = true
        Thread {
            val buf = ByteArray(64)
            while (running) {
                // The 200 ms timeout bounds how long a stop takes. A failing read ends the thread
                // just as -1 does, while 0 bytes simply loops again.
                val n = try { p.read(buf, 200) } catch (e: Exception) { -1 }
                if (n < 0) break
                if (n > 0) t.onBytes(buf, n)
            }
        }.apply { isDaemon = true }.start()
        // Both threads are daemons, so neither keeps the process alive on its own.
        Thread { Loop().run() }.apply { isDaemon = true }.start()
    }

    /** The background loop: telemetry, polls, ring log, estimates and history, about twice a second. */
    private inner class Loop {
        /**
         * Links used only for the periodic polls, separate from the diagnostic isotp that setupUds
         * sets.
         */
        val cas = IsoTp(canLink, Profiles.BMW_CAS)
        val dsc = IsoTp(canLink, Profiles.BMW_DSC)
        val egs = IsoTp(canLink, Profiles.BMW_EGS)
        /**
         * Wall-clock time of the previous tick; the first tick measures dt from when Loop was
         * built.
         */
        var lastTick = System.currentTimeMillis()
        val refuelDelta = FuelConfig().refuelDeltaL
        /**
         * NaN until the first valid fuel level arrives, so the first reading never counts as a
         * refuel.
         */
        var lastLevel = Double.NaN
        var refuelPending = false
        /**
         * Previous statuses, kept so that refuel closing and checkup logging fire only on the tick
         * that enters READY or EXPRESS_DONE.
         */
        var fuelStatus = FuelStatus.LEARNING
        var healthStatus = HealthStatus.WARMING
        /**
         * Holds each signal's zone from the previous tick; an incident is written only on entry
         * into RED.
         */
        val zones = HashMap<String, Zone>()
        /**
         * Holds the highest ATF temperature of the current hot spell and the rpm and load at that
         * moment; atfPeak NaN means no spell is open.
         */
        var atfPeak = Double.NaN; var atfRpm = 0.0; var atfLoad = 0.0

        fun run() {
            // Registered here so that onFrame hands the poll answers to these links.
            links.addAll(listOf(cas, dsc, egs))
            while (running) {
                // A throwing tick is dropped and the loop goes on. The period is the 500 ms sleep
                // plus the tick's own time, including every poll's wait.
                runCatching { tick() }
                try { Thread.sleep(500) } catch (e: InterruptedException) { break }
            }
        }

        fun tick() {
            val now = System.currentTimeMillis()
            // Seconds since the previous tick: a tick 620 ms after the last gives dt 0.62, which
            // weights the transfer dose.
            val dt = (now - lastTick) / 1000.0; lastTick = now
            val st = monitor.state.value
            // A missing signal reads as NaN; f shows it as a dash and the estimators receive it as
            // is.
            fun v(n: String) = st[n]?.value ?: Double.NaN
            val rpm = v("EngineSpeed"); val speed = v("VehicleSpeed"); val coolant = v("TEMP_ENG")
            runOnUiThread(TelemetryRunnable(this@MainActivity, rpm, Pair(v("GearAct"), v("GearTar")),
                speed, coolant, v("TEMP_EOI"), v("TEMP_GRB"), v("BatteryVoltage")))

            // polls
            val answers = HashMap<String, String>(); val silent = ArrayList<String>()
            // Hold the names and links that answered, the silent names, and each request's round
            // trip in milliseconds from nanoTime.
            val answered = HashSet<IsoTp>(); val times = HashMap<String, Long>()
            var split = Float.NaN; var load = Float.NaN
            // Five requests run in a fixed order, three of them on the DSC link, each one
            // returning before the next starts; a null or empty answer counts as silence.
            for ((name, link, req) in listOf(Triple("CAS", cas, CasPollRequest(cas)), Triple("DSC", dsc, DscD4Request(dsc)),
                Triple("DSC2", dsc, DscSecondPollRequest(dsc)), Triple("DSC3", dsc, DscThirdPollRequest(dsc)), Triple("EGS", egs, EgsPollRequest(egs)))) {
                val t0 = System.nanoTime()
                val a = req()
                times[name] = (System.nanoTime() - t0) / 1_000_000
                if (a == null || a.isEmpty()) { silent += name; continue }
                // A link counts as answered when any of its requests answered, so DSC shows as
                // reachable if one of its three polls replied.
                answers[name] = hex(a); answered += link
                // The last byte of the DSC answers is the percentage: front share, then clutch load.
                if (name == "DSC") split = (a.last().toInt() and 0xFF).toFloat()
                // Masking with 0xFF reads the byte unsigned: 0xC8 gives 200, not -56.
                if (name == "DSC2") load = (a.last().toInt() and 0xFF).toFloat()
            }
            // Adds percent times seconds as a fraction: load 45 over a 0.5 s tick adds 0.225.
            // Nothing is added on a tick where DSC2 stayed silent.
            if (!load.isNaN()) store.addTransferDose(load / 100.0 * dt)
            val snap = JSONObject().put("ts", now)
            // The snapshot keeps ts and the non-NaN values only; each tick cuts the ring to the
            // last 10 minutes.
            for ((k, r) in st) if (!r.value.isNaN()) snap.put(k, r.value)
            store.addRing(now, snap.toString()); store.pruneRing(now - 600_000)
            // Split and load travel in that order as a list of Float, each NaN when its poll was
            // silent.
            runOnUiThread(PollResultsRunnable(this@MainActivity, answers, listOf(split, load), silent, dsc, snap, answered, times, egs))

            // estimates
            val level = v("FuelSensorLeft") + v("FuelSensorRight")
            // level sums both tank sensors and is NaN if either is missing. Load is actual torque
            // as a percentage of its maximum: 150 of 300 gives 50.
            val engineLoad = v("TORQ_AVL") / v("TORQ_AVL_MAX") * 100.0
            val fe = fuel.update(FuelInputs(v("KnockRetard"), Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                level, engineLoad, rpm, coolant))
            // Consumed here on the Loop thread, so the check starts within one tick of the press.
            if (expressRequested) { expressRequested = false; health.startExpressCheck() }
            val nan4 = DoubleArray(4) { Double.NaN }
            // Idle deviation is given only below 5 km/h: 720 rpm against a 700 target gives 20. A
            // NaN speed fails the comparison and gives NaN.
            val he = health.update(HealthInputs(nan4, nan4, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                true, Double.NaN, Double.NaN, Double.NaN, if (speed < 5.0) rpm - v("RPM_IDLG_TAR") else Double.NaN,
                v("KnockRetard"), Double.NaN, rpm, engineLoad, coolant, speed))
            // The ratio is engine rpm over output-shaft speed, and a shaft at 0 gives NaN instead
            // of an infinite ratio. A missing gear becomes 0.
            val te = trans.update(TransInputs(v("TEMP_GRB"), Double.NaN, v("OutputShaftSpeed").let { if (it == 0.0) Double.NaN else rpm / it }, v("GearRatio"),
                Double.NaN, rpm, speed, v("GearAct").let { if (it.isNaN()) 0 else it.toInt() }))

            // history
            if (!lastLevel.isNaN() && level - lastLevel > refuelDelta) {
                // A rise of more than refuelDelta since the last valid level opens a refuel with
                // the current position and the added amount, and marks it pending.
                store.openRefuel(now, v("Latitude"), v("Longitude"), level - lastLevel); refuelPending = true
            }
            // NaN levels keep the old baseline, so after a dropout the rise is measured against
            // the last valid reading.
            if (!level.isNaN()) lastLevel = level
            var closed = false
            // A refuel closes only on the tick the fuel estimate turns READY. If the estimate was
            // already READY when the refuel opened, closing waits until it leaves READY and
            // returns.
            if (fe.status == FuelStatus.READY && fuelStatus != FuelStatus.READY && refuelPending) {
                store.closeLastRefuel(fe.score, fe.ronEst, fe.confidence); refuelPending = false; closed = true
            }
            fuelStatus = fe.status
            var incident = false
            for ((k, r) in st) {
                // A signal that stays RED logs once and logs again only after leaving RED. The
                // record holds the zone ordinal and the last 30 s of ring, and the store keeps 100
                // incidents.
                if (r.zone == Zone.RED && zones[k] != Zone.RED) {
                    store.addIncident(now, k, r.zone.ordinal, "$k = ${r.value}", store.ringSince(now - 30_000))
                    store.pruneIncidents(100); incident = true
                }
                zones[k] = r.zone
            }
            // While the gearbox reports ATF_HOT, the peak is tracked; the first tick after the
            // flag clears logs the peak once and reopens tracking.
            val hot = te.flags.any { it.code == "ATF_HOT" }
            var peakLogged = false
            if (hot && (atfPeak.isNaN() || te.oilTempC > atfPeak)) { atfPeak = te.oilTempC; atfRpm = rpm; atfLoad = engineLoad }
            if (!hot && !atfPeak.isNaN()) {
                store.logThermalPeak("ATF_HOT", atfPeak, atfRpm, atfLoad); store.pruneThermal(100)
                atfPeak = Double.NaN; peakLogged = true
            }
            var checkup = false
            if (he.status == HealthStatus.EXPRESS_DONE && healthStatus != HealthStatus.EXPRESS_DONE) {
                // Each subscore is logged with only its own subsystem's flags, joined inside
                // brackets, so a subscore with no flags gives [].
                for (s in he.subScores) store.logCheckup(s.subsystem.name, s.score,
                    he.flags.filter { it.subsystem == s.subsystem }.joinToString(",", "[", "]", transform = HealthFlagQuoter))
                store.pruneCheckup(100); checkup = true
            }
            healthStatus = he.status
            // -1 means no refuel yet; the booleans tell the UI what this tick logged.
            runOnUiThread(EstimatesRunnable(this@MainActivity, fe, he, te, store.transferDose(), store.refuelCount(),
                refuelPending, closed, store.recentRefuels(1).firstOrNull()?.score ?: -1, hot, peakLogged, checkup, incident))
        }
    }

    companion object {
        /** The settings file and the voice server's address in it (the page is that address less "voice"). */
        const val SETTINGS = "settings"
        const val VOICE_URL = "voice_url"

        /**
         * NaN prints as a dash and any other value with d decimals: f(14.1, 1) is "14.1" and
         * f(2200.0) is "2200".
         */
        private fun f(v: Double, d: Int = 0) = if (v.isNaN()) "—" else "%.${d}f".format(v)
        /**
         * Gear values arrive as Double and take f's format, so 4.0 prints as "4"; anything else
         * prints through toString.
         */
        private fun g(v: Any?) = if (v is Double) f(v) else v.toString()

        /**
         * Changes views, so it must run on the UI thread; each call also adds one rpm point to the
         * sparkline.
         */
        fun showTelemetry(a: MainActivity, rpm: Double, gear: Pair<*, *>, speed: Double, coolant: Double,
                          oil: Double, gearbox: Double, battery: Double) {
            a.telemetryText.text = "об/мин ${f(rpm)}   передача ${g(gear.first)}/${g(gear.second)}   ${f(speed)} км/ч\n" +
                "ОЖ ${f(coolant)}°C   масло ${f(oil)}°C   АКПП ${f(gearbox)}°C   АКБ ${f(battery, 1)} В"
            a.spark.push(rpm.toFloat())
        }

        fun applyPollResults(a: MainActivity, answers: HashMap<*, *>, dscValues: List<*>, silent: List<*>, dsc: IsoTp,
                             snapshot: JSONObject, answered: Set<*>, times: HashMap<*, *>, egs: IsoTp) {
            // The list holds split then load, as tick builds it, and a NaN passes through to the
            // gauges.
            val split = dscValues[0] as Float; val load = dscValues[1] as Float
            a.xdrive.setSplit(split)
            a.clutch.setLoad(load)
            // Prints one line per answer, sorted by name, with its time. Then come the silent
            // names, the DSC and EGS link status, and the snapshot's value count less its ts
            // entry.
            a.pollText.text = answers.entries.sortedBy { it.key.toString() }.joinToString("\n") { "${it.key}: ${it.value} (${times[it.key]} мс)" } +
                (if (silent.isEmpty()) "" else "\nнет ответа: " + silent.joinToString()) +
                "\nDSC ${if (dsc in answered) "на связи" else "молчит"}, EGS ${if (egs in answered) "на связи" else "молчит"}" +
                "; снимок: ${snapshot.length() - 1} значений"
        }

        fun showEstimates(a: MainActivity, fe: FuelEstimate, he: EngineHealthEstimate, te: TransEstimate,
                          transferDose: Double, refuels: Int, refuelPending: Boolean, refuelClosed: Boolean,
                          lastRefuelScore: Int, atfHot: Boolean, thermalLogged: Boolean, checkupLogged: Boolean, incident: Boolean) {
            // Prints three estimate blocks, each with score, zone, status and confidence and its
            // flags one per line, then the history line. Each trailing note appears only when its
            // flag is set.
            a.estimatesText.text = "Топливо ${fe.score} ${fe.zone} ${fe.status} RON ${f(fe.ronEst, 1)} E ${f(fe.ethanolPct)}% " +
                "дов. ${f(fe.confidence, 2)}${if (fe.knockActive) " ДЕТОНАЦИЯ" else ""}\n" +
                "Двигатель ${he.score} ${he.zone} ${he.status} дов. ${f(he.confidence, 2)} " +
                he.subScores.joinToString(" ") { "${it.subsystem}:${it.score}" } + he.flags.joinToString("") { "\n • ${it.text}" } + "\n" +
                "АКПП ${te.score} ${te.zone} ${te.status} дов. ${f(te.confidence, 2)} масло ${f(te.oilTempC)}°C" +
                te.flags.joinToString("") { "\n • ${it.text}" } + "\n" +
                "Доза муфты ${f(transferDose, 1)}   заправок ${refuels}" + (if (lastRefuelScore >= 0) " (последняя ${lastRefuelScore})" else "") +
                (if (refuelPending) "   заправка: оценка идёт" else "") + (if (refuelClosed) "   заправка оценена" else "") +
                (if (atfHot) "   ATF горячо" else "") + (if (thermalLogged) "   пик ATF записан" else "") +
                (if (checkupLogged) "   экспресс-проверка записана" else "") + (if (incident) "   инцидент записан" else "")
        }
    }
}

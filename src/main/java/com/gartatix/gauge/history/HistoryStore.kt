/*
 * Stores history rows in a local SQLite database: refuels that are opened and later closed with a
 * score, thermal peaks, checkups, incidents, one cumulative transfer total and a timestamp-keyed
 * log of JSON entries. Write methods insert or update rows. Read methods return Refuel objects,
 * counts or JSON array strings built by hand. closeLastRefuel only affects a row that openRefuel
 * created and that is still open. Tables grow until callers run the prune methods.
 */
package com.gartatix.gauge.history

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * The helper holds the application context, not the caller's context. Schema version 2.
 */
class HistoryStore(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "bmwhist.db", null, 2) {
    init {
        // Write-ahead logging lets reads run during a write. If enabling it fails, the error is
        // swallowed and the default journal mode stays.
        runCatching { setWriteAheadLoggingEnabled(true) }
    }
    override fun onConfigure(db: SQLiteDatabase) {
        // Runs each time a connection opens, before onCreate or onUpgrade. A failure is ignored.
        runCatching { db.execSQL("PRAGMA synchronous=NORMAL") }
    }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE refuel(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, lat REAL, lon REAL, liters REAL, score INTEGER, ron REAL, conf REAL, closed INTEGER)")
        db.execSQL("CREATE TABLE thermal(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, kind TEXT, peak REAL, rpm REAL, load REAL)")
        db.execSQL("CREATE TABLE dose(id INTEGER PRIMARY KEY, transfer REAL)")
        // Seeds row id 1, the only row that addTransferDose updates and transferDose reads.
        db.execSQL("INSERT OR IGNORE INTO dose(id, transfer) VALUES(1, 0)")
        db.execSQL("CREATE TABLE checkup(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, subsystem TEXT, score INTEGER, detail TEXT)")
        // New installs get the version-2 tables here, so onUpgrade only adds them to databases
        // created at version 1.
        createV2(db)
    }
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        if (old < 2) createV2(db)
    }
    private fun createV2(db: SQLiteDatabase) {
        // ts is the primary key, so addRing's INSERT OR REPLACE keeps only the later of two
        // entries with the same timestamp.
        db.execSQL("CREATE TABLE IF NOT EXISTS ring_log(ts INTEGER PRIMARY KEY, j TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS incident(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, sensor TEXT, level INTEGER, verdict TEXT, snapshot TEXT)")
    }
    fun addRing(ts: Long, json: String) =
        writableDatabase.execSQL("INSERT OR REPLACE INTO ring_log(ts, j) VALUES(?, ?)", arrayOf(ts, json))
    fun pruneRing(olderThan: Long) =
        writableDatabase.execSQL("DELETE FROM ring_log WHERE ts < ?", arrayOf(olderThan))

    /**
     * Keeps the rows with the highest ids. For example, keep=50 with ids 1..60 deletes ids 1..10.
     * Errors come back as a failed Result instead of being thrown.
     */
    fun pruneIncidents(keep: Int) = runCatching {
        writableDatabase.execSQL("DELETE FROM incident WHERE id NOT IN (SELECT id FROM incident ORDER BY id DESC LIMIT ?)", arrayOf(keep))
    }

    fun pruneThermal(keep: Int) = runCatching {
        writableDatabase.execSQL("DELETE FROM thermal WHERE id NOT IN (SELECT id FROM thermal ORDER BY id DESC LIMIT ?)", arrayOf(keep))
    }

    fun pruneCheckup(keep: Int) = runCatching {
        writableDatabase.execSQL("DELETE FROM checkup WHERE id NOT IN (SELECT id FROM checkup ORDER BY id DESC LIMIT ?)", arrayOf(keep))
    }
    fun ringSince(tMinus: Long): String {
        val sb = StringBuilder("["); var first = true
        // Entries are ordered oldest first, and each stored string is spliced in raw. No rows
        // gives "[]".
        readableDatabase.rawQuery("SELECT j FROM ring_log WHERE ts>=? ORDER BY ts", arrayOf(tMinus.toString())).use { c ->
            while (c.moveToNext()) { if (!first) sb.append(","); first = false; sb.append(c.getString(0)) } }
        return sb.append("]").toString()
    }
    fun addIncident(ts: Long, sensor: String, level: Int, verdict: String, snapshot: String) {
        writableDatabase.insert("incident", null, ContentValues().apply {
            put("ts", ts); put("sensor", sensor); put("level", level); put("verdict", verdict); put("snapshot", snapshot) })
    }
    fun recentIncidents(n: Int): String {
        val sb = StringBuilder("["); var first = true
        readableDatabase.rawQuery("SELECT ts,sensor,level,verdict,snapshot FROM incident ORDER BY id DESC LIMIT ?", arrayOf(n.toString())).use { c ->
            while (c.moveToNext()) { if (!first) sb.append(","); first = false
                sb.append("{\"ts\":").append(c.getLong(0)).append(",\"sensor\":").append(JSONObject.quote(c.getString(1)))
                  .append(",\"level\":").append(c.getInt(2)).append(",\"verdict\":").append(JSONObject.quote(c.getString(3)))
                  .append(",\"snap\":").append(c.getString(4).ifEmpty { "{}" }).append("}") } }
        return sb.append("]").toString()
    }
    fun openRefuel(ts: Long, lat: Double, lon: Double, liters: Double) = writableDatabase.insert("refuel", null,
        ContentValues().apply { put("ts", ts); put("lat", lat); put("lon", lon); put("liters", liters); put("score", -1); put("closed", 0) })
    fun closeLastRefuel(score: Int, ron: Double, conf: Double) =
        writableDatabase.execSQL("UPDATE refuel SET score=?, ron=?, conf=?, closed=1 WHERE id=(SELECT MAX(id) FROM refuel WHERE closed=0)",
            arrayOf(score, ron, conf))
    fun recentRefuels(n: Int): List<Refuel> {
        val out = ArrayList<Refuel>()
        // Lists only closed refuels, newest first. ron and conf are not read back.
        readableDatabase.rawQuery("SELECT ts,lat,lon,liters,score FROM refuel WHERE closed=1 ORDER BY id DESC LIMIT ?", arrayOf(n.toString())).use { c ->
            while (c.moveToNext()) out.add(Refuel(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getInt(4))) }
        return out
    }
    fun refuelCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM refuel WHERE closed=1", null)
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }
    fun logThermalPeak(kind: String, peak: Double, rpm: Double, load: Double) {
        writableDatabase.insert("thermal", null,
            ContentValues().apply { put("ts", System.currentTimeMillis()); put("kind", kind); put("peak", peak); put("rpm", rpm); put("load", load) })
    }
    /**
     * Zero and negative deltas are ignored, so this method never lowers the total.
     */
    fun addTransferDose(delta: Double) { if (delta <= 0.0) return
        writableDatabase.execSQL("UPDATE dose SET transfer = transfer + ? WHERE id=1", arrayOf(delta)) }
    /**
     * Returns 0.0 when the seed row is absent.
     */
    fun transferDose(): Double = readableDatabase.rawQuery("SELECT transfer FROM dose WHERE id=1", null)
        .use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
    fun logCheckup(subsystem: String, score: Int, detail: String) {
        writableDatabase.insert("checkup", null,
            ContentValues().apply { put("ts", System.currentTimeMillis()); put("subsystem", subsystem); put("score", score); put("detail", detail) })
    }
}

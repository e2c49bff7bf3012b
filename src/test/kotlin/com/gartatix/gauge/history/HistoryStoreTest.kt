/*
 * Tests HistoryStore on the SQLite database that Robolectric provides for the test application.
 * JUnit builds a new test instance, and so a new store, for each test, and @After closes it. Each
 * test covers one table: refuels, the ring log, incidents, the transfer dose, thermal peaks and
 * checkups, checking order, limits and pruning through the public methods or raw SQL.
 */
package com.gartatix.gauge.history

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {
    private val store = HistoryStore(RuntimeEnvironment.getApplication())

    @After
    fun close() = store.close()

    /**
     * Counts the rows of a table with raw SQL.
     */
    private fun count(table: String) = store.readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun refuelsOpenAndCloseNewestFirst() {
        // With no refuel open, closing one changes nothing.
        store.closeLastRefuel(50, 95.0, 0.5)            // none open: nothing changes
        store.openRefuel(1, 55.0, 37.0, 20.0)
        store.openRefuel(2, 56.0, 38.0, 30.0)
        // Closing acts on the newest open refuel, ts 2, and sets its score to 88.
        store.closeLastRefuel(88, 97.5, 0.9)
        // Only closed refuels are counted and listed; ts 1 is still open here.
        assertEquals(1, store.refuelCount())
        assertEquals(listOf(Refuel(2, 56.0, 38.0, 30.0, 88)), store.recentRefuels(5))
        store.closeLastRefuel(70, 96.0, 0.8)
        // Once ts 1 is closed too, both are listed newest first, and the limit of 1 cuts the list
        // to one.
        assertEquals(listOf(2L, 1L), store.recentRefuels(5).map { it.ts })
        assertEquals(1, store.recentRefuels(1).size)
    }

    @Test
    fun ringLogSinceAndPrune() {
        assertEquals("[]", store.ringSince(0))
        // Ring entries are keyed by time in ms and hold raw JSON text.
        for (t in 1L..3L) store.addRing(t * 1000, "{\"t\":$t}")
        store.addRing(3000, "{\"t\":4}")                // same time replaces
        // The lower bound is inclusive: the entry at 2000 is returned.
        assertEquals("[{\"t\":2},{\"t\":4}]", store.ringSince(2000))
        // Pruning removes only entries older than 3000, so the one at 3000 stays.
        store.pruneRing(3000)
        assertEquals("[{\"t\":4}]", store.ringSince(0))
    }

    @Test
    fun incidentsAsJsonNewestFirstAndPruned() {
        store.addIncident(1, "OilTemp", 1, "warm", "[{\"a\":1}]")
        // Quotes in the sensor and verdict must survive as valid JSON, and an empty snapshot comes
        // back as an empty object.
        store.addIncident(2, "Boost \"x\"", 2, "say \"hi\"", "")
        val a = JSONArray(store.recentIncidents(5))
        assertEquals("Boost \"x\"", a.getJSONObject(0).getString("sensor"))
        assertEquals("say \"hi\"", a.getJSONObject(0).getString("verdict"))
        assertEquals(0, a.getJSONObject(0).getJSONObject("snap").length())
        assertEquals(1, a.getJSONObject(1).getJSONArray("snap").getJSONObject(0).getInt("a"))
        // Pruning to 1 keeps only the newest incident.
        store.pruneIncidents(1)
        assertEquals(2L, JSONArray(store.recentIncidents(5)).getJSONObject(0).getLong("ts"))
        assertEquals(1, count("incident"))
    }

    @Test
    fun transferDoseNeverDecreases() {
        // The dose only grows: −1.0 and 0.0 add nothing, so the total is 1.5 + 0.25 = 1.75.
        store.addTransferDose(1.5)
        store.addTransferDose(-1.0)
        store.addTransferDose(0.0)
        store.addTransferDose(0.25)
        assertEquals(1.75, store.transferDose(), 1e-9)
    }

    @Test
    fun thermalAndCheckupsKeepTheNewest() {
        for (p in listOf(131.0, 135.0, 140.0)) store.logThermalPeak("ATF_HOT", p, 3000.0, 80.0)
        for (s in listOf("AIR", "CYLINDERS", "COMBUSTION")) store.logCheckup(s, 90, "[]")
        // Thermal keeps its 2 newest rows by id, and checkup keeps 1.
        store.pruneThermal(2); store.pruneCheckup(1)
        assertEquals(listOf(135.0, 140.0), store.readableDatabase.rawQuery("SELECT peak FROM thermal ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getDouble(0) else null }.toList() })
        assertEquals("COMBUSTION", store.readableDatabase.rawQuery("SELECT subsystem FROM checkup", null).use { it.moveToFirst(); it.getString(0) })
    }
}

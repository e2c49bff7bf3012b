package com.gartatix.gauge

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.voice.VoiceServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageRecorder::class])
class VoiceTest {
    /** Asks through the voice button and returns the states that reached the page. */
    private fun ask(url: String, question: String): List<JSONObject> {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(MainActivity.SETTINGS, 0).edit().putString(MainActivity.VOICE_URL, url).commit()
        Speech.installRecognizer(app)
        PageRecorder.scripts.clear()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        Speech.ttsReady()
        ctl.get().store.addIncident(1L, "OilTemp", 2, "hot", "{}")
        fun states() = PageRecorder.scripts.map { JSONObject(it.substringAfter("onVoiceState(").removeSuffix(")")) }
        clickButton(ctl.get(), "Голос")
        Speech.say(question)
        runUntil(10_000) { states().any { it.getString("state") in setOf("done", "error") } }
        ctl.pause().stop().destroy()
        return states()
    }

    @Test
    fun questionIsAnsweredOnThePageAndSpoken() {
        VoiceServer().use { server ->
            val states = ask(server.url, "Как масло?")
            assertEquals(listOf("listen", "think"), states.take(2).map { it.getString("state") })
            assertEquals("Как масло?", states[1].getString("text"))
            assertTrue(states.drop(2).dropLast(1).all { it.getString("state") == "speak" } && states.size > 3)
            val done = states.last()
            assertEquals("done", done.getString("state"))
            assertTrue(done.getString("text").endsWith("Инцидентов 1, последний: OilTemp."))
            assertEquals(done.getString("text").trim(), Speech.spoken().joinToString(" "))
            assertEquals("Как масло?", server.asked.single().getString("text"))
        }
    }

    @Test
    fun serverDownGivesTheErrorState() {
        val url = VoiceServer().use { it.url }
        val last = ask(url, "Как масло?").last()
        assertEquals("error", last.getString("state"))
        assertTrue(last.getString("text").startsWith("связь: "))
    }
}

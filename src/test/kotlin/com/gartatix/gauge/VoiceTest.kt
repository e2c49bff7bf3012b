/*
 * Runs questions through the voice button end to end. The voice address is stored in settings
 * before the activity starts, Speech drives recognition and synthesis, and PageRecorder keeps
 * every script sent to the page. states() turns those scripts back into the JSON states that
 * MainActivity passes to onVoiceState. The tests cover a full answer, a question that interrupts
 * an answer still streaming, and an unreachable server.
 */
package com.gartatix.gauge

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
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
    /**
     * Cuts each recorded script down to the argument of its onVoiceState call.
     */
    private fun states() = PageRecorder.scripts.map { JSONObject(it.substringAfter("onVoiceState(").removeSuffix(")")) }

    /**
     * Asks through the voice button, each question once the one before is answering, and returns
     * the states that reached the page.
     */
    private fun ask(url: String, vararg questions: String): List<JSONObject> {
        val app = RuntimeEnvironment.getApplication()
        // Written before the activity exists, because onCreate reads it once.
        app.getSharedPreferences(MainActivity.SETTINGS, 0).edit().putString(MainActivity.VOICE_URL, url).commit()
        Speech.installRecognizer(app)
        PageRecorder.scripts.clear()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        Speech.ttsReady()
        // Stores one incident so the answer's context has something to report.
        ctl.get().store.addIncident(1L, "OilTemp", 2, "hot", "{}")
        for ((n, question) in questions.withIndex()) {
            clickButton(ctl.get(), "Голос")
            Speech.say(question)
            // Earlier questions wait only until speaking starts, so the next click interrupts
            // them; the last question waits for an end state.
            val until = if (n < questions.lastIndex) setOf("speak") else setOf("done", "error")
            runUntil(10_000) { states().any { it.getString("state") in until } }
        }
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
    fun aNewQuestionCancelsTheAnswerStillStreaming() {
        val release = CountDownLatch(1)
        // Port 0 lets the system pick a free port, and the cached pool lets both requests be
        // served at once.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/box/voice") { ex ->
            val first = "first" in ex.requestBody.readBytes().toString(Charsets.UTF_8)
            ex.sendResponseHeaders(200, 0)
            runCatching {
                ex.responseBody.bufferedWriter().use { w ->
                    w.write("data: {\"delta\": \"${if (first) "One." else "Two."}\"}\n\n"); w.flush()
                    // The first answer halts after "One." until released, so it is still open when
                    // "second" is asked.
                    if (first) { release.await(); w.write("data: {\"delta\": \"Late.\"}\n\n") }
                    w.write("data: {\"done\": true}\n\n")
                }
            }
        }
        server.start()
        try {
            ask("http://127.0.0.1:${server.address.port}/box/voice", "first", "second")
            // Released only after both questions, so "Late." could only arrive after the second
            // answer.
            release.countDown()
            runUntil(1000)
            val after = states().dropWhile { it.getString("text") != "second" }
            assertEquals(listOf("think", "speak", "done"), after.map { it.getString("state") })
            // Neither "Late." nor "One." may follow the second question, and only one chunk of
            // each answer is spoken.
            assertEquals(listOf("Two.", "Two."), after.drop(1).map { it.getString("text") })
            assertEquals(listOf("One.", "Two."), Speech.spoken())
        } finally { server.stop(0) }
    }

    @Test
    fun serverDownGivesTheErrorState() {
        // The server is closed before asking, so its address no longer answers.
        val url = VoiceServer().use { it.url }
        val last = ask(url, "Как масло?").last()
        assertEquals("error", last.getString("state"))
        assertTrue(last.getString("text").startsWith("связь: "))
    }
}

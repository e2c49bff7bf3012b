/*
 * Runs a voice assistant loop in which the Android speech recognizer turns speech into text. The
 * text and a car context string are posted to a server that streams answer deltas as server-sent
 * events, and each finished sentence goes to TextToSpeech while the growing answer is reported.
 * All progress goes out through onState as a JSON object with state and text fields (listen,
 * think, speak, done, idle, error). init must run for anything to be voiced, start and stop drive
 * the recognizer on the UI thread, and the listener hands final text to ask, which streams on a
 * daemon thread. listening, ttsReady and call are shared between UI callbacks and that thread,
 * hence volatile.
 */
package com.gartatix.gauge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Голосовой ассистент. Конвейер:
 *   речь -> SpeechRecognizer (STT) -> POST /box/voice -> SSE-дельты
 *   -> TextToSpeech (синтез). Состояния отдаём JSON-строкой через onState.
 */
class VoiceBridge(
    private val act: Activity,
    private val onState: (String) -> Unit,
    private val carContext: () -> String,
    private val url: String = DEFAULT_URL
) {
    companion object { const val DEFAULT_URL = "https://voice-api.example/box/voice" }

    /**
     * OkHttp's read timeout applies to each read of the streaming body, so a server silent for
     * more than 35 seconds between SSE lines fails the call with a "связь" error.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .build()

    private var sr: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    /**
     * Set only by the TextToSpeech init callback on success; until then speak drops text, so
     * answers still stream as states but are not voiced.
     */
    @Volatile private var ttsReady = false
    @Volatile private var listening = false
    /**
     * Holds the latest HTTP call so start can cancel an answer still streaming; each ask
     * overwrites it.
     */
    @Volatile private var call: Call? = null

    fun init() {
        runCatching {
            // If construction throws or init fails, ttsReady stays false; a failed setLanguage is
            // ignored and still marks the engine ready.
            tts = TextToSpeech(act) { st ->
                if (st == TextToSpeech.SUCCESS) {
                    runCatching { tts?.setLanguage(Locale("ru", "RU")) }
                    ttsReady = true
                }
            }
        }
    }

    /** Начать слушать. */
    fun start() {
        if (listening) return
        act.runOnUiThread {
            runCatching {
                if (!SpeechRecognizer.isRecognitionAvailable(act)) {
                    emit("error", "нет STT-движка (поставить Google/Vosk)")
                    return@runOnUiThread
                }
                runCatching { tts?.stop() }   // перебиваем речь ассистента
                call?.cancel()                // и ответ, что ещё идёт с сервера
                // Created lazily on the first start and reused for later sessions with the same
                // listener.
                if (sr == null) {
                    sr = SpeechRecognizer.createSpeechRecognizer(act).also { it.setRecognitionListener(listener) }
                }
                val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                // Set before startListening so further start calls are ignored until
                // onEndOfSpeech, onError or onResults clears it.
                listening = true
                emit("listen", "")
                sr?.startListening(i)
            }.onFailure { emit("error", "STT: ${it.message}") }
        }
    }

    /** Прервать прослушивание. */
    fun stop() {
        act.runOnUiThread {
            // Only ends audio capture; the recognizer still reports onResults or onError, so
            // recognized text continues into ask.
            if (listening) runCatching { sr?.stopListening() }
        }
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { listening = false }   // дальше придёт onResults

        override fun onError(error: Int) {
            listening = false
            emit("error", sttErr(error))
        }

        override fun onPartialResults(partialResults: Bundle?) {
            // Partial hypotheses reuse the listen state; blank ones are skipped so the UI keeps
            // the last text.
            val t = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!t.isNullOrBlank()) emit("listen", t)
        }

        override fun onResults(results: Bundle?) {
            listening = false
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            // An empty recognition returns to idle instead of sending an empty question.
            if (text.isEmpty()) { emit("idle", ""); return }
            ask(text)
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /** Задать вопрос на сервер и говорить ответ потоково. */
    private fun ask(question: String) {
        emit("think", question)
        Thread {
            val body = JSONObject()
                .put("text", question)
                .put("context", runCatching { carContext() }.getOrDefault(""))
                .toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url(url).post(body).build()

            var spokeAny = false
            var failed = false
            val full = StringBuilder()
            val chunk = StringBuilder()
            val c = http.newCall(req).also { call = it }
            val error = runCatching {
                // A response without a body leaves full empty, so the end of the thread emits
                // error with empty text.
                c.execute().use { resp ->
                    val src = resp.body?.source() ?: return@use
                    while (!c.isCanceled() && !src.exhausted()) {
                        val line = src.readUtf8Line() ?: break
                        // Only SSE data lines count; e.g. `data: {"delta":"Да."}` yields
                        // `{"delta":"Да."}`, while blank separators and other fields are skipped.
                        if (!line.startsWith("data:")) continue
                        val js = line.substring(5).trim()
                        if (js.isEmpty()) continue
                        val o = runCatching { JSONObject(js) }.getOrNull() ?: continue
                        // done ends reading early; a server error sets failed so no done state is
                        // emitted later.
                        if (o.optBoolean("done")) break
                        val err = o.optString("error")
                        if (err.isNotEmpty()) { failed = true; emit("error", err); break }
                        val d = o.optString("delta")
                        if (d.isEmpty()) continue
                        full.append(d); chunk.append(d)
                        // Carries the whole answer so far, not just the new delta.
                        emit("speak", full.toString())      // стриминг текста ассистента
                        // The entire chunk is flushed when the delta holds sentence punctuation,
                        // so "Привет" plus ". Как" speaks "Привет. Как"; a one-character chunk is
                        // dropped but still cleared.
                        if (d.any { it == '.' || it == '!' || it == '?' || it == '…' || it == '\n' }) {
                            val s = chunk.toString().trim()
                            // The first utterance uses QUEUE_FLUSH and cuts off any earlier
                            // speech; later ones queue behind it.
                            if (s.length > 1) { speak(s, spokeAny); spokeAny = true }
                            chunk.setLength(0)
                        }
                    }
                }
            }.exceptionOrNull()
            // A call cancelled by a new question ends quietly: the new session owns the states and
            // the speech.
            if (c.isCanceled()) return@Thread
            if (error != null) { failed = true; emit("error", "связь: ${error.message}") }
            val rest = chunk.toString().trim()
            // Trailing text without closing punctuation is still spoken, even after an error.
            if (rest.isNotEmpty()) speak(rest, spokeAny)
            // An answer with no deltas is reported as error; failed suppresses a second state
            // after an error already emitted.
            if (!failed) emit(if (full.isEmpty()) "error" else "done", full.toString())
        }.apply { isDaemon = true }.start()
    }

    private fun speak(s: String, add: Boolean) {
        if (!ttsReady) return
        runCatching {
            // The utterance id comes from the text's hash, so identical sentences share an id.
            tts?.speak(s, if (add) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH, null, "v" + s.hashCode())
        }
    }

    private fun emit(state: String, text: String) {
        // Exceptions from the consumer are swallowed so they cannot break recognizer callbacks or
        // the streaming thread.
        runCatching { onState(JSONObject().put("state", state).put("text", text).toString()) }
    }

    /**
     * Common recognizer codes map to short Russian messages; any other code is shown as its
     * number.
     */
    private fun sttErr(e: Int) = when (e) {
        SpeechRecognizer.ERROR_AUDIO -> "ошибка аудио"
        SpeechRecognizer.ERROR_NO_MATCH -> "не расслышал"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "тишина"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "сеть STT"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "нет доступа к микрофону"
        else -> "STT ошибка $e"
    }

    fun shutdown() {
        // Each release is wrapped separately so a failure in one still lets the other run.
        runCatching { sr?.destroy() }
        runCatching { tts?.shutdown() }
    }
}

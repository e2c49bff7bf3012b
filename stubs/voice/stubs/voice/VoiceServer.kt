// Stand-in for the voice assistant's server, which cannot be had here: POST /box/voice on
// 127.0.0.1 at a free port reads {text, context} and streams an answer built from them as SSE
// `data:` lines ({"delta": ...} a sentence, then {"done": true}).
package stubs.voice

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class VoiceServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The questions received, with their context. */
    val asked = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    val url get() = "http://127.0.0.1:${server.address.port}/box/voice"

    init {
        server.createContext("/box/voice") { ex ->
            ex.use {
                if (ex.requestMethod != "POST") { ex.sendResponseHeaders(405, -1); return@use }
                val q = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                asked += q
                ex.responseHeaders.add("Content-Type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.bufferedWriter().use { w ->
                    for (s in answer(q.optString("text"), q.optString("context"))) {
                        w.write("data: " + JSONObject().put("delta", s) + "\n\n"); w.flush()
                    }
                    w.write("data: {\"done\": true}\n\n")
                }
            }
        }
        server.start()
    }

    /** The answer, a sentence a piece: the question, then what the car's context holds. */
    private fun answer(text: String, context: String): List<String> {
        val ctx = runCatching { JSONObject(context) }.getOrNull()
        val ring = ctx?.optJSONArray("ring") ?: JSONArray()
        val incidents = ctx?.optJSONArray("incidents") ?: JSONArray()
        val last = if (ring.length() > 0) ring.getJSONObject(ring.length() - 1) else JSONObject()
        val out = arrayListOf("Вопрос: «$text». ", "В журнале ${ring.length()} записей. ")
        for (k in listOf("EngineSpeed", "TEMP_ENG", "TEMP_GRB")) if (last.has(k)) out += "$k ${last.getDouble(k)}. "
        out += if (incidents.length() == 0) "Инцидентов нет." else
            "Инцидентов ${incidents.length()}, последний: ${incidents.getJSONObject(0).optString("sensor")}."
        return out
    }

    override fun close() = server.stop(0)
}

// Stand-in for the car and its USB-CAN adapter (a device, not rebuilt): a drive file holds the CAN
// log that the car plays and the table of ISO-TP answers per module; see Car.kt.
package stubs.car

import java.io.File

/**
 * A drive file, one entry a line ('#' starts a comment):
 *   length MS                                    how long the drive lasts
 *   log MS tIIILDD..                             an slcan `t` line, played MS after the channel opens
 *   isotp TXID ADDR|- RXID REQUEST|- ANSWER      a module's answer (hex) to a request (hex, - is empty)
 *   press dtc | did HEX | reset | express       a button the start command presses
 *   say TEXT                                     the question spoken to the voice button
 */
class Drive(
    val lengthMs: Long,
    val log: List<Pair<Long, String>>,
    val answers: Map<Triple<Int, Int, String>, Pair<Int, String>>,
    val presses: List<List<String>>,
    val question: String?,
) {
    companion object {
        fun read(f: File) = parse(f.readText())

        fun parse(text: String): Drive {
            var length = -1L
            val log = ArrayList<Pair<Long, String>>()
            val answers = HashMap<Triple<Int, Int, String>, Pair<Int, String>>()
            val presses = ArrayList<List<String>>()
            var question: String? = null
            for (raw in text.lines()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                val w = line.split(Regex("\\s+"))
                when (w[0]) {
                    "length" -> length = w[1].toLong()
                    "log" -> log += w[1].toLong() to w[2]
                    "isotp" -> answers[Triple(w[1].toInt(16), if (w[2] == "-") -1 else w[2].toInt(16), req(w[4]))] =
                        w[3].toInt(16) to w[5].uppercase()
                    "press" -> presses += w.drop(1)
                    "say" -> question = line.removePrefix("say").trim()
                    else -> throw IllegalArgumentException("drive: unknown line: $raw")
                }
            }
            log.sortBy { it.first }
            if (length < 0) length = (log.lastOrNull()?.first ?: 0L) + 1000L
            return Drive(length, log, answers, presses, question)
        }

        private fun req(s: String) = if (s == "-") "" else s.uppercase()
    }
}

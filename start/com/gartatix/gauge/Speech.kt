// For the start command and the tests: the speech side of the voice job under Robolectric.
package com.gartatix.gauge

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

object Speech {
    /** Makes a speech recognizer available: a recognition service that the package manager finds. */
    fun installRecognizer(ctx: Context) {
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "stubs.voice"; name = "stubs.voice.Recognizer" } })
    }

    /** The TTS engine reports that it is ready. */
    fun ttsReady() = tts().onInitListener.onInit(TextToSpeech.SUCCESS)

    /** The recognizer hears the question. */
    fun say(question: String) = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(question)) })

    fun spoken(): List<String> = tts().spokenTextList

    private fun tts() = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
}

/*
 * Speaks text through the platform TextToSpeech engine. Texts given before the engine finishes
 * initializing are held and then spoken in order when onInit reports success. getInstance shares
 * one wrapper, built from the application context, using double-checked locking.
 */
package com.solnotor.mywellness.outdoor.features

import android.content.Context
import android.speech.tts.TextToSpeech

/** Text to speech; texts given before it is ready are spoken once it is. */
class TgTextToSpeech private constructor(context: Context) : TextToSpeech.OnInitListener {
    private val engine = TextToSpeech(context.applicationContext, this)
    private var ready = false
    private val pending = mutableListOf<Pair<String, String>>()

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        // If init fails, the held texts are dropped and ready stays false, so later speak calls
        // only keep adding to pending.
        if (ready) pending.forEach { (text, utteranceId) -> speak(text, utteranceId) }
        pending.clear()
    }

    fun speak(text: String, utteranceId: String = "utterance_id_gps") {
        if (ready) engine.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId) else pending += text to utteranceId
    }

    companion object {
        @Volatile
        private var instance: TgTextToSpeech? = null

        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: TgTextToSpeech(context).also { instance = it }
        }

        /** An engine of the caller's own. */
        fun create(context: Context) = TgTextToSpeech(context)
    }
}

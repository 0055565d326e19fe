/*
 * Shows a full-screen dimmed overlay with a large countdown number. startCountDown shows the
 * starting seconds at once, then starts a timer that ticks once per second. Each tick shows each
 * new second once, with animation and speech if asked, and shows the "go" text in the final
 * second. When the timer ends, FinishListener is told. Starting again or detaching from the window
 * cancels any running timer, so only one timer is ever live.
 */
package com.solnotor.mywellness.outdoor.features.shared.views

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.solnotor.mywellness.outdoor.features.TgTextToSpeech
import com.solnotor.tgapp.R
import logging.log
import java.util.concurrent.TimeUnit

class OutdoorCountDownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle) {

    /**
     * The speech engine comes from a shared getInstance and is a public var.
     */
    var tgTextToSpeech: TgTextToSpeech = TgTextToSpeech.getInstance(context)
    private val countdownText = TextView(context)
    private var timer: CountDownTimer? = null
    var listener: FinishListener? = null

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // ARGB colour whose alpha byte B3 makes black about 70% opaque.
        setBackgroundColor(Color.parseColor("#B3000000"))
        with(countdownText) {
            setTextColor(Color.WHITE)
            typeface = ResourcesCompat.getFont(context, R.font.acumin_pro_condensed_bold)
            gravity = Gravity.CENTER_HORIZONTAL
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 80f)
            addView(
                this,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    /**
     * Each call replaces the text and restarts the alpha_zoom animation from the start. Every
     * caller shown passes a null animation listener.
     */
    private fun showText(
        text: String,
        animationListener: Animation.AnimationListener?,
        speak: Boolean,
    ) {
        if (speak) {
            tgTextToSpeech.speak(text, "utterance_id_gps")
        }
        countdownText.text = text
        countdownText.startAnimation(
            AnimationUtils.loadAnimation(context, R.anim.alpha_zoom).apply {
                setAnimationListener(animationListener)
            })
    }

    /**
     * Clearing the field means calling this again does nothing.
     */
    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    /**
     * The first number is truncated, not rounded, and never spoken. For 3500 ms it shows "3". The
     * first tick, near 3495 ms, rounds to "3" too, but lastSeconds is still empty, so "3" is
     * animated again and spoken then.
     */
    fun startCountDown(timeMs: Long, speak: Boolean) {
        cancelTimer()
        showText(
            TimeUnit.MILLISECONDS.toSeconds(timeMs).toString(),
            null,
            false
        )
        // start() returns the timer itself, which is kept so cancelTimer can stop it.
        timer = CountDownTicker(timeMs, speak).start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelTimer()
    }

    private inner class CountDownTicker(countDownMs: Long, private val speak: Boolean) : CountDownTimer(
        countDownMs,
        1000
    ) {
        /**
         * Starts empty so the first tick above one second always shows its number.
         */
        private var lastSeconds = ""

        override fun onFinish() {
            listener?.onFinish()
            this.log("onFinish")
        }

        override fun onTick(millisUntilFinished: Long) {
            this.log("onTick $millisUntilFinished")
            // Seconds are rounded, so a first tick at 2995 ms left still shows "3", and 2400 ms
            // left shows "2". The same number is animated and spoken only once, even if several
            // ticks fall in that second.
            if (millisUntilFinished > 1000) {
                // For 1400 ms left this rounds to "1". For 1600 ms it gives "2".
                val seconds =
                    Math.round(millisUntilFinished / 1000.0).toString()
                if (this.lastSeconds != seconds) {
                    this.lastSeconds = seconds
                    showText(seconds, null, speak)
                }
            } else {
                // lastSeconds is not checked here, so every tick at or under 1000 ms shows and
                // speaks the "go" text again.
                showText(context.getString(R.string.gps_countdown_go), null, speak)
            }
        }
    }

    interface FinishListener {
        fun onFinish()
    }

}

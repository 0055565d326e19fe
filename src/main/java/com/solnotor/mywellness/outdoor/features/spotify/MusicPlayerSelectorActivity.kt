/*
 * Lets the user choose a music player and stores the choice under player_pref in the music_pref
 * preferences, which MusicActivity also writes. The Spotify button works only when the Spotify
 * package is installed; a tap saves "spotify", opens MusicActivity and finishes this screen. The
 * device button is always disabled. On creation, a saved "spotify" choice clicks that button at
 * once, so this screen is skipped.
 */
package com.solnotor.mywellness.outdoor.features.spotify

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import common.core.base.android.ui.utils.extensions.isPackageInstalled

import com.solnotor.tgapp.R

import com.solnotor.tgapp.databinding.background
import com.solnotor.tgapp.databinding.btn_cancel
import com.solnotor.tgapp.databinding.btn_device
import com.solnotor.tgapp.databinding.btn_spotify

class MusicPlayerSelectorActivity : AppCompatActivity() {
    private val prefs by lazy { getSharedPreferences("music_pref", MODE_PRIVATE) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_player_selector)
        btn_device.isEnabled = false
        btn_cancel.setOnClickListener {
            onBackPressed()
        }
        if (isPackageInstalled("com.spotify.music")) {
            btn_spotify.setOnClickListener {
                prefs.edit().putString("player_pref", "spotify").apply()
                startActivity(Intent(this, MusicActivity::class.java))
                finish()
            }
        } else btn_spotify.isEnabled = false

        background.setOnClickListener { finish() }
        when (prefs.getString("player_pref", "none")) {
            "spotify" -> {
                if (isPackageInstalled("com.spotify.music"))
                    // performClick reuses the button's handler, so the saved choice takes the same
                    // path as a tap.
                    btn_spotify.performClick()
            }
            "device", "none" -> {
            }
        }
    }

}

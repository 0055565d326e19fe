/*
 * Settings screen for audio feedback: a master switch and per-option toggles stored in the
 * "audio_settings" preferences that OutdoorService also reads. onCreate writes first-run defaults,
 * then loads the switch and the section state from those preferences. The switch listener writes
 * the new value back and dims or restores the section. The heart-rate monitor button opens
 * HrMonitorActivity.
 */
package com.solnotor.mywellness.outdoor.features

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solnotor.tgapp.R
import utils.setAlphaEnabled
import adapters.AudioPrefsAdapter
import com.solnotor.tgapp.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {


    /**
     * Set in onCreate; the switch listener reaches the audio section through it.
     */
    private var binding: ActivitySettingsBinding? = null

    private val audioPrefs: SharedPreferences by lazy { getSharedPreferences("audio_settings", Context.MODE_PRIVATE) }


    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * apply writes asynchronously, while the dimming follows the new state right away.
     */
    private fun onAudioToggled(button: CompoundButton, isChecked: Boolean) {
        audioPrefs.edit()
            .putBoolean("GENERAL_AUDIO_SETTING", isChecked)
            .apply()

        binding?.let {
            it.audioSection.setAlphaEnabled(isChecked)
        }
    }

    private fun onHrMonitorClicked(view: View) {
        startActivity(Intent(this, HrMonitorActivity::class.java))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySettingsBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }.apply {
            backButton.setOnClickListener {
                onBackClicked(it)
            }

            audioRow.icon.setImageDrawable(ContextCompat.getDrawable(this@SettingsActivity, R.drawable.voice))
            audioRow.title.text = getString(R.string.gps_settings_audio_feedback)

            // Set default values audio settings
            if (audioPrefs.getBoolean("GENERAL_AUDIO_SETTING_FIRST_TIME", true)) {
                val editor = audioPrefs
                    .edit()
                    .putBoolean("GENERAL_AUDIO_SETTING", true)
                    .putBoolean("GENERAL_AUDIO_SETTING_FIRST_TIME", false)

                for (audioOption in AudioPrefOptions.values()) {
                    editor.putBoolean(audioOption.sharedPrefKey, true)
                }

                editor.apply()
            }

            // Read after the defaults are written, so the first visit shows the switch on.
            audioRow.audioSwitch.isChecked = audioPrefs.getBoolean("GENERAL_AUDIO_SETTING", false)
            // Attached after isChecked is set, so loading the stored value does not write it back.
            audioRow.audioSwitch.setOnCheckedChangeListener { button, checked -> onAudioToggled(button, checked) }

            audioSection.setAlphaEnabled(audioPrefs.getBoolean("GENERAL_AUDIO_SETTING", false))

            // The adapter receives the same preferences object that the switch writes to.
            devicesList.adapter = AudioPrefsAdapter(audioPrefs)

            hrMonitorButton.setOnClickListener { onHrMonitorClicked(it) }
        }
    }
}

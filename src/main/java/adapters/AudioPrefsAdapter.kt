/*
 * Lists every AudioPrefOptions entry as a row with an icon, a label and a switch. Each switch
 * shows and writes a boolean in the given SharedPreferences under the option's sharedPrefKey, and
 * an unset key reads as off.
 */
package adapters

import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solnotor.mywellness.outdoor.features.AudioPrefOptions
import com.solnotor.tgapp.databinding.SettingsRowBinding

/** One switch per spoken stat, kept in the audio settings under the option's key. */
class AudioPrefsAdapter(private val preferences: SharedPreferences) : RecyclerView.Adapter<AudioPrefsAdapter.Holder>() {

    class Holder(val row: SettingsRowBinding) : RecyclerView.ViewHolder(row.root)

    override fun getItemCount() = AudioPrefOptions.values().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(SettingsRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Positions follow the enum's declaration order, the same list getItemCount counts.
        val option = AudioPrefOptions.values()[position]
        with(holder.row) {
            icon.setImageDrawable(ContextCompat.getDrawable(root.context, option.icon))
            title.setText(option.label)
            // Dropping the old listener first stops a recycled row from writing the new checked
            // state into the previous option's key.
            audioSwitch.setOnCheckedChangeListener(null)
            audioSwitch.isChecked = preferences.getBoolean(option.sharedPrefKey, false)
            // apply() saves in the background without blocking the UI thread.
            audioSwitch.setOnCheckedChangeListener { _, checked -> preferences.edit().putBoolean(option.sharedPrefKey, checked).apply() }
        }
    }
}

package com.solnotor.mywellness.outdoor.features.spotify

import android.view.View

/**
 * Stateless singleton shared by every screen; SpotifyManager pauses or resumes by the player's state.
 */
internal object PlayClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        SpotifyManager.togglePlayback()
    }
}

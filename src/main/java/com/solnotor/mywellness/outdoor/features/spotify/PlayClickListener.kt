package com.solnotor.mywellness.outdoor.features.spotify

import android.view.View

/**
 * Stateless singleton shared by every screen; it only asks SpotifyManager for the player state.
 */
internal object PlayClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        SpotifyManager.fetchPlayerState()
    }
}

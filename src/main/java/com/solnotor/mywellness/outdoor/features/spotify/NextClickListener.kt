/*
 * Click listener that asks SpotifyManager to skip to the next track.
 */
package com.solnotor.mywellness.outdoor.features.spotify

import android.view.View

internal object NextClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        SpotifyManager.skipNext()
    }
}

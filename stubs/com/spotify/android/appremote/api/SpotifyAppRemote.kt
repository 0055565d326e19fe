// Stand-in for the remote control of the Spotify app (Spotify's App Remote SDK is not served here,
// and the app can't run here). It connects only when the Spotify app (com.spotify.music) is
// installed, and plays the queue of tracks that the example or a test puts in the app with
// setQueue: play and pause, skip, seek, and the track's cover art, told to the subscriber.
package com.spotify.android.appremote.api

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.spotify.protocol.types.ListItems
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track

class SpotifyAppRemote private constructor() {
    private var subscriber: ((PlayerState) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    /** Player states come from the app's process: they reach the subscriber on the main thread, later. */
    fun subscribeToPlayerState(callback: (PlayerState) -> Unit) {
        subscriber = callback
        tell()
    }

    /** Null while nothing is queued: the player then has no track, and its controls do nothing. */
    fun playerState() = queue.getOrNull(index)?.let { PlayerState(it, position(), paused) }

    fun queue() = ListItems(queue)

    fun image(track: Track): Bitmap? = images[track.uri]

    fun resume() = change { paused = false }

    fun pause() = change {
        positionMillis = position()
        paused = true
    }

    fun seekTo(positionMillis: Long) = change { Companion.positionMillis = positionMillis }

    fun skipNext() = change {
        index = (index + 1) % queue.size
        positionMillis = 0
    }

    fun skipPrevious() = change {
        index = (index - 1 + queue.size) % queue.size
        positionMillis = 0
    }

    fun disconnect() {
        subscriber = null
    }

    private fun change(action: () -> Unit) {
        if (queue.isEmpty()) return
        action()
        since = SystemClock.elapsedRealtime()
        tell()
    }

    private fun tell() {
        val state = playerState() ?: return
        main.post { subscriber?.invoke(state) }
    }

    companion object {
        private var queue: List<Track> = emptyList()
        private var images: Map<String, Bitmap> = emptyMap()
        private var index = 0
        private var positionMillis = 0L
        private var since = 0L
        private var paused = true

        private fun position() = if (paused) positionMillis else positionMillis + SystemClock.elapsedRealtime() - since

        /** What the Spotify app holds: its queue, paused at the start of the first track. */
        fun setQueue(tracks: List<Track>, coverArt: Map<String, Bitmap> = emptyMap()) {
            queue = tracks
            images = coverArt
            index = 0
            positionMillis = 0
            paused = true
        }

        fun connect(context: Context, onConnected: (SpotifyAppRemote) -> Unit, onFailure: (Throwable) -> Unit) {
            try {
                context.packageManager.getPackageInfo("com.spotify.music", 0)
                onConnected(SpotifyAppRemote())
            } catch (e: PackageManager.NameNotFoundException) {
                onFailure(e)
            }
        }
    }
}

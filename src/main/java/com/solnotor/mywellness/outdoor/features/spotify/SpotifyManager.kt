/*
 * Holds one connection to the Spotify app through the App Remote SDK and passes its events to
 * registered listeners. initialize must come first: it stores the application context that connect
 * needs and ties disconnect to the lifecycle's destroy. After onConnected, subscribeToContent
 * starts the player-state feed. trackUri remembers the last track so that onTrackChanged fires
 * only when the uri changes. Every control call does nothing while no remote is held.
 */
package com.solnotor.mywellness.outdoor.features.spotify

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.types.ListItems
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track
import java.util.concurrent.CopyOnWriteArraySet

/** The connection to the Spotify app: its player state, track and queue, and its controls. */
object SpotifyManager {

    interface SpotifyListener {
        fun onConnected()
        fun onPlayerStateChanged(playerState: PlayerState)
        fun onTrackChanged(data: Pair<Track, Bitmap?>)
        fun onListItemsUpdated(playlist: ListItems)
        fun onDisconnected()
        fun onConnectionFailed()
    }

    private var context: Context? = null
    private var remote: SpotifyAppRemote? = null
    private var trackUri: String? = null
    /**
     * Copy-on-write, so a listener may add or remove itself while an event is being delivered.
     */
    private val listeners = CopyOnWriteArraySet<SpotifyListener>()

    /** The connection ends with the screen's lifecycle. */
    fun initialize(context: Context, lifecycle: Lifecycle) {
        this.context = context.applicationContext
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = disconnect()
        })
    }

    fun addListener(listener: SpotifyListener) {
        listeners += listener
    }

    fun removeListener(listener: SpotifyListener) {
        listeners -= listener
    }

    fun connect() {
        val context = context ?: return
        SpotifyAppRemote.connect(context, { connected ->
            remote = connected
            // The remote is stored before listeners hear onConnected, so they can call
            // subscribeToContent from that callback.
            listeners.forEach { it.onConnected() }
        }, { listeners.forEach { it.onConnectionFailed() } })
    }

    fun disconnect() {
        val connected = remote ?: return
        connected.disconnect()
        remote = null
        // Cleared so that, after a reconnect, the first state reports its track as changed.
        trackUri = null
        listeners.forEach { it.onDisconnected() }
    }

    /** Follows the player: each state, each new track with its cover art, and the queue. */
    fun subscribeToContent() {
        val connected = remote ?: return
        connected.subscribeToPlayerState { state ->
            listeners.forEach { it.onPlayerStateChanged(state) }
            // Example: states with the same track uri during playback only reach
            // onPlayerStateChanged. A new uri also sends the track with its image.
            if (state.track.uri != trackUri) {
                trackUri = state.track.uri
                listeners.forEach { it.onTrackChanged(state.track to connected.image(state.track)) }
            }
        }
        listeners.forEach { it.onListItemsUpdated(connected.queue()) }
    }

    /** The player's state decides: a paused player resumes, a playing one pauses. */
    fun togglePlayback() {
        val connected = remote ?: return
        val state = connected.playerState() ?: return
        if (state.isPaused) connected.resume() else connected.pause()
    }

    fun seekTo(positionMillis: Long) {
        remote?.seekTo(positionMillis)
    }

    fun skipNext() {
        remote?.skipNext()
    }

    fun skipPrevious() {
        remote?.skipPrevious()
    }
}

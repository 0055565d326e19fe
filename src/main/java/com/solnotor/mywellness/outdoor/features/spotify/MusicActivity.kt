/*
 * Shows the track playing in Spotify and controls playback through SpotifyManager, whose listener
 * callbacks drive the screen. onResume registers this activity as a listener and connects; onStop
 * stops the timer, disconnects and unregisters. onConnected subscribes and shows a loader,
 * onTrackChanged fills in the track details, and each onPlayerStateChanged resets a local
 * elapsed-time counter from the player's position. While the track plays, a one-second handler
 * tick advances that counter and the seek bar between state updates. lock guards the counter and
 * the posting of the tick.
 */
package com.solnotor.mywellness.outdoor.features.spotify

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import utils.setVisible

import com.spotify.protocol.types.ListItems
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track
import com.solnotor.mywellness.outdoor.features.shared.TimeFormat
import com.solnotor.tgapp.R

import com.solnotor.tgapp.databinding.*

import java.util.concurrent.TimeUnit

class MusicActivity : AppCompatActivity(), SpotifyManager.SpotifyListener {
    private val prefs by lazy { getSharedPreferences("music_pref", MODE_PRIVATE) }
    /**
     * Held by tick and onPlayerStateChanged so that resetting elapsedMillis and reposting the tick
     * do not interleave.
     */
    private val lock = Any()
    private val handler = Handler()
    /**
     * Playback position in milliseconds as shown on screen; it is also the seek bar's progress,
     * because the bar's max is the track duration in milliseconds.
     */
    private var elapsedMillis = 0L
    /**
     * Null until the first player state arrives; open_spotify deep-links to this URI when it is
     * set.
     */
    private var songUri: Uri? = null
    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            tick()
        }
    }

    private fun tick() {
        synchronized(lock) {
            elapsedMillis += 1000
            updateTimeDisplay()
            // Reposting itself keeps the tick running every second until stopTimer removes the
            // pending post.
            handler.postDelayed(tickRunnable, 1000)
        }
    }

    private fun stopTimer() {
        handler.removeCallbacks(tickRunnable)
    }

    @Synchronized
    private fun updateTimeDisplay() {
        val m = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)
        // Seconds left over after whole minutes: 125000 ms gives m = 2 and 125 - 120 = 5 seconds.
        val s = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - 60 * m
        songElapsed.text = String.format("%s:%s", TimeFormat.pad(m), TimeFormat.pad(s))
        songProgress.progress = elapsedMillis.toInt()
    }

    /**
     * Subscribes, then shows the loader and hides the track views until the track comes.
     */
    override fun onConnected() {
        SpotifyManager.subscribeToContent()
        loader.setVisible(true)
        songInfo.setVisible(false)
        songProgress.setVisible(false)
        songProgressInfo.setVisible(false)
        songButtons.setVisible(false)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music)
        SpotifyManager.initialize(this, lifecycle)
        btn_play.setOnClickListener(PlayClickListener)
        btn_previous.setOnClickListener(PreviousClickListener)
        btn_next.setOnClickListener(NextClickListener)
        open_spotify.setOnClickListener { _ ->
            val songUri = songUri
            if (songUri != null) {
                val openSongIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = songUri
                    putExtra(
                        Intent.EXTRA_REFERRER, Uri.parse("android-app://" + packageName)
                    )
                }
                startActivity(openSongIntent)
            } else {
                startActivity(packageManager.getLaunchIntentForPackage("com.spotify.music"))
            }
        }
        back_button.setOnClickListener { _ ->
            prefs.edit().putString("player_pref", "none").apply()
            finish()
            startActivity(Intent(this, MusicPlayerSelectorActivity::class.java))
        }
        songProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Remembers whether the last progress change came from a drag, so that only user drags
            // are sent as seeks.
            private var fromUser = false
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                this.fromUser = fromUser
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

                // Halts local ticking so it does not move the thumb during a drag; only
                // onPlayerStateChanged posts the tick again.
                stopTimer()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (fromUser)
                    seekBar?.let {
                        // Progress is in milliseconds, matching the track duration used as the
                        // bar's max.
                        SpotifyManager.seekTo(it.progress.toLong())
                    }
            }
        })
        background.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        SpotifyManager.addListener(this)
        SpotifyManager.connect()
    }

    override fun onStop() {
        super.onStop()
        stopTimer()
        SpotifyManager.disconnect()
        SpotifyManager.removeListener(this)
    }

    override fun onPlayerStateChanged(playerState: PlayerState) {
        synchronized(lock) {
            // Clearing the pending tick first keeps a single tick chain; without it, each state
            // change would add another chain and the clock would run faster.
            stopTimer()
            songProgress.max = playerState.track.duration.toInt()
            // Resyncs the local counter to the player's real position.
            elapsedMillis = playerState.playbackPosition
            updateTimeDisplay()
            songUri = playerState.track.uri.toUri()
            if (playerState.isPaused) {
                btn_play.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_play))
            } else {
                btn_play.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_pause))
                // Ticking restarts only while the track plays, so a paused state leaves the clock
                // frozen.
                handler.postDelayed(tickRunnable, 1000)
            }
        }

    }

    override fun onTrackChanged(data: Pair<Track, Bitmap?>) {
        // Reveals the views that onConnected hid behind the loader.
        loader.setVisible(false)
        songInfo.setVisible(true)
        songProgress.setVisible(true)
        songProgressInfo.setVisible(true)
        songButtons.setVisible(true)
        // A null bitmap keeps whatever image was shown before.
        data.second?.let { songImage.setImageBitmap(it) }
        songTitle.text = data.first.name
        songArtist.text = data.first.artist.name
        songAlbum.text = data.first.album.name
        val m = TimeUnit.MILLISECONDS.toMinutes(data.first.duration)
        val s = TimeUnit.MILLISECONDS.toSeconds(data.first.duration) - 60 * m
        songLength.text = String.format("%s:%s", TimeFormat.pad(m), TimeFormat.pad(s))
    }

    override fun onListItemsUpdated(playlist: ListItems) {

    }

    override fun onDisconnected() {

    }

    override fun onConnectionFailed() {

    }
}

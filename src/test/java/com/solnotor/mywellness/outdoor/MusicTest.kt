/*
 * Covers the music player chooser and the now-playing screen against a stubbed app remote. The
 * chooser enables its player button only when that player's package is installed. On a tap it
 * stores the choice and hands over to the now-playing screen. That screen shows the first queued
 * track, counts elapsed time while playing and moves to the next track on skip.
 */
package com.solnotor.mywellness.outdoor

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.solnotor.mywellness.outdoor.features.spotify.MusicActivity
import com.solnotor.mywellness.outdoor.features.spotify.MusicPlayerSelectorActivity
import com.solnotor.tgapp.R
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.types.Album
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.installPackage
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reads a view's text and fails if the id is missing.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun spotifyIsOfferedOnlyWhenInstalled() {
        val without = Robolectric.buildActivity(MusicPlayerSelectorActivity::class.java).setup().get()
        // With the package not installed, the button is disabled.
        assertFalse(without.findViewById<android.view.View>(R.id.btn_spotify)!!.isEnabled)

        context.installPackage("com.spotify.music")
        val with = Robolectric.buildActivity(MusicPlayerSelectorActivity::class.java).setup().get()
        with.findViewById<android.view.View>(R.id.btn_spotify)!!.performClick()
        assertEquals(MusicActivity::class.java.name, shadowOf(with).nextStartedActivity.component!!.className)
        // After starting the music screen, the chooser finishes itself and saves "spotify" under
        // player_pref.
        assertTrue(with.isFinishing)
        assertEquals("spotify", context.getSharedPreferences("music_pref", Context.MODE_PRIVATE).getString("player_pref", null))
    }

    @Test
    fun theNowPlayingScreenShowsTheTrackPlaysAndSkips() {
        context.installPackage("com.spotify.music")
        // The queue is set before the screen is built, so its first track is the one shown.
        SpotifyAppRemote.setQueue(listOf(
            Track("Morning Run", Artist("The Pacers"), Album("Tempo"), 210_000, "spotify:track:1"),
            Track("Cool Down", Artist("Slow Walkers"), Album("Steps"), 185_000, "spotify:track:2"),
        ))
        val screen = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        // Idling the main looper runs the posted connection and track updates.
        shadowOf(Looper.getMainLooper()).idle()
        // Lengths are milliseconds shown as mm:ss: 210000 ms is 3 min 30 s.
        assertEquals(listOf("Morning Run", "The Pacers", "Tempo", "00:00", "03:30"),
            listOf(R.id.songTitle, R.id.songArtist, R.id.songAlbum, R.id.songElapsed, R.id.songLength).map { screen.text(it) })
        assertEquals(android.view.View.VISIBLE, screen.findViewById<android.view.View>(R.id.songInfo)!!.visibility)

        screen.findViewById<android.view.View>(R.id.btn_play)!!.performClick()
        // 5.5 s of looper time shows as 00:05, so the partial second is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
        assertEquals("00:05", screen.text(R.id.songElapsed))

        screen.findViewById<android.view.View>(R.id.btn_next)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A skip shows the second track with elapsed reset to 00:00, and 185000 ms as 03:05.
        assertEquals(listOf("Cool Down", "00:00", "03:05"), listOf(R.id.songTitle, R.id.songElapsed, R.id.songLength).map { screen.text(it) })
    }
}

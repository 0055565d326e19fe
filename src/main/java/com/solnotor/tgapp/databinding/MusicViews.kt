/*
 * Extension properties that look up the music screens' views on the current Activity by id. Each
 * getter calls ActivityCompat.requireViewById on every access. Nothing is cached, and a missing id
 * throws IllegalArgumentException at the point of use rather than when the screen starts.
 */
package com.solnotor.tgapp.databinding

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.solnotor.tgapp.R

// The views of activity_music and activity_music_player_selector, by their ids, as the music
// screens name them.

val Activity.songElapsed: TextView get() = ActivityCompat.requireViewById(this, R.id.songElapsed)
/**
 * Each read searches the view tree again, so callers that touch a view often can keep it in a
 * local variable.
 */
val Activity.songTitle: TextView get() = ActivityCompat.requireViewById(this, R.id.songTitle)
val Activity.songArtist: TextView get() = ActivityCompat.requireViewById(this, R.id.songArtist)
val Activity.songAlbum: TextView get() = ActivityCompat.requireViewById(this, R.id.songAlbum)
val Activity.songLength: TextView get() = ActivityCompat.requireViewById(this, R.id.songLength)
/**
 * Typed as SeekBar, so callers can read and set its progress and max directly.
 */
val Activity.songProgress: SeekBar get() = ActivityCompat.requireViewById(this, R.id.songProgress)
val Activity.songImage: ImageView get() = ActivityCompat.requireViewById(this, R.id.songImage)
/**
 * Typed as ImageView, so callers can set its drawable; the other buttons are plain View.
 */
val Activity.btn_play: ImageView get() = ActivityCompat.requireViewById(this, R.id.btn_play)
val Activity.btn_previous: View get() = ActivityCompat.requireViewById(this, R.id.btn_previous)
val Activity.btn_next: View get() = ActivityCompat.requireViewById(this, R.id.btn_next)
val Activity.open_spotify: View get() = ActivityCompat.requireViewById(this, R.id.open_spotify)
val Activity.back_button: View get() = ActivityCompat.requireViewById(this, R.id.back_button)
/**
 * A property resolves only on an activity whose current layout contains that id. On any other
 * activity it throws.
 */
val Activity.background: View get() = ActivityCompat.requireViewById(this, R.id.background)
val Activity.loader: View get() = ActivityCompat.requireViewById(this, R.id.loader)
val Activity.songInfo: View get() = ActivityCompat.requireViewById(this, R.id.songInfo)
val Activity.songProgressInfo: View get() = ActivityCompat.requireViewById(this, R.id.songProgressInfo)
val Activity.songButtons: View get() = ActivityCompat.requireViewById(this, R.id.songButtons)
val Activity.btn_device: View get() = ActivityCompat.requireViewById(this, R.id.btn_device)
val Activity.btn_cancel: View get() = ActivityCompat.requireViewById(this, R.id.btn_cancel)
val Activity.btn_spotify: View get() = ActivityCompat.requireViewById(this, R.id.btn_spotify)

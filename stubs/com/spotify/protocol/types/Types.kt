// Stand-in for the Spotify App Remote SDK's data types (com.spotify.protocol.types, not served
// here), with the members the music screen reads.
package com.spotify.protocol.types

class Artist(val name: String)

class Album(val name: String)

/** A track: its length in ms, and its Spotify URI. */
class Track(val name: String, val artist: Artist, val album: Album, val duration: Long, val uri: String)

/** What the player plays, where in the track it is (ms), and whether it is paused. */
class PlayerState(val track: Track, val playbackPosition: Long, val isPaused: Boolean)

/** The tracks of the queue the player plays. */
class ListItems(val items: List<Track>)

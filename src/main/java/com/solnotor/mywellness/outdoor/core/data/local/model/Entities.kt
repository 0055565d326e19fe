package com.solnotor.mywellness.outdoor.core.data.local.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** An outdoor activity; date_end stays null while it is open. */
@Entity(tableName = "activities")
data class ActivityEntity(
    @PrimaryKey val id: String,
    val type: String,
    val status: String,
    @ColumnInfo(name = "date_start") val dateStart: Long,
    @ColumnInfo(name = "date_end") val dateEnd: Long?,
    @ColumnInfo(name = "device_address") val deviceAddress: String,
    val weight: Double,
    val distance: Double,
    val duration: Long,
    @ColumnInfo(name = "elevation_gain") val elevationGain: Double,
    val calories: Double,
    val moves: Double,
)

/** A stretch of an activity between a start or resume and the next pause or end. */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "activity_id") val activityId: String,
    @ColumnInfo(name = "date_start") val dateStart: Long,
)

/** A location fix of a track, with the activity's distance and active time at that fix. */
@Entity(tableName = "points")
data class PointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "track_id") val trackId: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val distance: Double,
    @ColumnInfo(name = "elapsed_time") val elapsedTime: Long,
)

/*
 * Defines a Room database with activity, track and point tables, a DAO of direct insert, update,
 * delete and select calls, and one lazily built shared instance. getDatabase returns the cached
 * instance without locking once it exists, and otherwise builds it under a lock. If
 * RoomDatabaseFactory.build returns null, the stored database file is deleted and the build is
 * tried once more with attemptAfterDelete = true. A second null result throws through the !!
 * operator.
 */
package com.solnotor.mywellness.outdoor.core.data.database

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update
import com.solnotor.mywellness.outdoor.core.data.local.model.ActivityEntity
import com.solnotor.mywellness.outdoor.core.data.local.model.PointEntity
import com.solnotor.mywellness.outdoor.core.data.local.model.TrackEntity

@Database(
    entities = [
        ActivityEntity::class,
        TrackEntity::class,
        PointEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class GpsTrackerDatabase: RoomDatabase() {
    abstract fun getTrackerDao(): TrackerDao


    @Dao
    abstract class TrackerDao {
        @Insert
        abstract fun insertActivity(activity: ActivityEntity)

        @Insert
        abstract fun insertTrack(track: TrackEntity)

        @Insert
        abstract fun insertPoint(point: PointEntity)

        @Update
        abstract fun updateActivity(activity: ActivityEntity)

        /**
         * Each delete removes only the rows whose own id equals the argument.
         */
        @Query("DELETE FROM activities WHERE id =:id")
        abstract fun deleteActivity(id: String)

        @Query("DELETE FROM tracks WHERE id =:id")
        abstract fun deleteTrack(id: String)

        /**
         * This matches the point's own id column, not track_id, so it does not clear the points of
         * a track.
         */
        @Query("DELETE FROM points WHERE id =:id")
        abstract fun deletePoints(id: String)

        @Query("SELECT * FROM activities WHERE id =:id")
        abstract fun getActivity(id: String): ActivityEntity?

        @Query("SELECT * FROM tracks WHERE id =:id")
        abstract fun getTracks(id: String): List<TrackEntity?>

        @Query("SELECT * FROM points WHERE id =:id")
        abstract fun getPoints(id: String): List<PointEntity?>

        @Query("SELECT * FROM activities")
        abstract fun getAllActivities(): List<ActivityEntity?>

        /**
         * Return #limit points before and after current id, the track's latest point
         */
        @Query(
            """
            SELECT * FROM points 
            WHERE id >= (SELECT MAX(id) FROM points WHERE track_id = :id ) - :limit  
                AND id <= (SELECT MAX(id) FROM points WHERE track_id = :id ) + :limit 
                AND track_id = :id 
        """
        )
        /**
         * Both bounds are built from the highest point id of the track passed as id. With numeric
         * ids, a track whose highest point id is 120 and a limit of 5 gives the window 115..125.
         * No point of that track lies above 120, so only that track's points with ids 115 to 120
         * are returned.
         */
        abstract fun getPointsRange(id: String, limit: Int): List<PointEntity?>

        /**
         * This selects the activities that have no end date; with a single-entity return type,
         * Room hands back the first matching row, or null if there is none.
         */
        @Query("SELECT * FROM activities WHERE date_end is null")
        abstract fun getLatestActivity(): ActivityEntity?
    }

    companion object {
        @Volatile
        private var instance: GpsTrackerDatabase? = null

        fun getDatabase(context: Context): GpsTrackerDatabase {
            // The volatile read outside the lock lets calls after the first skip synchronization
            // entirely.
            return instance ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                instance?.let { return@synchronized it }
                val roomCreated = RoomDatabaseFactory.build(
                    context = context,
                    klass = GpsTrackerDatabase::class.java,
                    databaseName = "GpsTrackerDatabase",
                ) ?: run {
                    // Deleting the file discards every stored activity, track and point before the
                    // second build attempt.
                    context.deleteDatabase("GpsTrackerDatabase")
                    RoomDatabaseFactory.build(
                        context = context,
                        klass = GpsTrackerDatabase::class.java,
                        databaseName = "GpsTrackerDatabase",
                        attemptAfterDelete = true,
                    )
                }!!
                instance = roomCreated
                return@synchronized roomCreated
            }
        }
    }
}

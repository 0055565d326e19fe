/*
 * Converts Health Connect records and aggregation results into the API sample, workout and
 * statistics types, and maps API sample types back to Health Connect record classes. Read records
 * go through toSamples, or through toWorkoutSession for exercise sessions. Aggregations pair
 * aggregateMetricsFor, which names the metrics to request per record class, with
 * toSampleSummaries, which reads those same metrics back out of the result. Every conversion uses
 * the same conventions: times in epoch milliseconds, the writing app's package name as source,
 * device info only when a manufacturer is known, and the manual flag from isManuallyEntered.
 */
package app.health.channel

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import com.solnotor.health_dart.ApiDevice
import com.solnotor.health_dart.ApiQuantitySample
import com.solnotor.health_dart.ApiSampleType
import com.solnotor.health_dart.ApiWorkoutHrSample
import com.solnotor.health_dart.ApiWorkoutLocation
import com.solnotor.health_dart.ApiWorkoutSample
import com.solnotor.health_dart.ApiWorkoutStatistics
import com.solnotor.health_dart.WorkoutActityType
import java.time.Instant
import kotlin.reflect.KClass

/**
 * Chooses the aggregate metrics to request for a record class by matching the exact class. It
 * covers the same twelve classes that toSampleSummaries reads back. Any other class, such as
 * Vo2MaxRecord or BodyFatRecord, gives an empty list, so nothing is aggregated for it. Adding a
 * metric here without reading it in toSampleSummaries, or the reverse, leaves the statistic unset.
 */
fun KClass<out Record>.aggregateMetricsFor(): List<AggregateMetric<*>> {
    return when (this) {
        // Cumulative types ask only for a total, which toSampleSummaries puts in the sum field;
        // point-in-time types ask for min, max and average instead.
        StepsRecord::class ->
            listOf(
                StepsRecord.COUNT_TOTAL
            )
        // All six blood pressure metrics come from one record class and are split later into a
        // diastolic entry and a systolic entry.
        BloodPressureRecord::class ->
            listOf(
                BloodPressureRecord.DIASTOLIC_MIN,
                BloodPressureRecord.DIASTOLIC_MAX,
                BloodPressureRecord.DIASTOLIC_AVG,
                BloodPressureRecord.SYSTOLIC_MIN,
                BloodPressureRecord.SYSTOLIC_MAX,
                BloodPressureRecord.SYSTOLIC_AVG,
            )
        RestingHeartRateRecord::class ->
            listOf(
                RestingHeartRateRecord.BPM_AVG,
                RestingHeartRateRecord.BPM_MIN,
                RestingHeartRateRecord.BPM_MAX,
            )
        HeartRateRecord::class ->
            listOf(
                HeartRateRecord.BPM_AVG,
                HeartRateRecord.BPM_MIN,
                HeartRateRecord.BPM_MAX,
            )
        ActiveCaloriesBurnedRecord::class ->
            listOf(
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
            )
        TotalCaloriesBurnedRecord::class ->
            listOf(
                TotalCaloriesBurnedRecord.ENERGY_TOTAL
            )
        FloorsClimbedRecord::class ->
            listOf(
                FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL
            )
        HeightRecord::class ->
            listOf(
                HeightRecord.HEIGHT_AVG,
                HeightRecord.HEIGHT_MIN,
                HeightRecord.HEIGHT_MAX,
            )
        WeightRecord::class ->
            listOf(
                WeightRecord.WEIGHT_AVG,
                WeightRecord.WEIGHT_MIN,
                WeightRecord.WEIGHT_MAX,
            )
        PowerRecord::class ->
            listOf(
                PowerRecord.POWER_AVG,
                PowerRecord.POWER_MIN,
                PowerRecord.POWER_MAX,
            )
        DistanceRecord::class ->
            listOf(
                DistanceRecord.DISTANCE_TOTAL
            )
        ElevationGainedRecord::class ->
            listOf(
                ElevationGainedRecord.ELEVATION_GAINED_TOTAL
            )
        else -> listOf()
    }
}

/**
 * Gives one representative instant per record. Point-in-time records use their time and interval
 * records use their end time, so a steps record covering 08:00 to 09:00 reports 09:00. Record
 * types not listed here give null.
 */
internal fun Record.getRecordTime(): Instant? =
    when (this) {
        is HeightRecord -> this.time
        is WeightRecord -> this.time
        is BloodPressureRecord -> this.time
        is StepsRecord -> this.endTime
        is Vo2MaxRecord -> this.time
        is BloodGlucoseRecord -> this.time
        is RespiratoryRateRecord -> this.time
        is RestingHeartRateRecord -> this.time
        is HeartRateVariabilityRmssdRecord -> this.time
        is OxygenSaturationRecord -> this.time
        is FloorsClimbedRecord -> this.endTime
        is ActiveCaloriesBurnedRecord -> this.endTime
        is TotalCaloriesBurnedRecord -> this.endTime
        is ExerciseSessionRecord -> this.endTime
        is BasalMetabolicRateRecord -> this.time
        is DistanceRecord -> this.endTime
        is HeartRateRecord -> this.endTime
        is BodyFatRecord -> this.time
        is BoneMassRecord -> this.time
        is BodyWaterMassRecord -> this.time
        is LeanBodyMassRecord -> this.time
        is PowerRecord -> this.endTime
        is ElevationGainedRecord -> this.endTime
        else -> null
    }

/**
 * The package name of the app that wrote the record; it becomes the source field of every sample
 * and workout built here.
 */
internal fun Record.getPackageName(): String =
    this.metadata.dataOrigin.packageName

/**
 * Counts a record as manual unless its recording method is actively or automatically recorded. Any
 * other value, including an unknown method, is therefore reported as manual.
 */
internal fun Record.isManuallyEntered(): Boolean {
    return this.metadata.recordingMethod != Metadata.RECORDING_METHOD_ACTIVELY_RECORDED &&
            this.metadata.recordingMethod != Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED
}

/**
 * True only when the session's exercise code has an entry in toWorkoutActivityType, which is the
 * same check toWorkoutSession uses before it returns null.
 */
internal fun ExerciseSessionRecord.hasWorkoutType(): Boolean =
    this.exerciseType.toWorkoutActivityType() != null

/**
 * A device without a manufacturer gives null, so its other metadata never reaches the API.
 */
internal fun Device.toDeviceInfo(): ApiDevice? {
    return this.manufacturer?.let { ApiDevice(manufacturer = it) }
}

// Mapping between API classes and Health Connect.

internal fun Record.toSamples(types: List<ApiSampleType>): List<ApiQuantitySample> {
    // Single-value records reuse this id as it is. PowerRecord and HeartRateRecord add an index
    // suffix because they produce several samples per record.
    val id = this.metadata.id
    // Computed once and shared by every sample built from this record; null when the record has no
    // device metadata or no manufacturer.
    val device = this.metadata.device?.toDeviceInfo()
    // Point-in-time records set start and end to the same instant, while interval records keep
    // their own start and end. Units are converted so the API gets one fixed unit per type. For
    // example, a height of 1.8 m becomes 180 cm, and an oxygen saturation of 97 percent becomes
    // 0.97.
    return when (this) {
        is HeightRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.HEIGHT,
                value = this.height.inMeters * 100,
                isManual = this.isManuallyEntered()
            )
        )

        is WeightRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.WEIGHT,
                value = this.weight.inKilograms,
                isManual = this.isManuallyEntered()
            )
        )

        is BloodPressureRecord -> {
            // One blood pressure record can give zero, one or two samples, depending on which
            // halves the caller asked for in types.
            val samples = mutableListOf<ApiQuantitySample>()
            // The diastolic sample is added first and the systolic sample second. Both carry the
            // same record id, so the id alone does not tell them apart; their type does.
            if (types.contains(ApiSampleType.BLOOD_PRESSURE_DIASTOLIC)) {
                samples.add(
                    ApiQuantitySample(
                        id = id,
                        start = this.time.toEpochMilli(),
                        end = this.time.toEpochMilli(),
                        source = this.getPackageName(),
                        device = device,
                        type = ApiSampleType.BLOOD_PRESSURE_DIASTOLIC,
                        value = this.diastolic.inMillimetersOfMercury,
                        isManual = this.isManuallyEntered()
                    )
                )
            }
            // The systolic check is independent of the diastolic one. If types holds neither
            // value, the record gives an empty list.
            if (types.contains(ApiSampleType.BLOOD_PRESSURE_SYSTOLIC)) {
                samples.add(
                    ApiQuantitySample(
                        id = id,
                        start = this.time.toEpochMilli(),
                        end = this.time.toEpochMilli(),
                        source = this.getPackageName(),
                        device = device,
                        type = ApiSampleType.BLOOD_PRESSURE_SYSTOLIC,
                        value = this.systolic.inMillimetersOfMercury,
                        isManual = this.isManuallyEntered()
                    )
                )
            }
            // The list is returned even when it is empty; the caller receives no sample for this
            // record in that case.
            samples
        }

        is StepsRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.startTime.toEpochMilli(),
                end = this.endTime.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.STEPS,
                value = this.count.toDouble(),
                isManual = this.isManuallyEntered()
            )
        )

        is Vo2MaxRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.VO2MAX,
                value = this.vo2MillilitersPerMinuteKilogram,
                isManual = this.isManuallyEntered()
            )
        )

        is BloodGlucoseRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.BLOOD_GLUCOSE,
                value = this.level.inMilligramsPerDeciliter,
                isManual = this.isManuallyEntered()
            )
        )

        is RespiratoryRateRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.RESPIRATORY_RATE,
                value = this.rate,
                isManual = this.isManuallyEntered()
            )
        )

        is RestingHeartRateRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.RESTING_HEART_RATE,
                value = this.beatsPerMinute.toDouble(),
                isManual = this.isManuallyEntered()
            )
        )

        is HeartRateVariabilityRmssdRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.HEART_RATE_VARIABILITY,
                value = this.heartRateVariabilityMillis,
                isManual = this.isManuallyEntered()
            )
        )

        is OxygenSaturationRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.OXYGEN_SATURATION,
                value = this.percentage.value / 100,
                isManual = this.isManuallyEntered()
            )
        )

        is FloorsClimbedRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.startTime.toEpochMilli(),
                end = this.endTime.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.FLIGHTS_CLIMBED,
                value = this.floors,
                isManual = this.isManuallyEntered()
            )
        )

        is ActiveCaloriesBurnedRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.startTime.toEpochMilli(),
                end = this.endTime.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.ACTIVE_CALORIES_BURNED,
                value = this.energy.inKilocalories,
                isManual = this.isManuallyEntered()
            )
        )

        is TotalCaloriesBurnedRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.startTime.toEpochMilli(),
                end = this.endTime.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.TOTAL_CALORIES_BURNED,
                value = this.energy.inKilocalories,
                isManual = this.isManuallyEntered()
            )
        )

        is BodyFatRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.BODY_FAT_PERC,
                value = this.percentage.value / 100,
                isManual = this.isManuallyEntered()
            )
        )

        is BoneMassRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.BONE_MASS,
                value = this.mass.inKilograms,
                isManual = this.isManuallyEntered()
            )
        )

        is BodyWaterMassRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.BODY_WATER_MASS,
                value = this.mass.inKilograms,
                isManual = this.isManuallyEntered()
            )
        )

        is LeanBodyMassRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.time.toEpochMilli(),
                end = this.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.LEAN_BODY_MASS,
                value = this.mass.inKilograms,
                isManual = this.isManuallyEntered()
            )
        )

        is PowerRecord -> {
            // Gives one sample per power reading, each at its own instant. The id is the record id
            // plus the reading's position, so a record "p" with three readings gives "p_0", "p_1"
            // and "p_2".
            samples.mapIndexed { index, sample ->
                ApiQuantitySample(
                    id = "${id}_${index}",
                    start = sample.time.toEpochMilli(),
                    end = sample.time.toEpochMilli(),
                    source = this.getPackageName(),
                    device = device,
                    type = ApiSampleType.POWER,
                    value = sample.power.inWatts,
                    isManual = this.isManuallyEntered()
                )
            }
        }

        is ElevationGainedRecord -> listOf(
            ApiQuantitySample(
                id = id,
                start = this.startTime.toEpochMilli(),
                end = this.endTime.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.ELEVATION_GAINED,
                value = this.elevation.inMeters,
                isManual = this.isManuallyEntered()
            )
        )

        // One sample per beat reading, each at its own time, with the record id suffixed by its
        // position as in PowerRecord.
        is HeartRateRecord -> this.samples.mapIndexed { index, it ->
            ApiQuantitySample(
                id = "${id}_${index}",
                start = it.time.toEpochMilli(),
                end = it.time.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = ApiSampleType.HEART_RATE,
                value = it.beatsPerMinute.toDouble(),
                isManual = this.isManuallyEntered()
            )
        }

        // Distance is reported under each distance type that was asked for.
        is DistanceRecord -> types.filter { it == ApiSampleType.DISTANCE || it == ApiSampleType.DISTANCE_WALKING_RUNNING }.map {
            // The filter keeps duplicates. If types holds both DISTANCE and
            // DISTANCE_WALKING_RUNNING, one record gives two samples with the same id and value
            // and different types. If types holds neither, the record gives none.
            ApiQuantitySample(
                id = id,
                start = this.startTime.toEpochMilli(),
                end = this.endTime.toEpochMilli(),
                source = this.getPackageName(),
                device = device,
                type = it,
                value = this.distance.inMeters,
                isManual = this.isManuallyEntered()
            )
        }

        else -> return emptyList()
    }
}

/**
 * Builds a workout from a session plus statistics, heart-rate samples and route points that the
 * caller has already gathered. The statistics and heart-rate samples pass through unchanged. The
 * session's client record id becomes externalId.
 */
internal fun ExerciseSessionRecord.toWorkoutSession(
    statistics: List<ApiWorkoutStatistics>,
    hrSamples: List<ApiWorkoutHrSample>,
    locations: List<ExerciseRoute.Location>,
): ApiWorkoutSample? {
    // A session whose exercise code has no mapping gives null, so the caller gets no workout at
    // all for it rather than one without a type.
    val type = this.exerciseType.toWorkoutActivityType() ?: return null
    return ApiWorkoutSample(
        id = this.metadata.id,
        start = this.startTime.toEpochMilli(),
        end = this.endTime.toEpochMilli(),
        source = this.getPackageName(),
        device = this.metadata.device?.toDeviceInfo(),
        activityType = type,
        statistics = statistics,
        hrSamples = hrSamples,
        locations = locations.mapNotNull {
            // Drops a route point when either of its accuracies is zero or negative. A missing
            // accuracy is treated as 1.0, so it passes the check. For example, a point with
            // horizontal accuracy 0 m is removed, while a point with no accuracies is kept.
            // Altitude stays null when the point has none.
            if ((it.horizontalAccuracy?.inMeters ?: 1.0) <= 0 || (it.verticalAccuracy?.inMeters ?: 1.0) <= 0) null else ApiWorkoutLocation(
                time = it.time.toEpochMilli(),
                latitude = it.latitude,
                longitude = it.longitude,
                altitude = it.altitude?.inMeters
            )
        },
        isManual = this.isManuallyEntered(),
        externalId = this.metadata.clientRecordId
    )
}

/**
 * Silences deprecation warnings for the library members used in the aggregation mapping below.
 */
@Suppress("DEPRECATION")
internal fun AggregationResult.toSampleSummaries(
    availableRecordTypes: Set<KClass<out Record>>,
    startTime: Long,
    endTime: Long
): List<ApiWorkoutStatistics> {

    // Reads this AggregationResult, through the implicit receiver, for one record class and tags
    // each entry with the caller's start and end times. A metric with no value in the result
    // leaves that field null rather than zero.
    fun getSummary(
        recordClass: KClass<out Record>
    ): List<ApiWorkoutStatistics> {
        // The branches match the twelve classes of aggregateMetricsFor; any other class gives no
        // statistics.
        return when (recordClass) {
            StepsRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.STEPS,
                        start = startTime,
                        end = endTime,
                        sum = this[StepsRecord.COUNT_TOTAL]?.toDouble(),
                    )
                )
            }

            // One blood pressure aggregate gives two statistics entries, diastolic first and
            // systolic second, each with min, max and average in millimetres of mercury.
            BloodPressureRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.BLOOD_PRESSURE_DIASTOLIC,
                        start = startTime,
                        end = endTime,
                        min = this[BloodPressureRecord.DIASTOLIC_MIN]?.inMillimetersOfMercury,
                        max = this[BloodPressureRecord.DIASTOLIC_MAX]?.inMillimetersOfMercury,
                        avg = this[BloodPressureRecord.DIASTOLIC_AVG]?.inMillimetersOfMercury,
                    ),
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.BLOOD_PRESSURE_SYSTOLIC,
                        start = startTime,
                        end = endTime,
                        min = this[BloodPressureRecord.SYSTOLIC_MIN]?.inMillimetersOfMercury,
                        max = this[BloodPressureRecord.SYSTOLIC_MAX]?.inMillimetersOfMercury,
                        avg = this[BloodPressureRecord.SYSTOLIC_AVG]?.inMillimetersOfMercury,
                    )
                )
            }

            RestingHeartRateRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.RESTING_HEART_RATE,
                        start = startTime,
                        end = endTime,
                        min = this[RestingHeartRateRecord.BPM_MIN]?.toDouble(),
                        max = this[RestingHeartRateRecord.BPM_MAX]?.toDouble(),
                        avg = this[RestingHeartRateRecord.BPM_AVG]?.toDouble(),
                    )
                )
            }

            HeartRateRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.HEART_RATE,
                        start = startTime,
                        end = endTime,
                        min = this[HeartRateRecord.BPM_MIN]?.toDouble(),
                        max = this[HeartRateRecord.BPM_MAX]?.toDouble(),
                        avg = this[HeartRateRecord.BPM_AVG]?.toDouble(),
                    )
                )
            }

            ActiveCaloriesBurnedRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.ACTIVE_CALORIES_BURNED,
                        start = startTime,
                        end = endTime,
                        sum = this[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
                    )
                )
            }

            TotalCaloriesBurnedRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.TOTAL_CALORIES_BURNED,
                        start = startTime,
                        end = endTime,
                        sum = this[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories,
                    )
                )
            }

            // Unlike the other sums, the floors total is used as it comes from the result, with no
            // unit conversion.
            FloorsClimbedRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.FLIGHTS_CLIMBED,
                        start = startTime,
                        end = endTime,
                        sum = this[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL],
                    )
                )
            }

            // Heights are converted from metres to centimetres to match toSamples, so a minimum of
            // 1.75 m becomes 175.
            HeightRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.HEIGHT,
                        start = startTime,
                        end = endTime,
                        min = this[HeightRecord.HEIGHT_MIN]?.inMeters ?.times(100),
                        max = this[HeightRecord.HEIGHT_MAX]?.inMeters ?.times(100),
                        avg = this[HeightRecord.HEIGHT_AVG]?.inMeters ?.times(100),
                    )
                )
            }

            WeightRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.WEIGHT,
                        start = startTime,
                        end = endTime,
                        min = this[WeightRecord.WEIGHT_MIN]?.inKilograms,
                        max = this[WeightRecord.WEIGHT_MAX]?.inKilograms,
                        avg = this[WeightRecord.WEIGHT_AVG]?.inKilograms,
                    )
                )
            }

            PowerRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.POWER,
                        start = startTime,
                        end = endTime,
                        min = this[PowerRecord.POWER_MIN]?.inWatts,
                        max = this[PowerRecord.POWER_MAX]?.inWatts,
                        avg = this[PowerRecord.POWER_AVG]?.inWatts,
                    )
                )
            }

            // The distance total is always labelled DISTANCE, even when the caller asked for
            // DISTANCE_WALKING_RUNNING.
            DistanceRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.DISTANCE,
                        start = startTime,
                        end = endTime,
                        sum = this[DistanceRecord.DISTANCE_TOTAL]?.inMeters,
                    )
                )
            }

            ElevationGainedRecord::class -> {
                return listOf(
                    ApiWorkoutStatistics(
                        quantityType = ApiSampleType.ELEVATION_GAINED,
                        start = startTime,
                        end = endTime,
                        sum = this[ElevationGainedRecord.ELEVATION_GAINED_TOTAL]?.inMeters,
                    )
                )
            }

            else -> {
                return listOf()
            }
        }
    }

    // Entries are appended in the iteration order of availableRecordTypes.
    val summaries = mutableListOf<ApiWorkoutStatistics>()

    for (recordType in availableRecordTypes) {
        val summary = getSummary(recordType)
        summaries.addAll(summary)
    }

    // Looks up the first total-calories entry. It exists only if TotalCaloriesBurnedRecord was
    // among the available types and its sum is not null.
    val totalBurned =
        summaries.find { it.quantityType == ApiSampleType.TOTAL_CALORIES_BURNED }?.sum
    val activeBurned =
        summaries.find { it.quantityType == ApiSampleType.ACTIVE_CALORIES_BURNED }?.sum


    // Basal calories are derived only when both totals are present. For example, 2300 kcal total
    // minus 600 kcal active gives 1700 kcal basal, added as a final entry over the same time
    // range.
    if (totalBurned != null && activeBurned != null) {
        val basalBurned = totalBurned - activeBurned
        summaries.add(
            ApiWorkoutStatistics(
                quantityType = ApiSampleType.BASAL_CALORIES_BURNED,
                start = startTime,
                end = endTime,
                sum = basalBurned
            )
        )
    }

    // The list may be empty when none of the available types has a summary branch.
    return summaries
}


/**
 * Maps an API sample type to the record class used for aggregation and sampling. Both blood
 * pressure halves map to one class, as do both distance types, so several API types can share a
 * record class. Types without a mapping give null.
 */
internal fun ApiSampleType.getRecordTypeFor(): KClass<out Record>? {
    return when (this) {
        ApiSampleType.WEIGHT -> WeightRecord::class
        ApiSampleType.HEIGHT -> HeightRecord::class
        ApiSampleType.BLOOD_PRESSURE_DIASTOLIC -> BloodPressureRecord::class
        ApiSampleType.BLOOD_PRESSURE_SYSTOLIC -> BloodPressureRecord::class
        ApiSampleType.STEPS -> StepsRecord::class
        ApiSampleType.VO2MAX -> Vo2MaxRecord::class
        ApiSampleType.BLOOD_GLUCOSE -> BloodGlucoseRecord::class
        ApiSampleType.RESPIRATORY_RATE -> RespiratoryRateRecord::class
        ApiSampleType.RESTING_HEART_RATE -> RestingHeartRateRecord::class
        ApiSampleType.OXYGEN_SATURATION -> OxygenSaturationRecord::class
        ApiSampleType.FLIGHTS_CLIMBED -> FloorsClimbedRecord::class
        ApiSampleType.ACTIVE_CALORIES_BURNED -> ActiveCaloriesBurnedRecord::class
        ApiSampleType.TOTAL_CALORIES_BURNED -> TotalCaloriesBurnedRecord::class
        ApiSampleType.BODY_FAT_PERC -> BodyFatRecord::class
        ApiSampleType.BONE_MASS -> BoneMassRecord::class
        ApiSampleType.BODY_WATER_MASS -> BodyWaterMassRecord::class
        ApiSampleType.LEAN_BODY_MASS -> LeanBodyMassRecord::class
        ApiSampleType.HEART_RATE -> HeartRateRecord::class
        ApiSampleType.HEART_RATE_VARIABILITY -> HeartRateVariabilityRmssdRecord::class
        ApiSampleType.POWER -> PowerRecord::class
        ApiSampleType.DISTANCE, ApiSampleType.DISTANCE_WALKING_RUNNING -> DistanceRecord::class
        ApiSampleType.ELEVATION_GAINED -> ElevationGainedRecord::class
        else -> {
            null
        }
    }

}

/**
 * Same mapping as getRecordTypeFor, except that WORKOUT also maps to ExerciseSessionRecord, so
 * sessions can be read but never aggregated.
 */
internal fun ApiSampleType.getReadRecordType(): KClass<out Record>? {
    return when (this) {
        ApiSampleType.BLOOD_PRESSURE_DIASTOLIC -> BloodPressureRecord::class
        ApiSampleType.BLOOD_PRESSURE_SYSTOLIC -> BloodPressureRecord::class
        ApiSampleType.STEPS -> StepsRecord::class
        ApiSampleType.RESPIRATORY_RATE -> RespiratoryRateRecord::class
        ApiSampleType.RESTING_HEART_RATE -> RestingHeartRateRecord::class
        ApiSampleType.OXYGEN_SATURATION -> OxygenSaturationRecord::class
        ApiSampleType.BLOOD_GLUCOSE -> BloodGlucoseRecord::class
        ApiSampleType.VO2MAX -> Vo2MaxRecord::class
        ApiSampleType.HEART_RATE_VARIABILITY -> HeartRateVariabilityRmssdRecord::class
        ApiSampleType.HEART_RATE -> HeartRateRecord::class
        ApiSampleType.ACTIVE_CALORIES_BURNED -> ActiveCaloriesBurnedRecord::class
        ApiSampleType.TOTAL_CALORIES_BURNED -> TotalCaloriesBurnedRecord::class
        ApiSampleType.FLIGHTS_CLIMBED -> FloorsClimbedRecord::class
        ApiSampleType.HEIGHT -> HeightRecord::class
        ApiSampleType.WEIGHT -> WeightRecord::class
        ApiSampleType.BODY_FAT_PERC -> BodyFatRecord::class
        ApiSampleType.BONE_MASS -> BoneMassRecord::class
        ApiSampleType.BODY_WATER_MASS -> BodyWaterMassRecord::class
        ApiSampleType.LEAN_BODY_MASS -> LeanBodyMassRecord::class
        // This is the only entry that differs from getRecordTypeFor.
        ApiSampleType.WORKOUT -> ExerciseSessionRecord::class
        ApiSampleType.POWER -> PowerRecord::class
        ApiSampleType.DISTANCE, ApiSampleType.DISTANCE_WALKING_RUNNING -> DistanceRecord::class
        ApiSampleType.ELEVATION_GAINED -> ElevationGainedRecord::class
        else -> {
            null
        }
    }

}

// Maps a Health Connect exercise type code to a workout activity type; unmapped codes give null.
internal fun Int.toWorkoutActivityType(): WorkoutActityType? {
    // Several codes map to one activity type: 68 and 69 both give STAIR_CLIMBING, 73 and 74 both
    // give SWIMMING, and 13 and 70 both give FUNCTIONAL_STRENGTH_TRAINING. The reverse mapping is
    // therefore not one-to-one.
    return when (this) {
        5 -> WorkoutActityType.BASKETBALL
        8 -> WorkoutActityType.OUTDOOR_CYCLING
        9 -> WorkoutActityType.INDOOR_CYCLING
        13 -> WorkoutActityType.FUNCTIONAL_STRENGTH_TRAINING
        25 -> WorkoutActityType.ELLIPTICAL
        32 -> WorkoutActityType.GOLF
        34 -> WorkoutActityType.GYMNASTICS
        35 -> WorkoutActityType.HANDBALL
        36 -> WorkoutActityType.HIIT_AND_CARDIO
        37 -> WorkoutActityType.HIKING
        48 -> WorkoutActityType.PILATES
        53 -> WorkoutActityType.OUTDOOR_ROWING
        54 -> WorkoutActityType.INDOOR_ROWING
        56 -> WorkoutActityType.OUTDOOR_RUNNING
        57 -> WorkoutActityType.INDOOR_RUNNING
        61 -> WorkoutActityType.DOWNHILL_SKIING
        68 -> WorkoutActityType.STAIR_CLIMBING
        69 -> WorkoutActityType.STAIR_CLIMBING
        70 -> WorkoutActityType.FUNCTIONAL_STRENGTH_TRAINING
        71 -> WorkoutActityType.STRETCHING
        73 -> WorkoutActityType.SWIMMING
        74 -> WorkoutActityType.SWIMMING
        76 -> WorkoutActityType.TENNIS
        79 -> WorkoutActityType.WALKING
        81 -> WorkoutActityType.TRADITIONAL_STRENGTH_TRAINING
        82 -> WorkoutActityType.WHEELCHAIR
        83 -> WorkoutActityType.YOGA
        else -> null
    }
}

/**
 * One entry per heart-rate sample, with its beats per minute. A record with no
 * samples gives an empty list.
 */
internal fun HeartRateRecord.toHeartRateSamples(): List<ApiWorkoutHrSample> {
    // Keeps each reading's beats per minute as it comes, without the conversion to Double that
    // toSamples applies, and converts its time to epoch milliseconds.
    return this.samples.map {
        ApiWorkoutHrSample(
            time = it.time.toEpochMilli(),
            value = it.beatsPerMinute
        )
    }
}

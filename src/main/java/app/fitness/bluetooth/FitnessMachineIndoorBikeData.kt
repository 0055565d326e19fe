/*
 * Holds one indoor bike sample as nullable fields, each filled by its own setter and read back by
 * its getter, and converts the whole object to and from JSON with Gson. The bike data parser keeps
 * one instance and updates it packet by packet, then puts toJson output into a broadcast. A field
 * therefore keeps its last value until a later setter overwrites it or sets it to null.
 */
package app.fitness.bluetooth

import com.google.gson.Gson

/**
 * Every constructor parameter is nullable with a null default, so FitnessMachineIndoorBikeData()
 * starts with all measurements absent. Here null means the value was never set, not that it is
 * zero.
 */
class FitnessMachineIndoorBikeData(
        private var elapsedTime: Int? = null,
		private var instantaneousSpeed: Double? = null,
		private var averageSpeed: Double? = null,
        private var instantaneousCadence: Double? = null,
        private var averageCadence: Double? = null,
        private var totalDistance: Int? = null,
        private var resistanceLevel: Int? = null,
        private var totalEnergy: Int? = null,
        private var energyPerHour: Int? = null,
        private var energyPerMinute: Int? = null,
        private var heartRate: Int? = null,
        private var metabolicEquivalent: Double? = null,
        private var remainingTime: Int? = null,
        private var instantaneousPower: Int? = null,
        private var averagePower: Int? = null,
) {
    public fun setResistanceLevel(resistanceLevel: Int?) { this.resistanceLevel = resistanceLevel }
    public fun setInstantaneousSpeed(speed: Double?) { this.instantaneousSpeed = speed }
    public fun setElapsedTime(elapsedTime: Int?) { this.elapsedTime = elapsedTime }
    /**
     * Gson reads the private fields by reflection and uses the field names as JSON keys. A default
     * Gson leaves out null fields, so a sample with only speed and cadence set yields just those
     * two keys.
     */
    public fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
    public fun getAverageCadence(): Double? { return averageCadence }
    public fun getAveragePower(): Int? { return averagePower }
    public fun getAverageSpeed(): Double? { return averageSpeed }
    public fun getInstantaneousCadence(): Double? { return instantaneousCadence }
    public fun getTotalDistance(): Int? { return totalDistance }
    public fun getEnergyPerHour(): Int? { return energyPerHour }
    public fun getEnergyPerMinute(): Int? { return energyPerMinute }
    public fun getTotalEnergy(): Int? { return totalEnergy }
    public fun getHeartRate(): Int? { return heartRate }
    public fun getInstantaneousPower(): Int? { return instantaneousPower }
    public fun getRemainingTime(): Int? { return remainingTime }
    public fun getResistanceLevel(): Int? { return resistanceLevel }
    public fun getInstantaneousSpeed(): Double? { return instantaneousSpeed }
    public fun getElapsedTime(): Int? { return elapsedTime }

    public fun setAverageCadence(averageCadence: Double?) { this.averageCadence = averageCadence }
    public fun setAveragePower(averagePower: Int?) { this.averagePower = averagePower }
    public fun setAverageSpeed(averageSpeed: Double?) { this.averageSpeed = averageSpeed }
    public fun setInstantaneousCadence(instantaneousCadence: Double?) { this.instantaneousCadence = instantaneousCadence }
    public fun setTotalDistance(totalDistance: Int?) { this.totalDistance = totalDistance }
    public fun setEnergyPerHour(energyPerHour: Int?) { this.energyPerHour = energyPerHour }
    public fun setEnergyPerMinute(energyPerMinute: Int?) { this.energyPerMinute = energyPerMinute }
    public fun setTotalEnergy(totalEnergy: Int?) { this.totalEnergy = totalEnergy }
    public fun setHeartRate(heartRate: Int?) { this.heartRate = heartRate }
    public fun setMetabolicEquivalent(metabolicEquivalent: Double?) { this.metabolicEquivalent = metabolicEquivalent }
    public fun setInstantaneousPower(instantaneousPower: Int?) { this.instantaneousPower = instantaneousPower }
    public fun setRemainingTime(remainingTime: Int?) { this.remainingTime = remainingTime }

    public companion object {
        /**
         * Every constructor parameter has a default, so Kotlin gives the class a no-argument
         * constructor that Gson can use. Keys missing from the JSON leave those fields null.
         */
        public fun fromJson(jsonString: String): FitnessMachineIndoorBikeData {
            val gson = Gson()
            return gson.fromJson(jsonString, FitnessMachineIndoorBikeData::class.java)
        }
    }
}

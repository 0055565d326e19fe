package units.conversion

object UnitConverter {
    fun metersToMiles(meters: Double) = meters / 1609.344

    /** m/s to km/h. */
    fun toKmPerHour(speed: Double) = speed * 3.6

    /** Minutes per kilometre at a speed in km/h; 0 when standing. */
    fun toPace(kmPerHour: Double) = if (kmPerHour > 0) 60 / kmPerHour else 0.0

    /** Minutes per kilometre to minutes per mile. */
    fun toMilePace(pace: Double) = pace * 1.609344
}

package units

import units.conversion.UnitConverter

/** Metres to miles. */
fun Double.toMiles(): Double = UnitConverter.metersToMiles(this)

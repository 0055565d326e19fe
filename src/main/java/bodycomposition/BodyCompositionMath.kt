/*
 * Converts raw scale readings to meters and kilograms, and estimates body composition values from
 * height, weight, age, sex and impedance. createMeasurement computes BMI and picks one column of
 * COEFFICIENTS by sex and BMI. It then evaluates linear formulas with those sixteen numbers and
 * adds a body fat figure from estimateBodyFat, which builds on estimateFatFreeMass. calculateBmi
 * divides height by 100, so callers pass height in centimeters and weight in kilograms.
 */
package bodycomposition

import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.BiologicalSex

import bodycomposition.model.BodyComposition

import kotlin.math.pow

object BodyCompositionMath {
    /**
     * Converts a raw length value, scaled according to whether [isMetric] is `true` or `false`
     */
    fun rawToLength(raw: Int, isMetric: Boolean): Double {
        return if (isMetric) {
            // Metric raw units are thousandths, so raw 1750 gives 1.75. Imperial raw units are
            // tenths of an inch, converted at 0.0254 m per inch, so raw 689 gives about 1.75.
            raw * .001
        } else {
            raw * 0.1 * 0.0254
        }
    }

    /**
     * Converts a raw weight value into kg, using the metric resolution if [isMetric] is `true` or the
     * pound resolution if [isMetric] is `false`
     */
    fun rawToWeight(raw: Int, isMetric: Boolean): Double {
        return if (isMetric) {
            // Metric steps are 0.005 kg, so raw 14000 gives 70.0 kg. Imperial steps are 0.01 lb,
            // converted at 0.45359237 kg per lb, so raw 15432 gives about 70.0 kg.
            raw * .005
        } else {
            raw * .01 * .45359237
        }
    }

    fun estimateFatFreeMass(weight: Double, height: Double, age: Double, impedance: Double): Double {
        // Example: weight 70, height 175, age 30 and impedance 500 give 27.74 + 34.626 - 3.4 -
        // 1.626, which is about 57.34.
        return 9.058 * height / 100.0 * (height / 100.0) + (weight * 0.32 + 12.226) - impedance * 0.0068 - age * 0.0542
    }

    private fun estimateBodyFat(
        biologicalSex: BiologicalSex,
        weight: Double,
        height: Double,
        age: Double,
        impedance: Double
    ): Double {
        val sexRep = if (biologicalSex == BiologicalSex.female) {
            0.245691014
        } else {
            0.18016894
        }

        val bodyFatPercentage = -1 * (sexRep -
            estimateFatFreeMass(weight, height, age, impedance) * 0.05158)
        // Continuing that example for male: -(0.18017 - 57.34 * 0.05158) is about 2.777. That is
        // above 2.2, so 0.1 is added, giving 2.877.
        val adjustedBodyFat = bodyFatPercentage + if (bodyFatPercentage > 2.2) 0.1 else -0.1

        // Cap the estimate
        if ((biologicalSex == BiologicalSex.female) && (adjustedBodyFat > 5.1)) {
            // A female result above 5.1 or a male result above 5.2 is replaced by exactly 8.0.
            // Results for any other BiologicalSex value are returned without this check.
            return 8.0
        } else if ((biologicalSex == BiologicalSex.male) && (adjustedBodyFat > 5.2)) {
            return 8.0
        }

        return adjustedBodyFat
    }

    // Columns: male with bmi below 30, male with bmi of 30 or more, then the same two for other sexes
    val COEFFICIENTS = arrayOf(
        doubleArrayOf(9.33285, 14.52435, 10.43485, 10.43485),
        doubleArrayOf(0.0006636, 0.0008858, .000646, .000646),
        doubleArrayOf(-.02117, -.02999, -.01397, -.01397),
        doubleArrayOf(.62854, .42688, .42087, .42087),
        doubleArrayOf(-.12380, -.07002, 0.0, 0.0),
        doubleArrayOf(.401, .401, .401, .401),
        doubleArrayOf(-.071, -.071, -.071, -.071),
        doubleArrayOf(1.0, 1.0, 0.0, 0.0),
        doubleArrayOf(5.102, 5.102, 5.102, 5.102),
        doubleArrayOf(1.2, 1.2, 3.75, 3.75),
        doubleArrayOf(0.45, 0.45, 0.45, 0.45),
        doubleArrayOf(0.18, 0.182, 0.112, 0.112),
        doubleArrayOf(9.99, 9.99, 9.99, 9.99),
        doubleArrayOf(6.25, 6.25, 6.25, 6.25),
        doubleArrayOf(-4.92, -4.92, -4.92, -4.92),
        doubleArrayOf(5.0, 5.0, -161.0, -161.0)
    )

    private fun getCoefficients(bmi: Double, biologicalSex: BiologicalSex): DoubleArray {
        // The column is 0 for male or 2 otherwise, plus 1 when bmi is 30 or above. So a male with
        // bmi 29.9 uses column 0, and a female with bmi 30.0 uses column 3.
        return COEFFICIENTS.map { it[(if (biologicalSex == BiologicalSex.male) 0 else 2) + (if (bmi < 30.0) 0 else 1)] }
            .toDoubleArray()
    }

    fun calculateBmi(height: Double, weight: Double): Double {
        val heightInMeters = height / 100.0
        return weight / heightInMeters.pow(2)
    }

    fun createMeasurement(
        height: Double,
        age: Double,
        sex: BiologicalSex,
        weight: Double,
        impedance: Double,
    ): BodyComposition {
        // Unlike calculateBmi, these formulas square the height as given, without converting it to
        // meters.
        val heightSquared = height.pow(2)

        // calculate the bmi
        val bmi = calculateBmi(height, weight)

        val coefficients = getCoefficients(bmi, sex)
        val fatFreeMass = coefficients[0] + (coefficients[1] * heightSquared) +
            (coefficients[2] * impedance) + (coefficients[3] * weight) + (coefficients[4] * age)
        // coefficients[7] is 0 in the non-male columns, so the 3.825 term only counts for male. An
        // impedance of 0 makes the height-squared ratio infinite, both here and in totalBodyWater.
        val muscleMass =
            (coefficients[5] * (heightSquared / impedance)) + (coefficients[6] * age) + coefficients[7] * 3.825 + coefficients[8]
        val totalBodyWater =
            coefficients[9] + (coefficients[10] * (heightSquared / impedance)) + (coefficients[11] * weight)
        val bmr =
            (coefficients[12] * weight) + (coefficients[13] * height) + (coefficients[14] * age) + coefficients[15]
        // output
        return BodyComposition(
            weight,                                     // weight
            totalBodyWater,                             // total body water
            fatFreeMass,                             // fat free body weight
            muscleMass,                                 // muscle mass
            weight - fatFreeMass,                       // fat mass
            estimateBodyFat(sex, weight, height, age, impedance), // body fat %
            bmr                                         // bmr
        )
    }
}

/*
 * Groups one user's height, age and biological sex, with age kept as a Double.
 */
package bodycomposition.model

import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.BiologicalSex

data class UserData(
    val height: Double,
    val age: Double,
    val sex: BiologicalSex
) {
    companion object
}

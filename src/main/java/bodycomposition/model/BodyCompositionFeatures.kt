/*
 * Groups the supported feature set with the weight and height resolutions and serializes all three
 * as one JSON object through Gson.
 */
package bodycomposition.model

import com.google.gson.Gson
import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.BodyCompositionFeature
import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.HeightResolution
import com.solnotor.android.sdk.tgbtlekit.endpoints.bodycomposition.models.WeightResolution

data class BodyCompositionFeatures(
    val features: Set<BodyCompositionFeature>,
    val weightResolution: WeightResolution,
    val heightResolution: HeightResolution
) {

    /**
     * A new Gson is made on each call, and the JSON keys follow the property names.
     */
    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object
}

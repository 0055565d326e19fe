// Stand-in for Google Cast (com.google.android.gms.cast.framework), which needs Google Play services.
package com.google.android.gms.cast.framework

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""

        fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }

        fun build() = CastOptions(receiverApplicationId)
    }
}

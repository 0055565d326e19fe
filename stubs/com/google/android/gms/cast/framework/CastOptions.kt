// Stand-in for Google Cast (com.google.android.gms.cast.framework), which needs Google Play services.
package com.google.android.gms.cast.framework

class CastOptions private constructor() {
    class Builder {
        fun setReceiverApplicationId(id: String) = this

        fun build() = CastOptions()
    }
}

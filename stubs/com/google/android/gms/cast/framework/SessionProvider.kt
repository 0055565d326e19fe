// Stand-in for Google Cast (com.google.android.gms.cast.framework), which needs Google Play services.
package com.google.android.gms.cast.framework

abstract class SessionProvider

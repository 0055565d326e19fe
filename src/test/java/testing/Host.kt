package testing

import androidx.startup.InitializationProvider
import com.example.technogymapp.MainActivity
import org.robolectric.Robolectric

/**
 * Starts the app as the device would: the manifest's start-up provider (WorkManager's
 * initializer; Robolectric creates no provider by itself), then the launcher activity.
 */
fun startMainActivity(): MainActivity {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solnotor.tgapp.androidx-startup")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

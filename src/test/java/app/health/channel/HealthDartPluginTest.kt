package app.health.channel

import com.solnotor.health_dart.ApiSampleType
import com.solnotor.health_dart.BackgroundFrequency
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Dart
import testing.startMainActivity

/** The health plugin where Health Connect is not on the device, as the code answers it. */
@RunWith(RobolectricTestRunner::class)
class HealthDartPluginTest {
    private val dart = Dart(startMainActivity().flutterEngine)

    private fun call(method: String, vararg arguments: Any?) =
        dart.startSend("dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.$method", arguments.toList(), HealthHostApi.codec)() as List<*>

    @Test
    fun answersWithoutHealthConnectAsTheCodeSays() {
        assertEquals(listOf(false), call("isHealthSupported"))
        assertEquals(listOf(listOf(null, null)), call("fetchUserCharacteristics").map { (it as? com.solnotor.health_dart.ApiUserCharacteristics)?.toList() })
        assertEquals(listOf(false), call("observeSampleTypeChanges", ApiSampleType.STEPS, BackgroundFrequency.entries.first()))
        assertEquals(listOf(null), call("stopObservingSampleTypeChanges", ApiSampleType.STEPS))
        // Reading needs Health Connect: the failure comes back as an error with its type.
        assertEquals("UnsupportedOperationException", call("getAuthorizationStatusFor", listOf(ApiSampleType.STEPS))[0])
    }
}

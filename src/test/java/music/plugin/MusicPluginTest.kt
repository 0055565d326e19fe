/*
 * Checks MusicPlugin on a FlutterEngine's solnotor_music_dart channel: getPlatformVersion is
 * answered, and other methods come back as not implemented. Once the engine is destroyed, the same
 * call gets no answer.
 */
package music.plugin

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Dart

@RunWith(RobolectricTestRunner::class)
class MusicPluginTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    private val dart = Dart(engine)

    @Test
    fun answersThePlatformVersionThroughTheEngine() {
        engine.plugins.add(MusicPlugin())

        assertEquals("Android 15", dart.invoke("solnotor_music_dart", "getPlatformVersion"))
        assertSame(Dart.NOT_IMPLEMENTED, dart.invoke("solnotor_music_dart", "play"))
    }

    @Test
    fun stopsAnsweringOnceDetachedFromTheEngine() {
        engine.plugins.add(MusicPlugin())
        // Destroying the engine detaches its plugins, leaving the channel with no handler.
        engine.destroy()

        assertSame(Dart.NOT_IMPLEMENTED, dart.invoke("solnotor_music_dart", "getPlatformVersion"))
    }
}

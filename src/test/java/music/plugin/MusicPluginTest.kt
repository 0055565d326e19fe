package music.plugin

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MusicPluginTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())

    /** Plays Dart: sends an encoded call on the plugin's channel and returns the raw reply. */
    private fun call(method: String): ByteBuffer? {
        var reply: ByteBuffer? = null
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, null))
        engine.dartExecutor.dartSide.send("solnotor_music_dart", message) { reply = it }
        return reply
    }

    @Test
    fun answersThePlatformVersionThroughTheEngine() {
        engine.plugins.add(MusicPlugin())

        assertEquals("Android 15", StandardMethodCodec.INSTANCE.decodeEnvelope(call("getPlatformVersion")!!))
        // Not implemented is an empty reply.
        assertNull(call("play"))
    }

    @Test
    fun stopsAnsweringOnceDetachedFromTheEngine() {
        engine.plugins.add(MusicPlugin())
        engine.destroy()

        assertNull(call("getPlatformVersion"))
    }
}

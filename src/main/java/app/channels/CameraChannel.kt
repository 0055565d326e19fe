package app.channels

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Answers camera permission calls from Dart. Method names other than the two below get no reply.
 */
class CameraChannel(flutterEngine: FlutterEngine, private val context: Context, private val activity: Activity) :
    MethodChannel.MethodCallHandler {
    /**
     * Keeps the result of the latest "authorizeCamera" call until the activity hands on the
     * permission result. Only this class sets it, but others can read it.
     */
    var pendingResult: MethodChannel.Result? = null
        private set

    init {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.solnotor.tgapp.channel/camera"
        ).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "cameraAuthorizationStatus" -> {
                val status = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                result.success(status)
            }
            "authorizeCamera" -> {
                // Request code 3 tags this request in the permission result the activity receives.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    3
                )
                pendingResult = result
            }
        }
    }

    /** Answers the pending "authorizeCamera" call with whether the camera was granted. */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == 3) {
            pendingResult?.success(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            pendingResult = null
        }
    }
}

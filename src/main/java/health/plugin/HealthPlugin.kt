/*
 * Connects a Flutter method channel to health-data sources, answering three calls: list supported
 * provider package names, check whether authorization is still needed, and request it. Each
 * authorization call maps the provider string to an ActivitySource, keeps it in the provider
 * field, and replies through that source's callback. Activity results that reach the bound
 * activity are passed on to the stored source. Both authorization paths and the result forwarding
 * depend on the activity being attached.
 */
package health.plugin

import android.app.Activity
import android.content.Context
import com.solnotor.sdk.lifestyle.LifestyleType
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import lifestyle.ActivitySource
import lifestyle.LifestyleTypeProvider

class HealthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    var context: Context? = null
    var activity: Activity? = null
    /**
     * Shared by both authorization calls and the activity result listener; the most recent call
     * decides which source gets the results.
     */
    var provider: ActivitySource? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "health_dart_legacy").apply { setMethodCallHandler(this@HealthPlugin) }
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getSupportedHealthProviders" -> getSupportedHealthProviders(result)
            "requestAuthorization" -> requestAuthorization(call.argument<String>("healthProvider")!!, result)
            "needsUserAuthorization" -> needsUserAuthorization(call.argument<String>("healthProvider")!!, result)
            else -> result.notImplemented()
        }
    }

    fun getSupportedHealthProviders(result: MethodChannel.Result) {
        val providers = mutableListOf<String>()
        // Before the engine attaches there is no context, so the reply is an empty list.
        context?.let {
            LifestyleTypeProvider.getSupportedTypes(it).forEach { type ->
                providers.add(type.packageName)
            }
        }
        result.success(providers)
    }

    fun providerFor(provider: String): ActivitySource? {
        // Only an exact match with Google Fit's package name selects it; any other string, unknown
        // ones included, falls through to Samsung Health.
        return if (provider == LifestyleType.GoogleFit.packageName)
            LifestyleType.GoogleFit.worker
        else
            LifestyleType.SamsungHealth.worker
    }

    fun needsUserAuthorization(healthProvider: String, result: MethodChannel.Result) {
        // Set even when no activity is attached, unlike requestAuthorization, which changes the
        // provider only when an activity is present.
        provider = providerFor(healthProvider)
        // Without an activity nothing can be asked, so the call is answered with an error.
        activity?.let {
            provider?.checkAuthorization(it) { response ->
                if (response.errorCode() > 0) {
                    result.error(response.errorCode().toString(), "Error", null)
                } else {
                    // Inverted because the Dart call asks whether authorization is needed: an
                    // authorized source replies false.
                    result.success(!response.isAuthorized())
                }
            }
        } ?: result.error("", "Error", null)
    }

    fun requestAuthorization(healthProvider: String, result: MethodChannel.Result) {
        // Without an activity nothing can be asked, so the call is answered with an error.
        activity?.let {
            provider = providerFor(healthProvider)
            provider?.requestAuthorization(it) { permissionChecked ->
                if (permissionChecked) {
                    result.success(true)
                } else {
                    result.error("", "", "")
                }
            }
        } ?: result.error("", "", "")
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A second attach while an activity is held is ignored, so no second listener is added;
        // after a config-change detach the field is null and reattaching passes.
        if (activity != null) {
            return
        }
        activity = binding.activity
        // Activity results are handled only while a provider and an activity are present
        binding.addActivityResultListener { requestCode, resultCode, intent ->
            provider?.let {
                activity?.let { activity ->
                    it.onActivityResult(activity, requestCode, resultCode, intent)
                    // True marks the result as handled; false lets other listeners on the binding
                    // see it.
                    return@addActivityResultListener true
                }
            }
            false
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // While null, authorization calls reply with errors and activity results are not
        // forwarded.
        activity = null
    }

    /**
     * The recreated activity comes with a new binding, which needs its own result listener, so
     * reattaching attaches anew.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}

/*
 * Bridges calls from Flutter to Android platform services: window flags and brightness, logging,
 * locale and time zone data, stored account credentials, device checks and settings screens. The
 * engine attachment registers this object as the handler and keeps the application context, while
 * activity attachment supplies the Activity that the window and navigation calls need. Every call
 * answers through its callback; the credential and device-check calls answer from a background
 * coroutine, the rest answer before returning.
 */
package app.platformsupport

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.icu.text.MessageFormat
import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import com.example.technogymapp.TGEnvironment
import com.example.technogymapp.TGEnvironmentResolver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import safety.SafetyChecker
import java.time.ZoneId
import java.util.Calendar

class PlatformSupportPlugin: FlutterPlugin, PlatformSupportApi, ActivityAware {
    /// The Activity to use
    private lateinit var activity: Activity

    /**
     * Application context, not tied to any Activity, so the background coroutines and stored
     * settings can use it after configuration changes.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Registers this plugin as the handler for every method of the API on this messenger.
        PlatformSupportApi.setUp(binding.binaryMessenger, this)
        this.context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Config-change reattachment reuses the attach logic so the window calls target the
        // recreated Activity.
        onAttachedToActivity(binding)
    }

    /**
     * With enable true the keep-screen-on flag is cleared, so the system sleep timeout applies
     * again; false sets it. The returned boolean reads the flag back and is true when it matches
     * the request.
     */
    override fun setScreenTimer(enable: Boolean, callback: (Result<Boolean>) -> Unit) {
        if (enable) {
            this.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            callback(Result.success(this.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0))
            return
        }

        this.activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        callback(Result.success(this.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0))
    }

    override fun log(level: String, loggerName: String, message: String, callback: (Result<Unit>) -> Unit) {
        // SEVERE and SHOUT go to error, INFO to info, WARNING to warn; any other level string,
        // including lowercase variants, goes to debug.
        when (level) {
            "SEVERE", "SHOUT" -> Log.e(loggerName, message)
            "INFO" -> Log.i(loggerName, message)
            "WARNING" -> Log.w(loggerName, message)
            else -> Log.d(loggerName, message)
        }
        callback(Result.success(Unit))
    }

    override fun refreshToken(callback: (Result<Unit>) -> Unit) =
        callback(Result.success(Unit))

    override fun refreshEnvironment(environmentName: String, callback: (Result<Unit>) -> Unit) {
        // valueOf needs the exact constant name and throws IllegalArgumentException otherwise, so
        // the callback is then never invoked.
        TGEnvironmentResolver.store(context, TGEnvironment.valueOf(environmentName))
        callback(Result.success(Unit))
    }

    override fun getLocalTimezone(callback: (Result<String>) -> Unit) =
        callback(Result.success(ZoneId.systemDefault().id))

    override fun getLocale(callback: (Result<String>) -> Unit) =
        callback(Result.failure(
            PlatformException(
            code = "not-implemented",
            message = "Method getLocale not implemented"
        )
        ))

    override fun getDefaultMeasurementSystem(callback: (Result<String>) -> Unit) {
        // The measurement system comes from the ICU default locale, not the app's configured
        // language.
        val measurementSystem = LocaleData.getMeasurementSystem(ULocale.getDefault())
        val result = when (measurementSystem) {
            // SI and unknown systems give Metric; both US and UK give UsStandard.
            LocaleData.MeasurementSystem.SI -> "Metric"
            LocaleData.MeasurementSystem.US -> "UsStandard"
            LocaleData.MeasurementSystem.UK -> "UsStandard"
            else -> "Metric"
        }

        return callback(Result.success(result))
    }

    override fun getFirstDayOfWeek2(callback: (Result<Long>) -> Unit) {
        // Converts java.util.Calendar numbering, where SUNDAY is 1, to ISO numbering starting at
        // Monday; a Sunday-first locale such as en-US gives 7.
        val result = when (Calendar.getInstance().firstDayOfWeek) {
            Calendar.MONDAY -> 1L
            Calendar.TUESDAY -> 2L
            Calendar.WEDNESDAY -> 3L
            Calendar.THURSDAY -> 4L
            Calendar.FRIDAY -> 5L
            Calendar.SATURDAY -> 6L
            Calendar.SUNDAY -> 7L
            else -> 1L
        }

        return callback(Result.success(result))
    }

    override fun formatOrdinal(num: Long, languageCode: String?, callback: (Result<String>) -> Unit) {
        // A null language code falls back to the default locale; a malformed tag is still parsed
        // by forLanguageTag rather than rejected.
        val locale = if (languageCode !== null) {
            ULocale.forLanguageTag(languageCode)
        } else {
            ULocale.getDefault()
        }

        // The ordinal pattern uses the locale's ICU ordinal rules, so 3 with tag "en" formats as
        // "3rd".
        val formatter = MessageFormat("{0, ordinal}", locale)

        return callback(Result.success(formatter.format(arrayOf(num))))
    }

    override fun getMwAppUserCredentials(authenticationAccountType: String, callback: (Result<Map<String, String>>) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            var userId: String? = null
            var token: String? = null

            // Runs on Dispatchers.Default, so the callback is invoked off the main thread.
            val am = AccountManager.get(context)

            val accounts: Array<out Account> = am.getAccountsByType(authenticationAccountType)
            for (a in am.authenticatorTypes) Log.d("auth", "type: ${a.type} - packageName: ${a.packageName}")
            Log.d("auth", authenticationAccountType)

            // Each matching account overwrites both values, so with several accounts the last one
            // returned wins; with none both stay null.
            for (account in accounts) {
                userId = am.getUserData(account, "user_id")
                token = am.getUserData(account, "auth_mywellness_token")
            }

            Log.d("auth", "userId: $userId")
            Log.d("auth", "token present: ${token != null}")

            // Keys are added only for non-null values, so the map may hold zero, one or both of
            // userId and token.
            val result = mutableMapOf<String, String>()
            if (userId !== null) {
                result["userId"] = userId
            }

            if (token !== null) {
                result["token"] = token
            }

            return@launch callback(Result.success(result))
        }
    }

    override fun isSafePlatform(callback: (Result<Boolean>) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            val safetyChecker = SafetyChecker(context)
            // Short-circuit evaluation stops at the first failing check, so later checks run only
            // if the earlier ones pass.
            val isSafe = !safetyChecker.isRooted() && !safetyChecker.isTampered() && !safetyChecker.isEmulator()

            return@launch callback(Result.success(isSafe))
        }
    }

    override fun getScreenBrightness(callback: (Result<Double>) -> Unit) {
        val attributes = this.activity.window.attributes
        // A value of -1 means the window follows the system brightness; otherwise it lies between
        // 0 and 1.
        val brightness = attributes.screenBrightness

        callback(Result.success(brightness.toDouble()))
    }

    override fun setScreenBrightness(brightness: Double, callback: (Result<Boolean>) -> Unit) {
        val attributes = this.activity.window.attributes
        attributes.screenBrightness = brightness.toFloat()
        // Reassigning the attributes is what applies the change to the window.
        this.activity.window.attributes = attributes

        // Compares against the same attributes object just written, so this reflects the stored
        // value, not the display's actual brightness.
        callback(Result.success(attributes.screenBrightness == brightness.toFloat()))
    }

    override fun askIdfaAuthorization(callback: (Result<Long>) -> Unit) {
        callback(Result.failure(
            PlatformException(
                code = "not-implemented",
                message = "Method askIdfaAuthorization not implemented"
            )
        ))
    }

    override fun openEmailInbox(callback: (Result<Unit>) -> Unit) {
        // ACTION_MAIN with the email category opens an email app's main screen rather than a
        // compose view.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_APP_EMAIL)
        this.activity.startActivity(intent)

        callback(Result.success(Unit))
    }

    override fun openAppSettings(applicationId: String, callback: (Result<Boolean>) -> Unit) {
        // Any failure to launch the details screen, such as no handler for the intent, is reported
        // as false instead of a failure result.
        try {
            val uri: Uri = Uri.fromParts("package", applicationId, null)
            this.activity.startActivity(Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(uri))
            callback(Result.success(true))
        } catch (e: Exception) {
            callback(Result.success(false))
        }
    }

    override fun installNfcPass(path: String, callback: (Result<Boolean>) -> Unit) {
        callback(Result.failure(
            PlatformException(
                code = "not-implemented",
                message = "Method installNfcPass not implemented"
            )
        ))
    }
}

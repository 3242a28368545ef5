/*
 * Exposes the native game to JavaScript as an Expo module: status reports whether it can launch,
 * clientKey returns a persistent key, and open stores an optional auth code and starts the
 * launcher activity. open reruns the status check and refuses to launch when the game is
 * unavailable. clientKey and open share the "launcher" preferences file and write with commit(),
 * which saves synchronously before the function returns.
 */
package eu.ralvoto.app.korangar

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.security.SecureRandom

class KorangarGameModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun status(): Map<String, Any?> {
    val info = context.packageManager
      .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    val channel = info.metaData?.getString(CHANNEL_META)
    // The first failing check wins: a build without the channel meta-data reports "no_channel"
    // even on a device lacking arm64-v8a.
    val reason = when {
      channel == null -> "no_channel"
      !Build.SUPPORTED_ABIS.contains("arm64-v8a") -> "unsupported_device"
      !File(info.nativeLibraryDir, LIBRARY).isFile -> "missing_library"
      else -> null
    }
    return mapOf("available" to (reason == null), "reason" to reason, "channel" to channel)
  }

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("KorangarGame")

    Function("status") {
      status()
    }

    Function("clientKey") {
      val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      preferences.getString(PREF_CLIENT_KEY, null)
        ?.takeIf(KEY::matches)
        ?.let { return@Function it }
      // Each of 32 random bytes formats as two lowercase hex digits, giving 64 characters that
      // match KEY, so later calls return the stored value.
      val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
      val key = bytes.joinToString("") { "%02x".format(it) }
      preferences.edit().putString(PREF_CLIENT_KEY, key).commit()
      key
    }

    Function("open") { authCode: String? ->
      val status = status()
      if (status["available"] != true) {
        throw IllegalStateException("The RalvoTo beta client is not available in this build")
      }
      // A null or malformed code is not stored, leaving any earlier session token in place, and
      // the launch still goes ahead.
      authCode?.takeIf(KEY::matches)?.let {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
          .edit()
          .putString(PREF_SESSION, it)
          .commit()
      }
      val activity = appContext.currentActivity
        ?: throw Exceptions.MissingActivity()
      activity.startActivity(Intent().setClassName(context, LAUNCHER))
    }
  }

  companion object {
    const val CHANNEL_META = "eu.ralvoto.korangar.CHANNEL"
    const val LIBRARY = "libkorangar_android.so"
    const val LAUNCHER = "eu.ralvoto.korangar.LauncherActivity"
    const val PREFERENCES = "launcher"
    const val PREF_CLIENT_KEY = "client_key"
    const val PREF_SESSION = "session_token"
    val KEY = Regex("[0-9a-f]{64}")
  }
}

/*
 * Starts React Native and forwards lifecycle events to Expo modules, except in a process whose
 * name ends in ":game", where both callbacks return right after the superclass call. The React
 * host is built lazily from the autolinked package list, on first read of reactHost. The release
 * level is set before React Native loads, and the lifecycle dispatch runs last.
 */
package eu.ralvoto.app

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(context = applicationContext, packageList =
            PackageList(this).packages)
  }

  override fun onCreate() {
    super.onCreate()
    // The game runs in its own process, which does not need React Native.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Application.getProcessName().endsWith(":game")) {
      return
    }

    DefaultNewArchitectureEntryPoint.releaseLevel =
            try {
              // "stable".uppercase() yields "STABLE"; the catch falls back to that same level if
              // valueOf rejects the name.
              ReleaseLevel.valueOf("stable".uppercase())
            } catch (e: IllegalArgumentException) {
              ReleaseLevel.STABLE
            }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Below API 28 this check is skipped, so events are dispatched in every process.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Application.getProcessName().endsWith(":game")) {
      return
    }

    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}

// Stand-in for React Native's ReactNativeApplicationEntryPoint (host framework): records the
// application that loaded React Native, as the native libraries are not loaded here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loadedBy: Context? = null

  fun loadReactNative(context: Context) {
    loadedBy = context
  }
}

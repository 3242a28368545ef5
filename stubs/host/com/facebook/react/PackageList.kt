// Stand-in for React Native's generated PackageList (host framework): autolinking lists no native
// package in this build.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: List<Any>
    get() = emptyList()
}

// Stand-in for React Native's ReactHost (host framework): the packages that the app runs with.
package com.facebook.react

import android.content.Context

class ReactHost(val context: Context, val packages: List<Any>)

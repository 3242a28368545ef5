// Stand-in for React Native's ReactHost (host framework): no JavaScript runs here, so the host
// only stands for the context and packages that the app builds it with.
package com.facebook.react

import android.content.Context

class ReactHost(context: Context, packages: List<Any>)

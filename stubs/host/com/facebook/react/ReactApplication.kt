// Stand-in for React Native's ReactApplication (host framework).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}

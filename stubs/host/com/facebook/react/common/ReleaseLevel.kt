// Stand-in for React Native's ReleaseLevel (host framework).
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}

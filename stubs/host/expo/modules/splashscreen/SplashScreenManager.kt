// Stand-in for Expo's SplashScreenManager (host framework): the activity keeps its window as the
// splash screen.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}

// Stand-in for Expo's ApplicationLifecycleDispatcher (host framework): no Expo package registers a
// lifecycle listener in this build, so there is no one to notify.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

// Stand-in for Expo's ExpoReactHostFactory (host framework).
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Any>): ReactHost = ReactHost(context, packageList)
}

// Stand-in for Expo's module exceptions (host framework).
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")

  class MissingActivity : IllegalStateException("The current activity is no longer available")
}

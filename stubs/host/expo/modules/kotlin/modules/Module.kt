// Stand-in for Expo's module API (host framework): a module names itself and its functions, and the
// host calls a function by name with the arguments that JavaScript passed.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context? = null, var currentActivity: Activity? = null)

abstract class Module {
  var appContext = AppContext()

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, (List<Any?>) -> Any?>) {
  fun call(function: String, vararg arguments: Any?): Any? =
    functions.getValue(function)(arguments.toList())
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0> Function(name: String, body: (P0) -> R) {
    functions[name] = { arguments -> body(arguments[0] as P0) }
  }

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

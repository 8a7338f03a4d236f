// Stand-in for the Expo modules API (the real runtime can't run on this JVM): a module gives its
// name, constants and async functions through ModuleDefinition { ... }; JsSide reaches them.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext {
  var reactContext: Context? = null
}

abstract class Module {
  var appContext = AppContext()
  abstract fun definition(): ModuleDefinitionData
}

class ExpoFunction(val types: List<Class<*>>, val call: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String?,
  val constants: Map<String, () -> Any?>,
  val functions: Map<String, ExpoFunction>,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val constants = LinkedHashMap<String, () -> Any?>()
  private val functions = LinkedHashMap<String, ExpoFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  /** The parameter types are kept so JS values can be converted to them. */
  @PublishedApi internal fun function(name: String, vararg types: Class<*>, call: (List<Any?>) -> Any?) {
    functions[name] = ExpoFunction(types.toList(), call)
  }

  /**
   * AsyncFunction stores a plain call that runs at once; Expo's runs the body off the JS thread
   * and resolves a promise with its result.
   */
  fun <R> AsyncFunction(name: String, body: () -> R) = function(name) { body() }

  inline fun <reified A, R> AsyncFunction(name: String, noinline body: (A) -> R) =
    function(name, A::class.java) { body(it[0] as A) }

  inline fun <reified A, reified B, R> AsyncFunction(name: String, noinline body: (A, B) -> R) =
    function(name, A::class.java, B::class.java) { body(it[0] as A, it[1] as B) }

  inline fun <reified A, reified B, reified C, R> AsyncFunction(name: String, noinline body: (A, B, C) -> R) =
    function(name, A::class.java, B::class.java, C::class.java) { body(it[0] as A, it[1] as B, it[2] as C) }

  fun build() = ModuleDefinitionData(name, constants, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

// Stand-in for the JS side of a React instance (the app's JavaScript is not in this repository):
// tests and the start example play JS's part through it, per React context.
package com.facebook.react.bridge

import android.view.View
import android.view.ViewGroup
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

class JsPromise : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set
  var cause: Throwable? = null
    private set

  @Synchronized override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  @Synchronized override fun reject(code: String, message: String?, throwable: Throwable?) {
    if (settled) return
    this.code = code
    this.message = message
    cause = throwable
    settled = true
  }

  override fun toString() = if (code != null) "rejected($code, $message)" else if (settled) "resolved($value)" else "pending"
}

data class JsEvent(val name: String, val payload: Any?)

data class JsViewEvent(val tag: Int, val name: String, val payload: ReadableMap?)

class JsSide internal constructor(private val context: ReactContext) {
  internal val modules = LinkedHashMap<String, NativeModule>()
  internal val managers = LinkedHashMap<String, ViewManager<*, *>>()
  internal val expoModules = LinkedHashMap<String, ModuleDefinitionData>()
  internal val eventList = CopyOnWriteArrayList<JsEvent>()
  internal val viewEventList = CopyOnWriteArrayList<JsViewEvent>()
  private val views = HashMap<Int, Pair<View, ViewManager<View, *>>>()
  private var nextTag = 1

  /** Device events the modules emitted, in order. */
  val events: List<JsEvent> get() = eventList
  /** Events dispatched for views, with the view's tag. */
  val viewEvents: List<JsViewEvent> get() = viewEventList
  /** Whether JS takes the back press (else the activity's default runs). */
  var handlesBackPress = false

  fun call(module: String, method: String, vararg args: Any?): JsPromise {
    val target = modules[module] ?: error("no native module $module")
    val fn = reactMethods(target).singleOrNull { it.name == method } ?: error("no @ReactMethod $module.$method")
    val types = fn.parameterTypes
    val promise = JsPromise()
    val takesPromise = types.lastOrNull() == Promise::class.java
    val count = types.size - if (takesPromise) 1 else 0
    require(args.size == count) { "$module.$method takes $count arguments, got ${args.size}" }
    val values = args.mapIndexed { i, a -> convert(a, types[i]) } + if (takesPromise) listOf(promise) else emptyList()
    invoke(fn, target, *values.toTypedArray())
    return promise
  }

  fun constants(module: String): Map<String, Any?> =
    (modules[module] ?: error("no native module $module")).let { (it as? ReactContextBaseJavaModule)?.getConstants() } ?: emptyMap()

  fun createView(manager: String, props: Map<String, Any?>): Int {
    val vm = viewManager(manager)
    val app = context as ReactApplicationContext
    val view = vm.createViewInstance(ThemedReactContext(app, context.currentActivity ?: app))
    val tag = nextTag++
    view.id = tag
    views[tag] = view to vm
    val setters = setters(vm)
    // Every prop that JS leaves unset is passed as null, so each setter runs once with its
    // default. React Native calls setters only for the props an update carries.
    update(vm, view, setters, props + (setters.keys - props.keys).associateWith { null })
    if (context.currentActivity != null) context.rootView?.addView(view)
    return tag
  }

  fun updateView(tag: Int, props: Map<String, Any?>) {
    val (view, vm) = views[tag] ?: error("no view $tag")
    update(vm, view, setters(vm), props)
  }

  fun dropView(tag: Int) {
    val (view, vm) = views.remove(tag) ?: error("no view $tag")
    vm.onDropViewInstance(view)
    (view.parent as? ViewGroup)?.removeView(view)
  }

  fun view(tag: Int): View = views[tag]?.first ?: error("no view $tag")

  fun viewConstants(manager: String): Map<String, Any?> = viewManager(manager).getExportedViewConstants() ?: emptyMap()

  fun directEventTypes(manager: String): Map<String, Any?> =
    viewManager(manager).getExportedCustomDirectEventTypeConstants() ?: emptyMap()

  fun expoConstants(module: String): Map<String, Any?> = expo(module).constants.mapValues { it.value() }

  fun callExpo(module: String, function: String, vararg args: Any?): Any? {
    val fn = expo(module).functions[function] ?: error("no function $module.$function")
    require(args.size == fn.types.size) { "$module.$function takes ${fn.types.size} arguments, got ${args.size}" }
    return fn.call(args.mapIndexed { i, a -> convert(a, fn.types[i]) })
  }

  fun describe(): String = buildString {
    for ((name, m) in modules) {
      appendLine("native module $name: methods ${reactMethods(m).map { it.name }.sorted()}, constants ${constants(name)}")
    }
    for ((name, vm) in managers) {
      val events = vm.getExportedCustomDirectEventTypeConstants()?.keys.orEmpty()
      appendLine("view manager $name: props ${setters(vm).keys.sorted()}, events ${events.sorted()}, constants ${viewConstants(name)}")
    }
    for ((name, d) in expoModules) appendLine("expo module $name: constants ${expoConstants(name)}, functions ${d.functions.keys}")
  }

  @Suppress("UNCHECKED_CAST")
  private fun viewManager(name: String) = (managers[name] ?: error("no view manager $name")) as ViewManager<View, *>

  private fun expo(name: String) = expoModules[name] ?: error("no Expo module $name")

  private fun reactMethods(m: Any) = m.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }

  private fun setters(vm: ViewManager<*, *>): Map<String, Method> =
    vm.javaClass.methods.mapNotNull { m -> m.getAnnotation(ReactProp::class.java)?.let { it.name to m } }.toMap()

  private fun update(vm: ViewManager<View, *>, view: View, setters: Map<String, Method>, props: Map<String, Any?>) {
    for ((name, value) in props) {
      val setter = setters[name] ?: continue
      val type = setter.parameterTypes[1]
      invoke(setter, vm, view, if (value == null) default(setter.getAnnotation(ReactProp::class.java), type) else convert(value, type))
    }
    vm.onAfterUpdateTransaction(view)
  }

  private fun default(prop: ReactProp, type: Class<*>): Any? = when (type.kotlin.javaObjectType) {
    Boolean::class.javaObjectType -> prop.defaultBoolean
    Double::class.javaObjectType -> prop.defaultDouble
    Int::class.javaObjectType -> prop.defaultInt
    Float::class.javaObjectType -> prop.defaultFloat
    else -> null
  }

  private fun invoke(fn: Method, target: Any, vararg args: Any?): Any? = try {
    fn.invoke(target, *args)
  } catch (e: InvocationTargetException) {
    throw e.targetException
  }

  companion object {
    /** A JS value as native code gets it: Map -> ReadableMap, List -> ReadableArray, numbers as Double. */
    @JvmStatic fun toJs(value: Any?): Any? = when (value) {
      is Map<*, *> -> JsMap().also { m -> value.forEach { (k, v) -> m.map[k as String] = toJs(v) } }
      is List<*> -> JsArray().also { a -> value.forEach { a.list.add(toJs(it)) } }
      is Number -> value.toDouble()
      else -> value
    }

    /** A JS value converted to a native parameter's type. */
    @JvmStatic fun convert(value: Any?, type: Class<*>): Any? {
      val v = toJs(value) ?: return null.also { require(!type.isPrimitive) { "null for a $type parameter" } }
      return when (type.kotlin.javaObjectType) {
        Int::class.javaObjectType -> (v as Double).toInt()
        Long::class.javaObjectType -> (v as Double).toLong()
        Float::class.javaObjectType -> (v as Double).toFloat()
        else -> v
      }
    }
  }
}

// Stand-in for React Native's bridge types (the real runtime can't run on this JVM): contexts,
// native module bases, listeners, promises and the JS value maps and arrays.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArraySet

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface NativeModule {
  fun getName(): String
  fun invalidate() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
  override fun onNewIntent(intent: Intent) {}
}

/** One React instance's state, shared by its application context and its themed contexts. */
internal class Shared(owner: ReactContext) {
  val js = JsSide(owner)
  var activity: Activity? = null
  var rootView: ViewGroup? = null
  var state = LifecycleState.BEFORE_CREATE
  @Volatile var active = true
  val lifecycle = CopyOnWriteArraySet<LifecycleEventListener>()
  val results = CopyOnWriteArraySet<ActivityEventListener>()
  val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      if (active) js.eventList.add(JsEvent(eventName, data))
    }
  }
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  internal open val shared: Shared by lazy { Shared(this) }
  val jsSide: JsSide get() = shared.js
  val currentActivity: Activity? get() = shared.activity
  val lifecycleState: LifecycleState get() = shared.state
  /** The current activity's root view (what React renders into), while there is one. */
  val rootView: ViewGroup? get() = shared.rootView

  fun hasActiveReactInstance(): Boolean = shared.active

  /**
   * Any type but the device event emitter fails the cast with ClassCastException, where React
   * Native hands back a proxy for any JavaScript module interface.
   */
  fun <T> getJSModule(type: Class<T>): T = type.cast(shared.emitter)

  fun runOnUiQueueThread(runnable: Runnable): Boolean = Handler(Looper.getMainLooper()).post(runnable)

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    shared.lifecycle.add(listener)
    // Calls onHostResume at once on the caller's thread, where React Native posts it to the UI
    // queue and calls it only if the listener is still registered.
    if (shared.state == LifecycleState.RESUMED) listener.onHostResume()
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    shared.lifecycle.remove(listener)
  }

  fun addActivityEventListener(listener: ActivityEventListener) {
    shared.results.add(listener)
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    shared.results.remove(listener)
  }

  fun onHostCreate(activity: Activity, root: ViewGroup) {
    shared.activity = activity
    shared.rootView = root
    shared.state = LifecycleState.BEFORE_RESUME
  }

  fun onHostResume(activity: Activity) {
    shared.activity = activity
    shared.state = LifecycleState.RESUMED
    shared.lifecycle.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    shared.state = LifecycleState.BEFORE_RESUME
    shared.lifecycle.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    shared.state = LifecycleState.BEFORE_CREATE
    shared.activity = null
    shared.rootView = null
    shared.lifecycle.forEach { it.onHostDestroy() }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    shared.results.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun onNewIntent(intent: Intent) {
    shared.results.forEach { it.onNewIntent(intent) }
  }
}

open class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext ?: context)

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null
  fun getReactApplicationContext(): ReactApplicationContext = context
  override fun invalidate() {}
}

object UiThreadUtil {
  @JvmStatic fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JsMap()
  @JvmStatic fun createArray(): WritableArray = JsArray()
}

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getType(name: String): ReadableType
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
  fun getArray(name: String): ReadableArray?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putNull(key: String)
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int
  fun isNull(index: Int): Boolean
  fun getType(index: Int): ReadableType
  fun getBoolean(index: Int): Boolean
  fun getDouble(index: Int): Double
  fun getInt(index: Int): Int
  fun getString(index: Int): String?
  fun getMap(index: Int): ReadableMap?
  fun getArray(index: Int): ReadableArray?
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushNull()
  fun pushBoolean(value: Boolean)
  fun pushDouble(value: Double)
  fun pushInt(value: Int)
  fun pushString(value: String?)
  fun pushMap(value: ReadableMap?)
  fun pushArray(value: ReadableArray?)
}

private fun typeOf(v: Any?) = when (v) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap -> ReadableType.Map
  is ReadableArray -> ReadableType.Array
  else -> error("not a JS value: $v")
}

private fun plain(v: Any?): Any? = when (v) {
  is ReadableMap -> v.toHashMap()
  is ReadableArray -> v.toArrayList()
  else -> v
}

/** The one map: JS numbers are kept as Double, as JS sees them. */
class JsMap internal constructor(internal val map: LinkedHashMap<String, Any?> = LinkedHashMap()) : WritableMap {
  override fun hasKey(name: String) = map.containsKey(name)
  override fun isNull(name: String) = map[name] == null
  override fun getType(name: String) = typeOf(map[name])
  override fun getBoolean(name: String) = map[name] as Boolean
  override fun getDouble(name: String) = (map[name] as Number).toDouble()
  override fun getInt(name: String) = (map[name] as Number).toInt()
  override fun getString(name: String) = map[name] as String?
  override fun getMap(name: String) = map[name] as ReadableMap?
  override fun getArray(name: String) = map[name] as ReadableArray?
  override fun toHashMap() = HashMap(map.mapValues { plain(it.value) })
  override fun putNull(key: String) { map[key] = null }
  override fun putBoolean(key: String, value: Boolean) { map[key] = value }
  override fun putDouble(key: String, value: Double) { map[key] = value }
  override fun putInt(key: String, value: Int) { map[key] = value.toDouble() }
  override fun putString(key: String, value: String?) { map[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { map[key] = value }
  override fun putArray(key: String, value: ReadableArray?) { map[key] = value }
  override fun equals(other: Any?) = other is JsMap && other.map == map
  override fun hashCode() = map.hashCode()
  override fun toString() = map.toString()
}

/** The one array, numbers as Double like the map. */
class JsArray internal constructor(internal val list: ArrayList<Any?> = ArrayList()) : WritableArray {
  override fun size() = list.size
  override fun isNull(index: Int) = list[index] == null
  override fun getType(index: Int) = typeOf(list[index])
  override fun getBoolean(index: Int) = list[index] as Boolean
  override fun getDouble(index: Int) = (list[index] as Number).toDouble()
  override fun getInt(index: Int) = (list[index] as Number).toInt()
  override fun getString(index: Int) = list[index] as String?
  override fun getMap(index: Int) = list[index] as ReadableMap?
  override fun getArray(index: Int) = list[index] as ReadableArray?
  override fun toArrayList() = ArrayList(list.map { plain(it) })
  override fun pushNull() { list.add(null) }
  override fun pushBoolean(value: Boolean) { list.add(value) }
  override fun pushDouble(value: Double) { list.add(value) }
  override fun pushInt(value: Int) { list.add(value.toDouble()) }
  override fun pushString(value: String?) { list.add(value) }
  override fun pushMap(value: ReadableMap?) { list.add(value) }
  override fun pushArray(value: ReadableArray?) { list.add(value) }
  override fun equals(other: Any?) = other is JsArray && other.list == list
  override fun hashCode() = list.hashCode()
  override fun toString() = list.toString()
}

/*
 * Reports the installed version code to JavaScript and exposes a constant marking the build as
 * Play-distributed. The install method always rejects, so no APK is installed through this module.
 */
package de.soldevel.couchpotatoplayer

import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CPApkInstallerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CPApkInstaller"

    override fun getConstants(): Map<String, Any> =
        mapOf("isPlayDistribution" to true)

    @ReactMethod
    fun getCurrentVersionCode(promise: Promise) {
        try {
            val packageInfo = reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
            @Suppress("DEPRECATION")
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            // Converted to Double, a number type the React Native bridge can carry.
            promise.resolve(versionCode.toDouble())
        } catch (error: Exception) {
            promise.reject("CP_APK_VERSION_CODE_UNAVAILABLE", "Could not read Android versionCode.", error)
        }
    }

    @ReactMethod
    fun installApk(contentUri: String, promise: Promise) {
        // contentUri is ignored, and every call rejects with this code.
        promise.reject("CP_APK_INSTALLER_DISABLED", "Google Play manages application updates.")
    }
}

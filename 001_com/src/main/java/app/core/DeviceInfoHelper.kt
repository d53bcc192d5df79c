/*
 * Builds a semicolon-separated device description with the OS name and version, the manufacturer
 * and the model. Harmony detection reflects into a vendor class and returns false on any
 * Throwable. The Harmony version is read reflectively from system properties and falls back to an
 * empty string.
 */
package app.core

import android.os.Build
import android.text.TextUtils
import java.lang.reflect.Method

object DeviceInfoHelper {
    fun getDeviceInfo(): String {
        val sb = StringBuilder()
        // The OS part has its own semicolon, so the result has four fields, shaped like
        // HarmonyOS;<version>;<manufacturer>;<model>.
        sb.append(if (isHarmony()) "HarmonyOS;" + getHarmonyVersion() else "Android;" + Build.VERSION.RELEASE)
            .append(';')
            .append(Build.MANUFACTURER)
            .append(';')
            .append(Build.MODEL)
        return sb.toString()
    }

    fun isHarmony(): Boolean {
        return try {
            val clz = Class.forName("com.huawei.system.BuildEx")
            val method: Method = clz.getMethod("getOsBrand")
            "Harmony".equals(method.invoke(clz).toString(), ignoreCase = true)
        } catch (e: Throwable) {
            false
        }
    }

    private fun getHarmonyVersion(): String {
        try {
            val spClazz = Class.forName("android.os.SystemProperties")
            val getMethod = spClazz.getDeclaredMethod("get", String::class.java)
            val version = getMethod.invoke(spClazz, "hw_sc.build.platform.version") as String
            return if (TextUtils.isEmpty(version)) {
                ""
            } else {
                version
            }
        } catch (e: Throwable) {
        }
        return ""
    }
}

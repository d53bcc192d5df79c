/*
 * Holds two signing helpers: an MD5 digest rendered as lowercase hex, and the current UTC time
 * formatted as a compact timestamp.
 */
package app.core

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

object SignUtil {
    @Throws(NoSuchAlgorithmException::class)
    fun md5Hex(bs: ByteArray?): String? {
        val md5: MessageDigest = MessageDigest.getInstance("MD5")
        md5.update(bs)
        val digest: ByteArray? = md5.digest()
        var hex: String?
        digest?.let {
            val hs = StringBuilder(it.size * 2)
            var stmp = ""
            digest.forEachIndexed { index, b ->
                stmp = (b.toInt() and 255).toString(16)
                if (stmp.length == 1) {
                    hs.append("0").append(stmp)
                } else {
                    hs.append(stmp)
                }
            }
            hex = hs.toString()
            return hex
        }
        return null
    }

    /**
     * 获取UTC格式时间
     *
     * @return UTC String
     */
    fun utcTimestamp(): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val currentTime = cal.time
        println("currentTime  == $currentTime")
        //选择时区
        var formatter = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val utcDate = formatter.format(currentTime)
        return utcDate
    }

}

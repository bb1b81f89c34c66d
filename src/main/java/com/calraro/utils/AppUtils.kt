/*
 * Offers two stateless helpers: one renders the running package's first signing certificate as
 * uppercase, colon-separated SHA-1 hex, the other formats epoch milliseconds for display.
 */
package com.calraro.utils

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtils {
    
    /**
     * 获取当前应用签名的 SHA1 值
     */
    fun getAppSignature(context: Context): String {
        return try {
            // GET_SIGNATURES is deprecated for API 28+ but we just need it for reading the SHA1
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val signatures = info.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                // Only the first certificate is hashed; a null or empty array yields "Unknown"
                // instead.
                val cert = signatures[0].toByteArray()
                val md = MessageDigest.getInstance("SHA1")
                val publicKey = md.digest(cert)
                val hexString = StringBuilder()
                for (i in publicKey.indices) {
                    // Masking with 0xFF maps a signed byte to 0..255, so -1 gives "FF" rather than
                    // "FFFFFFFF".
                    val appendString = Integer.toHexString(0xFF and publicKey[i].toInt())
                        .uppercase(Locale.US)
                    // Pads single digits so 0x0A prints as "0A" and every byte takes exactly two
                    // characters.
                    if (appendString.length == 1) hexString.append("0")
                    hexString.append(appendString)
                    if (i < publicKey.size - 1) hexString.append(":")
                }
                hexString.toString()
            } else {
                "Unknown"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "获取失败"
        }
    }

    fun formatDate(timestamp: Long): String {
        // Built on each call, using the default locale and time zone, to minute precision.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}

/*
 * Keeps the three map-service keys sent by the server in a private SharedPreferences file.
 * saveServerKeys writes all three together, and only when at least one differs from what is
 * stored. applyAmapKeyAtRuntime later hands the stored Android key to the map SDK, so it has an
 * effect only after some save has stored a non-blank key.
 */
package com.calraro.utils

import android.content.Context
import com.amap.api.maps.MapsInitializer

/**
 * 服务端下发的高德 Key：Android SDK Key、Web 服务 Key 与其签名密钥，存在本地供地图与 Web API 使用。
 */
object ApiKeyManager {
    private const val PREFS_NAME = "api_keys"
    private const val KEY_ANDROID = "android_key"
    private const val KEY_WEB = "web_key"
    private const val KEY_WEB_SIGN = "web_sign_secret"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null until saveServerKeys has stored a web key; the sign secret below behaves the
     * same way.
     */
    fun getWebApiKey(context: Context): String? = prefs(context).getString(KEY_WEB, null)

    fun getWebSignSecret(context: Context): String? = prefs(context).getString(KEY_WEB_SIGN, null)

    /** 保存服务端下发的三个 Key；任一 Key 变化时返回 true。 */
    fun saveServerKeys(context: Context, androidKey: String, webKey: String, webSignSecret: String): Boolean {
        val p = prefs(context)
        val changed = p.getString(KEY_ANDROID, "") != androidKey ||
            p.getString(KEY_WEB, "") != webKey ||
            p.getString(KEY_WEB_SIGN, "") != webSignSecret
        if (changed) {
            // apply() writes to disk in the background, so the returned flag reflects the
            // comparison, not a finished disk write.
            p.edit().putString(KEY_ANDROID, androidKey).putString(KEY_WEB, webKey)
                .putString(KEY_WEB_SIGN, webSignSecret).apply()
        }
        return changed
    }

    /** 把已保存的 Android Key 交给地图 SDK；没有 Key 时不动 SDK 的配置。 */
    fun applyAmapKeyAtRuntime(context: Context) {
        val key = prefs(context).getString(KEY_ANDROID, null)?.takeIf { it.isNotBlank() } ?: return
        MapsInitializer.setApiKey(key)
    }
}

/*
 * Logs in against the given server URL and returns the stored username with the normalized URL. On
 * success it saves the session in prefs and clears any session-expiry flags. It then starts
 * background retries for queued footprints, track points and deletes, and refreshes keys.
 */
package com.calraro.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 登录服务器：
 * POST /api/login，请求体 { username, password }
 * 返回 { token, username }。成功后保存服务器地址、token 与用户名。
 */
suspend fun ServerSync.authenticate(
    serverUrl: String,
    username: String,
    password: String
): ServerSync.AuthInfo = withContext(Dispatchers.IO) {
    val url = serverUrl.trim().trimEnd('/')
    require(url.startsWith("http://") || url.startsWith("https://")) { "服务器地址需以 http:// 或 https:// 开头" }
    require(username.isNotBlank()) { "请输入账号" }
    require(password.isNotBlank()) { "请输入密码" }

    val body = gson.toJson(mapOf("username" to username, "password" to password))
    val respJson = execute("POST", "$url/api/login", body, null)
    val resp = gson.fromJson(respJson, Map::class.java)
    val token = resp?.get("token") as? String
    // The HTTP call succeeded, so a missing or blank token is reported with code 200 rather than
    // an HTTP error code.
    if (token.isNullOrBlank()) {
        throw ServerSync.ApiException(200, "服务器响应异常：缺少 token")
    }

    // 登录成功，保存服务器配置
    prefs.serverUrl = url
    prefs.serverToken = token
    val userFromResp = resp?.get("username") as? String
    // The username from the response wins, and the typed name is used only when the response has
    // none.
    prefs.serverUsername = userFromResp ?: username
    prefs.sessionExpiredAt = 0L
    prefs.sessionExpiredNotified = false
    // 登录后补传积压的足迹与轨迹点
    flushPendingFootprintsAsync()
    flushPendingTrackPointsAsync()
    // 重试之前积压的待删除项
    flushPendingDeletesAsync()
    refreshKeysAsync()

    ServerSync.AuthInfo(prefs.serverUsername, url)
}

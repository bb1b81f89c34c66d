/*
 * Reloads the current session's path points by delegating to reloadPathFromDatabase.
 */
package com.calraro.service

/**
 * 从数据库重载当前会话的路径点。
 */
internal suspend fun LocationTrackingService.refreshPathFromDatabase() {
    reloadPathFromDatabase()
}

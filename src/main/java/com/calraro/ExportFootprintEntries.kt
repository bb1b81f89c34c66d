/*
 * Returns every stored footprint entry to Flutter as a JSON array. The query runs on IO,
 * serialization on Default, and the reply on Main.
 */
package com.calraro

import android.util.Log

import com.calraro.data.model.withLatLngFallback
import com.calraro.data.repository.FootprintRepository

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportFootprintEntries(
    repository: FootprintRepository,
    activity: MainActivity,
    result: MethodChannel.Result
) {
    try {
        val entries = withContext(Dispatchers.IO) {
            repository.getAllEntries()
        }
        val json = withContext(Dispatchers.Default) {
            activity.gson.toJson(entries.map { it.withLatLngFallback() })
        }
        withContext(Dispatchers.Main) {
            result.success(json)
        }
    } catch (e: Exception) {
        Log.e("Footprint", "getAllEntries failed", e)
        withContext(Dispatchers.Main) {
            result.error("QUERY_FAILED", e.message ?: "读取足迹失败", null)
        }
    }
}

/*
 * Handles a Flutter save request. It parses the JSON argument into a FootprintEntry and, when the
 * id already exists, merges it with the stored entry. It then saves the entry, replies true on the
 * main dispatcher and queues the entry for server sync. Failures before the reply become
 * SAVE_FAILED.
 */
package com.calraro

import com.calraro.data.model.FootprintEntry
import com.calraro.data.model.withLatLngFallback
import com.calraro.data.remote.ServerSync
import com.calraro.data.repository.FootprintRepository

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MethodChannel 后台任务：保存足迹条目
 */
class SaveFootprintEntry(
    private val call: MethodCall,
    private val activity: MainActivity,
    private val repository: FootprintRepository,
    private val result: MethodChannel.Result,
) {
    suspend fun execute() {
        try {
            val json = call.arguments as String
            var entry = activity.gson.fromJson(json, FootprintEntry::class.java)

            // 已有记录时，未提供的字段沿用旧值
            val existing = if (entry.id > 0) repository.getEntryById(entry.id) else null
            if (existing != null) {
                // Nullable fields fall back to the stored value when null, but the two doubles
                // fall back when they are exactly 0.0. So sending distanceKm 0.0 over a stored 3.2
                // keeps 3.2.
                entry = entry.copy(
                    happenedAt = entry.happenedAt ?: existing.happenedAt,
                    distanceKm = if (entry.distanceKm != 0.0) entry.distanceKm else existing.distanceKm,
                    altitude = entry.altitude ?: existing.altitude,
                    adcode = entry.adcode ?: existing.adcode,
                    carbonSavedKg = if (entry.carbonSavedKg != 0.0) entry.carbonSavedKg else existing.carbonSavedKg,
                    weather = entry.weather ?: existing.weather,
                    temperature = entry.temperature ?: existing.temperature,
                    address = entry.address ?: existing.address,
                )
            }
            entry = entry.withLatLngFallback()

            val id = repository.saveEntry(entry)
            // A non-positive id from saveEntry leaves the parsed id, so the synced entry keeps the
            // id that came in.
            if (id > 0) {
                entry = entry.copy(id = id)
            }

            withContext(Dispatchers.Main) {
                result.success(true)
            }
            ServerSync.requestFootprintSync(listOf(entry))
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                result.error("SAVE_FAILED", e.message, null)
            }
        }
    }
}

/*
 * Provides one Gson for backups and server payloads in which LocalDate is written and read as its
 * ISO toString form; nullSafe wraps the adapter, so a null date writes JSON null and reads back as
 * null.
 */
package com.calraro.data.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.time.LocalDate

/**
 * 备份与服务端载荷共用的 Gson：LocalDate 读写为 ISO "yyyy-MM-dd" 字符串，null 照常处理。
 */
object BackupJson {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(LocalDate::class.java, LocalDateAdapter().nullSafe())
        .create()
}

private class LocalDateAdapter : TypeAdapter<LocalDate>() {
    override fun write(out: JsonWriter, value: LocalDate) {
        out.value(value.toString())
    }

    override fun read(reader: JsonReader): LocalDate = LocalDate.parse(reader.nextString())
}

/*
 * Stores LocalDate as a day count since 1970-01-01, and a tag list as one string joined by '|',
 * escaping backslashes and pipes so tags containing them survive the round trip.
 */
package com.calraro.data.local

import androidx.room.TypeConverter
import java.time.LocalDate

class Converters {
    @TypeConverter
    fun fromEpochDays(value: Long?): LocalDate? = value?.let { LocalDate.ofEpochDay(it) }

    @TypeConverter
    fun toEpochDays(date: LocalDate?): Long? = date?.toEpochDay()

    @TypeConverter
    fun fromStringList(value: String?): List<String> {
        // Null or blank text yields an empty list; pieces are trimmed and empty ones dropped, so
        // "|" also reads back as no tags.
        val v = value?.takeIf { it.isNotBlank() } ?: return emptyList()
        return splitUnescapedPipe(v)
            .map { unescapeTag(it.trim()) }
            .filter { it.isNotEmpty() }
    }

    @TypeConverter
    fun listToString(list: List<String>?): String {
        if (list == null) return ""
        // A null list is stored as an empty string, not NULL.
        return list.joinToString(separator = "|") { escapeTag(it.trim()) }
    }
}

private fun escapeTag(s: String): String = s.replace("\\", "\\\\").replace("|", "\\|")

private fun unescapeTag(s: String): String = s.replace("\\|", "|").replace("\\\\", "\\")

// Splits on '|' characters that are not preceded by a backslash escape.
private fun splitUnescapedPipe(s: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    var i = 0
    while (i < s.length) {
        val ch = s[i]
        // A backslash is copied together with the next character, so an escaped pipe in "a\|b"
        // never splits.
        if (ch == '\\' && i + 1 < s.length) {
            cur.append(ch).append(s[i + 1])
            i += 2
            continue
        }
        if (ch == '|') {
            out.add(cur.toString())
            cur.setLength(0)
        } else {
            cur.append(ch)
        }
        i++
    }
    out.add(cur.toString())
    return out
}

/*
 * Feeds a file into the repository's stream restore and forwards each running restored count as
 * sync progress.
 */
package com.calraro

import com.calraro.data.repository.FootprintRepository

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

import kotlin.text.Charsets

suspend fun MainActivity.restoreFromFile(
    file: File,
    repository: FootprintRepository,
): FootprintRepository.RestoreResult {
    // use closes the reader, and with it the file stream, even when the restore throws; the total
    // of -1 marks the total as unknown.
    return BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8), 262144).use { reader ->
        repository.restoreFromStream(reader) { restored ->
            pushSyncProgress("restore", restored.toLong(), -1L)
        }
    }
}

/*
 * Downloads the full server data to a file, passing its downloaded and total counts through as
 * "download" progress.
 */
package com.calraro

import com.calraro.data.remote.ServerSync
import com.calraro.data.remote.downloadFullToFile

import java.io.File

suspend fun MainActivity.downloadFullWithProgress(): File {
    return ServerSync.downloadFullToFile { downloaded, total ->
        pushSyncProgress("download", downloaded, total)
    }
}

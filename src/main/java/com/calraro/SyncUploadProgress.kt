/*
 * Uploads the database and passes each phase name and its counts through as progress.
 */
package com.calraro

import com.calraro.data.remote.ServerSync

internal suspend fun MainActivity.uploadFullWithProgress() {
    ServerSync.uploadFullFromDb { phase, done, total ->
        pushSyncProgress(phase, done, total)
    }
}

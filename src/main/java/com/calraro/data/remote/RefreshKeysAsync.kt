/*
 * Exposes ServerSync.refreshKeys as a call made from a suspend function.
 */
package com.calraro.data.remote

suspend fun refreshKeysAsync() {
    ServerSync.refreshKeys()
}

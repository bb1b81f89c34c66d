/*
 * Captures the generic list type so Gson can deserialize lists of LocationQualityEvent.
 */
package com.calraro.data.remote

import com.google.gson.reflect.TypeToken

class QualityEventListTypeToken : TypeToken<List<ServerSync.LocationQualityEvent>>()

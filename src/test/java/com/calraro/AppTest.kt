package com.calraro

import com.calraro.data.local.FootprintDatabase
import com.calraro.data.remote.ServerSync
import com.calraro.example.DartHost
import com.calraro.service.LocationTrackingService
import com.calraro.utils.AppClock
import com.calraro.utils.TimeBase
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the app's tests: the app runs under Robolectric as the README's example runs it, through
 * [DartHost]. The process-wide singletons outlive a Robolectric test, so they are reset after each
 * one, as a new process would have them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private var started: DartHost? = null
    val host: DartHost get() = started ?: DartHost(out = { println(it) }).also { started = it }

    @After
    fun resetProcess() {
        started?.service?.destroy()
        started = null
        FootprintApplication.appScope.coroutineContext.job.cancelChildren()
        (field(FootprintDatabase::class.java, "INSTANCE").get(null) as FootprintDatabase?)?.close()
        reset(FootprintDatabase::class.java, "INSTANCE" to null)
        reset(ServerSync::class.java, "appContext" to null, "prefs" to null, "repository" to null,
            "fullSyncInProgress" to 0, "pendingRetryScheduled" to false)
        reset(AppClock::class.java, "prefs" to null, "offsetMs" to 0L, "source" to AppClock.SOURCE_DEVICE,
            "deviceAtSyncMs" to 0L, "elapsedAtSyncMs" to 0L, "ntpUpdatedElapsedMs" to 0L, "lastPointTsMs" to 0L)
        reset(TimeBase::class.java, "nextResyncAtElapsedMs" to 0L, "syncing" to false)
        resetTrackingService()
    }

    /** The recording service's process-wide state, as a new process has it. */
    protected fun resetTrackingService() {
        reset(LocationTrackingService::class.java, "_sharedIsTracking" to false, "_isPaused" to false,
            "_currentLocation" to null, "_displayLocation" to null, "_trackingPath" to emptyList<Any>(),
            "_sessionStartTime" to 0L, "_sharedClosingSession" to 0L, "_lastStopResult" to null,
            "_sharedActiveEntryId" to 0L,
            "timeBaseWaitJob" to null, "instance" to null)
    }

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    /** Sets each static field back to its start value, through the holder it keeps when it has one. */
    @Suppress("UNCHECKED_CAST")
    private fun reset(cls: Class<*>, vararg values: Pair<String, Any?>) {
        for ((name, value) in values) {
            val f = field(cls, name)
            when (val current = f.get(null)) {
                is MutableStateFlow<*> -> (current as MutableStateFlow<Any?>).value = value
                is AtomicLong -> current.set(value as Long)
                is AtomicInteger -> current.set(value as Int)
                is AtomicBoolean -> current.set(value as Boolean)
                is Job -> { current.cancel(); f.set(null, value) }
                else -> f.set(null, value)
            }
        }
    }
}

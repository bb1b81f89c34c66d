package com.calraro.example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import com.calraro.FlutterMapView
import com.calraro.MainActivity
import com.calraro.service.LocationTrackingService
import com.google.gson.Gson
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Dart's part and the system's, no more: launches [MainActivity] under Robolectric, calls its
 * channels through the stand-in messenger, feeds GPS fixes, answers the document picker, starts and
 * stops the services the app asks for, and keeps Robolectric's clock in step with real time.
 */
class DartHost(private val out: (String) -> Unit = ::println) {
    class Reply(val value: Any?, val code: String? = null, val message: String? = null)

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    var service: ServiceController<LocationTrackingService>? = null
    private val views = HashMap<Int, FlutterMapView>()
    private val gson = Gson()
    private var startId = 0

    init {
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /**
     * Calls a method on the app's channel (or a map view's) and waits for its reply, or, when the call
     * opens the document picker, until [pick] answers it.
     */
    fun call(method: String, args: Any? = null, channel: String = MainActivity.CHANNEL, timeoutMs: Long = 60_000): Reply {
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply(null, errorCode, errorMessage))
            override fun notImplemented() = answer(Reply(null, "notImplemented"))
            private fun answer(r: Reply) {
                reply = r
                out(if (r.code == null) "reply $method ${show(r.value)}" else "error $method ${r.code} ${r.message ?: ""}")
            }
        }
        val before = shadowOf(activity).peekNextStartedActivityForResult()
        check(messenger.invokePlatform(channel, MethodCall(method, args), result)) { "no handler on $channel" }
        pickerReply = { reply }
        val pickerOpened = { shadowOf(activity).peekNextStartedActivityForResult()?.takeIf { it !== before }?.requestCode?.let { it >= 0 } == true }
        pumpUntil(timeoutMs) { reply != null || pickerOpened() }
        return reply ?: Reply(null, if (pickerOpened()) "PICKER_OPEN" else "TIMEOUT")
    }

    private var pickerReply: () -> Reply? = { null }

    /** Listens to an event channel; each event is printed and kept in the returned list. */
    fun listen(channel: String): MutableList<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        messenger.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event); out("event $channel ${show(event)}") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                out("event-error $channel $errorCode $errorMessage")
            }
            override fun endOfStream() { out("event-end $channel") }
        })
        pump(50)
        return events
    }

    /** A GPS fix, as the device's location provider would report it. */
    fun gps(lat: Double, lng: Double, accuracy: Float, speed: Float = 1.2f) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy; this.speed = speed; altitude = 20.0
            time = System.currentTimeMillis()
        }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(location)
        pump(50)
    }

    /** Answers the document picker the app opened with [file] and waits for the call's reply. */
    fun pick(file: File): Reply? {
        val shadow = shadowOf(activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no document picker is open" }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        pumpUntil(60_000) { pickerReply() != null }
        return pickerReply()
    }

    /** Opens a map view through the factory MainActivity registered. */
    fun openView(id: Int) {
        val factory = activity.flutterEngine.platformViewsController.registry.getFactory(MainActivity.MAP_VIEW_TYPE)
        views[id] = factory.create(activity, id, null) as FlutterMapView
        messenger.setDartHandler("com.calraro/amap_$id") { call, _ -> out("dart com.calraro/amap_$id ${call.method} ${show(call.arguments)}") }
    }

    fun view(id: Int): FlutterMapView = views.getValue(id)

    /** Runs the main looper for [ms] of real time, the clock moving with it. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < end)
    }

    fun pumpUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            step()
        }
        return true
    }

    private fun step() {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        routeServices()
    }

    /** The system's part for services: delivers each start request and ends a service that stopped itself. */
    private fun routeServices() {
        val app = shadowOf(activity.application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val running = service ?: Robolectric.buildService(LocationTrackingService::class.java, intent).create().also { service = it }
            running.withIntent(intent).startCommand(0, ++startId)
        }
        val running = service ?: return
        if (shadowOf(running.get()).isStoppedBySelf) {
            running.destroy()
            service = null
        }
    }

    private fun show(value: Any?): String = value as? String ?: gson.toJson(value)

    /** Runs a calls file: one command a line, `#` starts a comment. */
    fun run(lines: List<String>) {
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> call(words[1], parse(line.split(Regex("\\s+"), limit = 3).getOrNull(2)))
                "map" -> call(words[2], parse(words.getOrNull(3)), "com.calraro/amap_${words[1]}")
                "view" -> openView(words[1].toInt())
                "listen" -> listen(words[1])
                "gps" -> gps(words[1].toDouble(), words[2].toDouble(), words[3].toFloat())
                "pick" -> pick(File(words[1]))
                "wait" -> pump(words[1].toLong())
                else -> out("unknown command: $line")
            }
        }
    }

    private fun parse(json: String?): Any? = json?.let { gson.fromJson(it, Any::class.java) }
}

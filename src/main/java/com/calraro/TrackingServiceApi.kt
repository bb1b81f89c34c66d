/*
 * Wraps three platform calls for LocationTrackingService as static methods: building a
 * notification channel, registering a broadcast receiver with flags, and starting the service in
 * the foreground with a service type. Each method passes its arguments straight through and
 * returns whatever the platform call returns.
 */
package com.calraro

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

import com.calraro.service.LocationTrackingService

object TrackingServiceApi {
    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun registerReceiver(service: LocationTrackingService, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int): Intent? {
        // The returned Intent is whatever the platform registerReceiver call gives back, passed on
        // unchanged.
        return service.registerReceiver(receiver, filter, flags)
    }

    @JvmStatic
    fun startForeground(service: LocationTrackingService, id: Int, notification: Notification, serviceType: Int) {
        service.startForeground(id, notification, serviceType)
    }
}

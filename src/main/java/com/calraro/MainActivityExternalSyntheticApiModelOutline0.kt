package com.calraro

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

import com.calraro.service.LocationTrackingService

object MainActivityExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        // Wraps the NotificationChannel constructor: channel id, user-visible name, importance
        // level.
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(locationTrackingService: LocationTrackingService, broadcastReceiver: BroadcastReceiver, intentFilter: IntentFilter, i: Int): Intent? {
        // Uses the registerReceiver overload that takes a flags argument.
        return locationTrackingService.registerReceiver(broadcastReceiver, intentFilter, i)
    }

    @JvmStatic
    fun m(locationTrackingService: LocationTrackingService, i: Int, notification: Notification, i2: Int) {
        // Third argument is the foreground service type passed to startForeground.
        locationTrackingService.startForeground(i, notification, i2)
    }
}

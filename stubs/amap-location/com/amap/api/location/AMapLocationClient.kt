// Device stand-in for the AMap location SDK (not the SDK): takes every fix Android's LocationManager GPS
// provider reports (no minimum time, so the provider drops none) on the main looper and hands each one to the
// listener as an AMapLocation (errorCode 0). Without the location permission the listener gets one
// AMapLocation with errorCode 12.
package com.amap.api.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class AMapLocationClient(context: Context) {
    private val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null
    private var started = false

    private val gpsListener = LocationListener { fix ->
        // A once-location client stops after its first fix.
        if (option.isOnceLocation) stopLocation()
        listener?.onLocationChanged(AMapLocation(fix))
    }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun startLocation() {
        if (started) return
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0L, 0f, gpsListener, Looper.getMainLooper()
            )
            started = true
        } catch (e: SecurityException) {
            listener?.onLocationChanged(AMapLocation(LocationManager.GPS_PROVIDER).apply { errorCode = 12 })
        }
    }

    fun stopLocation() {
        if (!started) return
        locationManager.removeUpdates(gpsListener)
        started = false
    }

    /** Background location needs nothing here: the app's own foreground service keeps the fixes coming. */
    fun disableBackgroundLocation(removeNotification: Boolean) {
    }

    fun onDestroy() {
        stopLocation()
        listener = null
    }
}

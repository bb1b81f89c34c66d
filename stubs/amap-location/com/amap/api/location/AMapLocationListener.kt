// Device stand-in for the AMap location SDK (not the SDK): the callback that receives each fix.
package com.amap.api.location

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation)
}

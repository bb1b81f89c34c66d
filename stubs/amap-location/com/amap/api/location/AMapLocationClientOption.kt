// Device stand-in for the AMap location SDK (not the SDK): the options the callers set. Interval, address,
// cache and HTTP timeout are kept but have no effect here, since fixes come from the GPS provider alone.
package com.amap.api.location

class AMapLocationClientOption {
    var locationMode: AMapLocationMode = AMapLocationMode.Hight_Accuracy
    /** Milliseconds between fixes. */
    var interval: Long = 2_000L
    /** One fix, then the client stops. */
    var isOnceLocation: Boolean = false
    var isNeedAddress: Boolean = true
    var isLocationCacheEnable: Boolean = true
    var httpTimeOut: Long = 30_000L

    enum class AMapLocationMode { Hight_Accuracy }
}

// Device stand-in for the AMap location SDK (not the SDK): a fix as the app reads it, an Android Location
// with the address fields and error code the callers use.
package com.amap.api.location

import android.location.Location

class AMapLocation : Location {
    constructor(provider: String?) : super(provider)
    constructor(location: Location) : super(location)

    /** 0 = a good fix. */
    var errorCode: Int = 0
    var adCode: String? = null
    var city: String? = null
    var province: String? = null
    var district: String? = null
    var address: String? = null
    var poiName: String? = null
}

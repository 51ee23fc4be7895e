/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which needs a device and AMap's
 * servers. The device here is the run: AMapLocationClient.deliver(context, fix) takes the device's
 * position (a WGS-84 android.location.Location) for the app of that context and hands it at once to
 * every started client of that app; a client started later gets the last position at once. As the
 * real SDK does, a fix inside mainland China is reported on the GCJ-02 grid with coordType "GCJ02"
 * (shifted by the app's own ChinaCoordinates), elsewhere unshifted with "WGS84". A one-shot client
 * stops after its fix. The privacy calls are accepted and do nothing.
 */
package com.amap.api.location

import android.content.Context
import android.location.Location
import android.os.Looper
import app.gartevia.android.data.amap.ChinaCoordinates
import com.google.android.gms.maps.model.LatLng
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AMapLocation internal constructor(fix: Location) : Location(fix) {
    val errorCode = 0
    val coordType: String

    init {
        val wgs = LatLng(fix.latitude, fix.longitude)
        val gcj = ChinaCoordinates.toGcj02(wgs)
        coordType = if (gcj == wgs) "WGS84" else "GCJ02"
        latitude = gcj.latitude
        longitude = gcj.longitude
    }
}

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation)
}

class AMapLocationClientOption {
    enum class AMapLocationMode { Battery_Saving, Hight_Accuracy }

    var locationMode = AMapLocationMode.Hight_Accuracy
    var interval = 2_000L
    var isNeedAddress = true
    var isOnceLocation = false
    var isOnceLocationLatest = false
}

class AMapLocationClient(context: Context) {
    constructor(looper: Looper, context: Context) : this(context)

    private val app = context.applicationContext
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null

    fun setLocationOption(option: AMapLocationClientOption) { this.option = option }

    fun setLocationListener(listener: AMapLocationListener) { this.listener = listener }

    fun startLocation() {
        started += this
        synchronized(positions) { positions[app] }?.let(::report)
    }

    fun stopLocation() { started -= this }

    fun onDestroy() {
        stopLocation()
        listener = null
    }

    private fun report(fix: Location) {
        if (option.isOnceLocation) stopLocation()
        listener?.onLocationChanged(AMapLocation(fix))
    }

    companion object {
        private val started = CopyOnWriteArrayList<AMapLocationClient>()
        private val positions = WeakHashMap<Context, Location>()

        @JvmStatic
        fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) = Unit

        @JvmStatic
        fun updatePrivacyAgree(context: Context, isAgree: Boolean) = Unit

        /** Moves the device of the app that [context] belongs to to [fix] and reports it. */
        @JvmStatic
        fun deliver(context: Context, fix: Location) {
            val app = context.applicationContext
            synchronized(positions) { positions[app] = fix }
            started.filter { it.app === app }.forEach { it.report(fix) }
        }
    }
}

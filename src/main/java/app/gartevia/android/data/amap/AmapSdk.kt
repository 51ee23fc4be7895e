package app.gartevia.android.data.amap

import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Amap (高德) SDK bootstrap: every 高德 SDK must be told the privacy terms were
 * shown and agreed to before it is used.
 *
 * [prepare] is cheap and idempotent.
 */
object AmapSdk {
    /** Always true: no per-build key configuration is needed. */
    val isConfigured: Boolean get() = true

    /** True when Google Play services are available on this device. */
    fun hasPlayServices(context: Context): Boolean {
        // Any result other than SUCCESS, such as missing, disabled or needing an update, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS
    }

    @Volatile private var prepared = false

    fun prepare(context: Context) {
        if (prepared) return
        // The SDKs are initialised with the application context; nothing here needs
        // an Activity-scoped context.
        val app = context.applicationContext
        // Privacy agreement for the map, search and location SDKs.
        MapsInitializer.updatePrivacyShow(app, true, true)
        MapsInitializer.updatePrivacyAgree(app, true)
        ServiceSettings.updatePrivacyShow(app, true, true)
        ServiceSettings.updatePrivacyAgree(app, true)
        AMapLocationClient.updatePrivacyShow(app, true, true)
        AMapLocationClient.updatePrivacyAgree(app, true)
        MapsInitializer.loadWorldVectorMap(true)
        // Set only after every call returns, so a throw part-way leaves this false and the next
        // call retries. The unsynchronised check may let two threads both run the calls, which
        // repeat harmlessly.
        prepared = true
    }
}

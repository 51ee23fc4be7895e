/*
 * Decides per device whether the AMap engine is used, checking configuration, then Play services,
 * then the telephony country codes.
 */
package app.gartevia.android.ui.map

import android.content.Context
import android.telephony.TelephonyManager

import app.gartevia.android.data.amap.AmapSdk

/**
 * 地图引擎选择：
 *
 * - 未配置高德 → 不用高德。
 * - 设备没有 Play 服务 → 用高德。
 * - 否则网络或 SIM 国家为中国（cn）时用高德。
 */
object TownMapEngines {

    fun useAmap(context: Context): Boolean {
        if (!AmapSdk.isConfigured) return false
        if (!AmapSdk.hasPlayServices(context)) return true
        // Without a TelephonyManager the country is unknown, so the non-AMap engine is used.
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return false
        return tm.networkCountryIso.equals("cn", ignoreCase = true) ||
            tm.simCountryIso.equals("cn", ignoreCase = true)
    }

    /** 初始化高德 SDK。 */
    fun prepareAmap(context: Context) {
        AmapSdk.prepare(context)
    }
}

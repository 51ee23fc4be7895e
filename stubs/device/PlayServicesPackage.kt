package app.gartevia.android.stubs.device

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.google.android.gms.common.GooglePlayServicesUtilLight
import org.robolectric.Shadows.shadowOf

/**
 * Puts Google Play services and the Play Store into Robolectric's package manager, signed with
 * Google's certificate as play-services-basement 18.5.0 knows it (its table `zzm.zza` of `zzj`
 * certificates), so that the real availability check reports SUCCESS and the app takes its Google
 * path (fused location, Google map, the Block Store backup of BlockstoreStub). Without them the
 * check reports the Play Store missing and the app takes AMap.
 */
object PlayServicesPackage {
    fun install(context: Context) {
        val table = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza")
            .apply { isAccessible = true }.get(null) as Array<*>
        val bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf")
            .apply { isAccessible = true }.invoke(table[0]) as ByteArray
        for (name in listOf(GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE, GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE)) {
            shadowOf(context.packageManager).installPackage(
                PackageInfo().apply {
                    packageName = name
                    @Suppress("DEPRECATION")
                    versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
                    @Suppress("DEPRECATION")
                    signatures = arrayOf(Signature(bytes))
                    applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true; flags = ApplicationInfo.FLAG_SYSTEM }
                },
            )
        }
    }
}

/*
 * Runs a periodic background job that asks the app's location tracker to publish one AMap fix,
 * under a unique name so it can be cancelled.
 */
package app.gartevia.android.data.location

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.gartevia.android.GarteViaApp
import java.util.concurrent.TimeUnit

/** 每 15 分钟通过高德定位发布一次位置。 */
class AmapLocationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as GarteViaApp
        // The cast requires GarteViaApp as the Application; success is reported once the call
        // returns.
        app.container.locationTracker.publishOneAmapFix()
        return Result.success()
    }

    companion object {
        private const val NAME = "amap-background-location"

        fun schedule(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval.
            val request = PeriodicWorkRequest.Builder(AmapLocationWorker::class.java, 15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
        }
    }
}

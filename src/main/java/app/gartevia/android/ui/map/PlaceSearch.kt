package app.gartevia.android.ui.map

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** 挂起等待 [Task] 的结果：成功返回结果，失败抛出异常，取消则取消协程。 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // Cancelling the continuation ends the waiting coroutine with a CancellationException.
    addOnCanceledListener { cont.cancel() }
}

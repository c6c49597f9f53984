package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.WorkerParameters

/**
 * Creates the [CustomizedWorker] that a [LinkedInAudienceNetworkWorker] delegates to, by the
 * delegate's class name.
 */
object LiWorkerFactory {
    /**
     * @return the delegate, or null when the name is empty, unknown or not of a [CustomizedWorker].
     */
    fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParams: WorkerParameters
    ): CustomizedWorker<*>? {
        // An empty name gives null before any reflection runs.
        if (workerClassName.isEmpty()) {
            return null
        }
        // Reflection errors map to null: an unknown class, no matching constructor, a failing
        // constructor, or a class that is not a CustomizedWorker.
        return try {
            Class.forName(workerClassName)
                .asSubclass(CustomizedWorker::class.java)
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(appContext, workerParams)
        } catch (e: ReflectiveOperationException) {
            null
        } catch (e: ClassCastException) {
            null
        }
    }
}

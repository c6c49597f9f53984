package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * The work of another module, run by [LinkedInAudienceNetworkWorker] through [LiWorkerFactory].
 * A subclass keeps this constructor.
 */
abstract class CustomizedWorker<T>(
    protected val appContext: Context,
    protected val workerParams: WorkerParameters
) {
    /**
     * The constructor must stay (Context, WorkerParameters), since LiWorkerFactory finds it by
     * exactly those types.
     */
    abstract suspend fun doWork(): ListenableWorker.Result
}

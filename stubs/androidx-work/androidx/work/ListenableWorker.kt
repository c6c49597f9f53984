// Stand-in for androidx.work (WorkManager), which no registry reached here serves: only the
// members that this SDK calls, written from its callers.
package androidx.work

import android.content.Context

/**
 * A unit of work that [WorkManager] instantiates by its class name with this constructor.
 */
abstract class ListenableWorker(val applicationContext: Context, private val workerParams: WorkerParameters) {
    val inputData: Data get() = workerParams.inputData

    /**
     * The outcome of a run.
     */
    sealed class Result {
        class Success : Result()
        class Failure : Result()
        class Retry : Result()

        companion object {
            /**
             * Unlike WorkManager's, these results carry no output Data.
             */
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun failure(): Result = Failure()
            @JvmStatic fun retry(): Result = Retry()
        }
    }
}

/**
 * A worker whose work is a suspending function.
 */
abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result
}

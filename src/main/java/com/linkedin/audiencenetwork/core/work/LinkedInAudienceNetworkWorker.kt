package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

/**
 * Worker that utilizes WorkManager to perform deferred or background tasks.
 *
 * Workers are uniquely identified based on the workerClass passed from the Customized Worker.
 *
 * The actual work is delegated to the [CustomizedWorker] whose class name is passed in the input data.
 */
class LinkedInAudienceNetworkWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(
    appContext, workerParams
) {

    companion object {
        private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

        /**
         * Schedules a WorkManager enqueued periodic work for your worker class
         *
         * @param workRequest The [PeriodicWorkRequest.Builder] required to create the work request.
         * See [PeriodicWorkRequest.Builder.build()] for more details.
         * @param workPolicy The [ExistingPeriodicWorkPolicy] for enqueueing the work.
         * @param logger The object to send log messages
         * @param exceptionHandler The object to track non-fatal errors
         * @param dataBuilder The [Data.Builder] to build the input data to be used by the worker.
         * @return null if work is not scheduled successfully, else a flow to inspect work state.
         */
        inline fun <reified worker : CustomizedWorker<*>> dagger.Lazy<WorkManager?>.scheduleWork(
            workRequest: PeriodicWorkRequest.Builder,
            workPolicy: ExistingPeriodicWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo>? {
            // The unique work name is the delegate's fully qualified JVM class name, so it is also
            // the tag and the ARGUMENT_CLASS_NAME value; renaming or moving the delegate class
            // orphans already enqueued work under the old name.
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker", { "schedulePeriodicWork($uniqueWorkName) called > " +
                    "workRequest: $workRequest, workPolicy: $workPolicy" })

            get()?.let { workManager ->
                workRequest.setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                    .addTag(uniqueWorkName)
                    .build().also { builtWorkRequest ->
                        if (LinkedInAudienceNetworkWorker::class.java.name !=
                            builtWorkRequest.workSpec.workerClassName) {
                            // Reached when the builder was created for another worker class; the
                            // request is then never enqueued and the function falls through to
                            // return null.
                            exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker", {
                                "Cannot schedule work for '$uniqueWorkName' > " +
                                        "'$workRequest' must be of type " +
                                        "'${LinkedInAudienceNetworkWorker::class.simpleName}'"
                            })
                        } else {
                            logger.debug("LinkedIn...Worker", { "schedulePeriodicWork($uniqueWorkName) " +
                                    "> enqueued the work request..." })
                            // With the same unique name, workPolicy decides whether an existing
                            // periodic request is kept, replaced or updated.
                            workManager.enqueueUniquePeriodicWork(
                                uniqueWorkName, workPolicy, builtWorkRequest
                            )

                            // Returns right after enqueueing so the null return below is only hit
                            // on the mismatch or missing WorkManager paths.
                            return workManager.getWorkInfoByIdFlow(builtWorkRequest.id)
                        }
                    }
            } ?: run {
                logger.warn("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > " +
                            "'WorkManager' is not available"
                })
            }

            return null
        }

        /**
         * Schedules a WorkManager enqueued one time work for your worker class
         *
         * @param workRequest The [OneTimeWorkRequest.Builder] required to create the work request.
         * See [OneTimeWorkRequest.Builder.build()] for more details.
         * @param workPolicy The [ExistingWorkPolicy] for enqueueing the work.
         * @param logger The object to send log messages
         * @param exceptionHandler The object to track non-fatal errors
         * @param dataBuilder The [Data.Builder] to build the input data to be used by the worker.
         * @return null if work is not scheduled successfully, else a flow to inspect work state.
         */
        inline fun <reified worker : CustomizedWorker<*>> dagger.Lazy<WorkManager?>.scheduleWork(
            workRequest: OneTimeWorkRequest.Builder,
            workPolicy: ExistingWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo>? {
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker", { "scheduleOneTimeWork($uniqueWorkName) called > " +
                    "workRequest: $workRequest, workPolicy: $workPolicy" })

            get()?.let { workManager ->
                workRequest.setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                    .addTag(uniqueWorkName)
                    .build().also { builtWorkRequest ->
                        if (LinkedInAudienceNetworkWorker::class.java.name !=
                            builtWorkRequest.workSpec.workerClassName) {
                            // Same mismatch rule as the periodic variant: a builder for another
                            // worker class is never enqueued and null is returned.
                            exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker", {
                                "Cannot schedule work for '$uniqueWorkName' > " +
                                        "'$workRequest' must be of type " +
                                        "'${LinkedInAudienceNetworkWorker::class.simpleName}'"
                            })
                        } else {
                            logger.debug("LinkedIn...Worker", { "scheduleOneTimeWork($uniqueWorkName) " +
                                    "> enqueued the work request..." })
                            // One-time work shares the name space with periodic work for the same
                            // delegate, since both derive the name from the same class.
                            workManager.enqueueUniqueWork(
                                uniqueWorkName, workPolicy, builtWorkRequest
                            )

                            // The flow tracks this request's id, so with a KEEP-style policy that
                            // retains an earlier request it may follow a request that never runs.
                            return workManager.getWorkInfoByIdFlow(builtWorkRequest.id)
                        }
                    }
            } ?: run {
                logger.warn("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > " +
                            "'WorkManager' is not available"
                })
            }

            return null
        }

        /**
         * Cancels the WorkManager enqueued work for your worker
         *
         * @param logger The object to send log messages
         */
        inline fun <reified worker : CustomizedWorker<*>> dagger.Lazy<WorkManager?>.cancelWork(
            logger: Logger
        ) {
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker", { "cancelWork($uniqueWorkName) called" })

            // Cancel scheduled work
            get()?.let { workManager ->
                try {
                    // Cancelling by unique name removes both periodic and one-time work enqueued
                    // for this delegate; exceptions are logged and not rethrown.
                    workManager.cancelUniqueWork(uniqueWorkName)
                } catch (e: Exception) {
                    logger.error("LinkedIn...Worker", throwable = e)
                }
            } ?: run {
                logger.warn("LinkedIn...Worker", {
                    "Cannot cancel work for '$uniqueWorkName' > " +
                            "'WorkManager' is not available"
                })
            }
        }

        /**
         * @return the [Data] with ARGUMENT_CLASS_NAME added as [uniqueWorkerName]
         * @param dataBuilder an optional [Data.Builder] to add parameters to the instance
         * from which ARGUMENT_CLASS_NAME will be added
         */
        fun getInputDataFor(
            uniqueWorkerName: String,
            dataBuilder: Data.Builder?
        ): Data {
            // A supplied builder is mutated in place, so the caller's builder also receives
            // ARGUMENT_CLASS_NAME.
            return (dataBuilder ?: Data.Builder()).apply {
                // Written last so it overrides any caller value under the same key; the worker
                // depends on this entry to choose its delegate.
                putString(ARGUMENT_CLASS_NAME, uniqueWorkerName)
            }.build()
        }

        /**
         * Example: a delegate class com.example.FooWorker yields the name "com.example.FooWorker".
         */
        fun getUniqueWorkName(worker: KClass<out CustomizedWorker<*>>): String =
            worker.java.name
    }

    /**
     * Input data missing ARGUMENT_CLASS_NAME yields an empty name, so the factory gets "" and
     * doWork falls back to failure unless the factory resolves that name.
     */
    private val workerClassName: String =
        workerParams.inputData.getString(ARGUMENT_CLASS_NAME) ?: ""

    override suspend fun doWork(): Result {
        // Delegated work runs on Dispatchers.Default rather than the CoroutineWorker's default
        // dispatcher, so blocking IO inside a delegate occupies a CPU-bound thread.
        return withContext(Dispatchers.Default) {
            // A null worker from the factory is reported to WorkManager as Result.failure(); an
            // exception thrown by the delegate's doWork propagates out of this worker.
            LiWorkerFactory.createWorker(
                appContext, workerClassName, workerParams
            )?.doWork() ?: Result.failure()
        }
    }
}

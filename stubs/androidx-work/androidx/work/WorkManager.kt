// Stand-in for androidx.work (WorkManager), which no registry reached here serves: only the
// members that this SDK calls, written from its callers.
package androidx.work

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Runs enqueued work in this process: each request's worker is instantiated by its class name and
 * run on a background coroutine, and its [WorkInfo] moves through the states. Periodic work runs
 * again after each period; nothing survives the process.
 */
class WorkManager private constructor(
    private val appContext: Context,
    private val configuration: Configuration
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val workInfos = ConcurrentHashMap<UUID, MutableStateFlow<WorkInfo?>>()
    private val uniqueWork = HashMap<String, Pair<UUID, Job>>()

    private fun infoOf(id: UUID) = workInfos.getOrPut(id) { MutableStateFlow(null) }

    private fun enqueue(uniqueWorkName: String, keepExisting: Boolean, request: WorkRequest): Unit = synchronized(uniqueWork) {
        uniqueWork[uniqueWorkName]?.let { (existingId, existingJob) ->
            if (infoOf(existingId).value?.state?.isFinished == false) {
                if (keepExisting) return
                existingJob.cancel()
            }
        }
        val info = infoOf(request.id)
        info.value = WorkInfo(request.id, WorkInfo.State.ENQUEUED, request.tags)
        val job = scope.launch { run(request, info) }
        job.invokeOnCompletion { cause ->
            if (cause is CancellationException) info.value = WorkInfo(request.id, WorkInfo.State.CANCELLED, request.tags)
        }
        uniqueWork[uniqueWorkName] = request.id to job
    }

    private suspend fun run(request: WorkRequest, info: MutableStateFlow<WorkInfo?>) {
        while (true) {
            info.value = WorkInfo(request.id, WorkInfo.State.RUNNING, request.tags)
            // Only CoroutineWorker subclasses can run in this stub: any other worker fails the
            // cast and ends FAILED, unlike WorkManager, which runs any ListenableWorker through
            // its startWork.
            val result = try {
                (Class.forName(request.workSpec.workerClassName)
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(appContext, WorkerParameters(request.id, request.workSpec.input, request.tags)) as CoroutineWorker)
                    .doWork()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (configuration.minimumLoggingLevel <= Log.ERROR) Log.e(TAG, "Work ${request.id} failed", e)
                ListenableWorker.Result.failure()
            }
            val periodic = request.workSpec.intervalDuration > 0
            if (!periodic && result !is ListenableWorker.Result.Retry) {
                val state = if (result is ListenableWorker.Result.Success) WorkInfo.State.SUCCEEDED else WorkInfo.State.FAILED
                info.value = WorkInfo(request.id, state, request.tags)
                return
            }
            info.value = WorkInfo(request.id, WorkInfo.State.ENQUEUED, request.tags)
            // Retries in this stub always wait a fixed 30 seconds, unlike WorkManager, whose
            // default backoff is exponential from 30 seconds.
            delay(if (periodic) request.workSpec.intervalDuration else RETRY_BACKOFF_MILLIS)
        }
    }

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        enqueue(uniqueWorkName, existingWorkPolicy == ExistingWorkPolicy.KEEP, request)

    /**
     * In this stub, UPDATE cancels the running request and starts the new one under a new id,
     * unlike WorkManager, which updates the pending work in place.
     */
    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest
    ) = enqueue(uniqueWorkName, existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP, request)

    /**
     * @return the states of the request with [id], from its current one on.
     */
    fun getWorkInfoByIdFlow(id: UUID): Flow<WorkInfo> = infoOf(id).filterNotNull()

    fun cancelUniqueWork(uniqueWorkName: String) {
        synchronized(uniqueWork) { uniqueWork[uniqueWorkName] }?.second?.cancel()
    }

    companion object {
        private const val TAG = "WorkManager"
        private const val RETRY_BACKOFF_MILLIS = 30_000L

        @Volatile
        private var instance: WorkManager? = null

        /**
         * @throws IllegalStateException until [initialize] is called.
         */
        @JvmStatic
        fun getInstance(context: Context): WorkManager =
            instance ?: throw IllegalStateException("WorkManager is not initialized; call WorkManager.initialize first")

        /**
         * @throws IllegalStateException when WorkManager is already initialized.
         */
        @JvmStatic
        fun initialize(context: Context, configuration: Configuration) = synchronized(this) {
            check(instance == null) { "WorkManager is already initialized" }
            instance = WorkManager(context.applicationContext, configuration)
        }
    }
}

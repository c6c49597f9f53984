// Stand-in for androidx.work (WorkManager), which no registry reached here serves: only the
// members that this SDK calls, written from its callers.
package androidx.work

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * What a request runs: the worker's class name, its input, and its period (0 for one-time work).
 */
class WorkSpec(val workerClassName: String, val input: Data, val intervalDuration: Long)

/**
 * A request to run a worker.
 */
abstract class WorkRequest(val id: UUID, val workSpec: WorkSpec, val tags: Set<String>) {
    /**
     * Builds a request for [workerClass].
     */
    abstract class Builder<B : Builder<B, W>, W : WorkRequest>(workerClass: Class<out ListenableWorker>) {
        protected val id: UUID = UUID.randomUUID()
        protected val workerClassName: String = workerClass.name
        protected var inputData: Data = Data.EMPTY
        /**
         * Starts empty, while WorkManager's builder also tags each request with the worker class
         * name.
         */
        protected val tags = LinkedHashSet<String>()

        @Suppress("UNCHECKED_CAST")
        fun setInputData(inputData: Data): B = apply { this.inputData = inputData } as B

        @Suppress("UNCHECKED_CAST")
        fun addTag(tag: String): B = apply { tags.add(tag) } as B

        abstract fun build(): W
    }
}

/**
 * A request that runs once.
 */
class OneTimeWorkRequest private constructor(id: UUID, workSpec: WorkSpec, tags: Set<String>) :
    WorkRequest(id, workSpec, tags) {
    /**
     * Builds a [OneTimeWorkRequest].
     */
    class Builder(workerClass: Class<out ListenableWorker>) : WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        override fun build() = OneTimeWorkRequest(id, WorkSpec(workerClassName, inputData, 0), tags.toSet())
    }
}

/**
 * A request that runs once in each period.
 */
class PeriodicWorkRequest private constructor(id: UUID, workSpec: WorkSpec, tags: Set<String>) :
    WorkRequest(id, workSpec, tags) {
    /**
     * Builds a [PeriodicWorkRequest].
     */
    class Builder(workerClass: Class<out ListenableWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) :
        WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        /**
         * No 15-minute minimum here, while WorkManager raises shorter intervals to 15 minutes.
         */
        private val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval)

        override fun build() = PeriodicWorkRequest(id, WorkSpec(workerClassName, inputData, intervalMillis), tags.toSet())
    }
}

/**
 * What enqueueing one-time work does when unfinished work of the same name exists.
 */
enum class ExistingWorkPolicy { REPLACE, KEEP }

/**
 * What enqueueing periodic work does when unfinished work of the same name exists.
 */
enum class ExistingPeriodicWorkPolicy { UPDATE, KEEP }

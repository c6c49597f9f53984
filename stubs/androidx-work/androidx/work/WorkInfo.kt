// Stand-in for androidx.work (WorkManager), which no registry reached here serves: only the
// members that this SDK calls, written from its callers.
package androidx.work

import java.util.UUID

/**
 * The state of one work request.
 */
data class WorkInfo(val id: UUID, val state: State, val tags: Set<String>) {
    /**
     * The states that a request moves through.
     */
    enum class State {
        /**
         * No BLOCKED state, unlike WorkManager.
         */
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED;

        val isFinished: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}

// Stand-in for androidx.work (WorkManager), which no registry reached here serves: only the
// members that this SDK calls, written from its callers.
package androidx.work

import android.util.Log

/**
 * How [WorkManager] is set up.
 */
class Configuration private constructor(val minimumLoggingLevel: Int) {
    /**
     * Builds a [Configuration].
     */
    class Builder {
        private var minimumLoggingLevel = Log.INFO

        fun setMinimumLoggingLevel(loggingLevel: Int): Builder = apply { minimumLoggingLevel = loggingLevel }

        fun build(): Configuration = Configuration(minimumLoggingLevel)
    }
}

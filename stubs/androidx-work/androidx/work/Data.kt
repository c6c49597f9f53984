// Stand-in for androidx.work (WorkManager), which no registry reached here serves: only the
// members that this SDK calls, written from its callers.
package androidx.work

import java.util.UUID

/**
 * The input of a work request: values under string keys.
 */
class Data private constructor(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String

    override fun toString(): String = "Data $values"

    /**
     * Builds a [Data].
     */
    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun putString(key: String, value: String?): Builder = apply { values[key] = value }

        /**
         * Unlike WorkManager's, this build never throws for oversized data.
         */
        fun build(): Data = Data(LinkedHashMap(values))
    }

    companion object {
        @JvmField
        val EMPTY = Data(emptyMap())
    }
}

/**
 * What a worker is given: its request's id, input data and tags.
 */
class WorkerParameters(val id: UUID, val inputData: Data, val tags: Set<String>)

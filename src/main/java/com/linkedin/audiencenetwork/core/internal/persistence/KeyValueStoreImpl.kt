/*
 * Persists values per module in a private SharedPreferences file, stored as Gson JSON strings.
 * Every operation moves to the IO context and runs under the injected mutex, so operations that
 * share that mutex happen one at a time.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * [KeyValueStore] in a SharedPreferences file of its module, each value stored as Gson JSON.
 */
class KeyValueStoreImpl(
    context: Context,
    moduleName: String,
    private val logger: Logger,
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    private val gson: Gson
) : KeyValueStore {
    /**
     * One file per module name, so two modules can use the same key without clashing.
     */
    private val preferences =
        context.getSharedPreferences("lan_sdk_key_value_store_$moduleName", Context.MODE_PRIVATE)

    /**
     * The context switch comes before the lock, so waiting for the mutex happens on the IO
     * context.
     */
    private suspend fun <R> locked(block: () -> R): R =
        withContext(ioCoroutineContext) { mutex.withLock { block() } }

    override suspend fun <T> put(key: String, value: T) = locked {
        logger.debug(TAG, { "put($key) called" })
        // commit writes synchronously, so the value is on disk when put returns; put returns Unit
        // whatever commit reports.
        preferences.edit().putString(key, gson.toJson(value)).commit()
        Unit
    }

    override suspend fun <T> get(key: String, clazz: Class<T>): T? = locked {
        try {
            // A missing key gives null. The stored JSON is read back as clazz, so it must match
            // the type that was used in put.
            preferences.getString(key, null)?.let { gson.fromJson(it, clazz) }
        } catch (e: JsonParseException) {
            // Unreadable JSON is reported and yields null, unless the handler throws instead.
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, { "Unreadable value under $key" }, e)
            null
        }
    }

    override suspend fun remove(key: String): Boolean = locked {
        // Reports whether the key existed before removing it, so removing an absent key returns
        // false.
        preferences.contains(key).also { preferences.edit().remove(key).commit() }
    }

    private companion object {
        const val TAG = "KeyValueStoreImpl"
    }
}

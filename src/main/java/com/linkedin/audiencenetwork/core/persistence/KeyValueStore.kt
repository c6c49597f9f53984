package com.linkedin.audiencenetwork.core.persistence

/**
 * Keeps values under keys across app starts.
 */
interface KeyValueStore {
    suspend fun <T> put(key: String, value: T)
    /**
     * Null when nothing readable is stored under key as clazz.
     */
    suspend fun <T> get(key: String, clazz: Class<T>): T?

    /**
     * @return true when a value was stored under [key].
     */
    suspend fun remove(key: String): Boolean
}

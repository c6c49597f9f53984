package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager.NetworkCallback

/**
 * The core service of the SDK: its lifecycle, the network-change and app component callbacks
 * that it fans out, and the bidder token.
 */
interface CoreService {
    /**
     * complete receives whether initialization succeeded; CoreServiceProvider combines it with the
     * network service's result.
     */
    fun initialize(complete: (Boolean) -> Unit)
    fun isInitialized(): Boolean
    fun shutdown()
    fun addAppComponentCallback(callback: () -> Unit)
    fun addNetworkCallback(callback: NetworkCallback)
    fun removeNetworkCallback(callback: NetworkCallback)
    suspend fun fetchBidderToken(): String
}

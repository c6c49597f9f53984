/*
 * Declares the Dagger graph for the core SDK module. Its factory takes host-supplied values
 * (context, client version and API key, network service, three coroutine contexts, log level,
 * crash-handling flag, Gson, prefix tag) and binds them as instances. Provision methods expose
 * those values and everything the module builds from them. Interface implementations are bound
 * with @Binds, while platform services, concurrency primitives, the logger, the key-value store,
 * the authenticated HTTP interceptor and WorkManager come from @Provides functions. String-valued
 * qualifiers tell apart bindings of the same type, so a request resolves only when its qualifier
 * value matches the provider's exactly.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import android.util.Log

import androidx.work.Configuration
import androidx.work.WorkManager

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.SemaphorePermits
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CapabilitiesHelperImpl
import com.linkedin.audiencenetwork.core.internal.ClockImpl
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.internal.tracking.TrackingServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpInterceptorType
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.tracking.TrackingService

import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides

import java.util.Calendar
import java.util.concurrent.locks.ReentrantLock

import javax.inject.Provider
import javax.inject.Singleton

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

/**
 * Dependency Injection wiring for the Core Component using Dagger 2.
 */
@Component(modules = [CoreComponent.MainModule::class])
@Singleton
internal interface CoreComponent {

    /**
     * Interface representing the [CoreComponent] Factory.
     */
    @Component.Factory
    interface Factory {
        /**
         * Instantiates the [CoreComponent].
         *
         * @param appContext [Context] provided by host app.
         * @param clientVersion SDK integrator app's version name.
         * @param clientApiKey API Key being used by the SDK integrator app [String].
         * @param networkServiceImpl Instance of [NetworkService] used by SDK across all modules.
         * @param defaultCoroutineContext Standard coroutine context
         * @param mainCoroutineContext Main coroutine context (always has to be injected by client).
         * @param ioCoroutineContext IO coroutine context.
         * @param logcatLoggingLevel Logcat [Logger] level.
         * @param handleSdkCrashesGracefully Any sdk exception is gracefully handled and doesn't
         * crash client app.
         * @param gson Gson object from the client used for (de)serialization across the SDK.
         * @param prefixTag SDK integrator app's prefix tag.
         */
        fun create(
            @BindsInstance appContext: Context,
            @SdkProperty("CLIENT_VERSION") @BindsInstance clientVersion: String,
            @SdkProperty("CLIENT_API_KEY") @BindsInstance clientApiKey: String,
            @BindsInstance networkServiceImpl: NetworkService,
            @BindsInstance
            @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
            defaultCoroutineContext: CoroutineContext,
            @BindsInstance
            @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
            mainCoroutineContext: CoroutineContext,
            @BindsInstance
            @CoroutineContextType("IO_COROUTINE_CONTEXT")
            ioCoroutineContext: CoroutineContext,
            @BindsInstance logcatLoggingLevel: LogcatLoggingLevel,
            @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") @BindsInstance
            handleSdkCrashesGracefully: Boolean,
            @BindsInstance gson: Gson,
            @SdkProperty("LAN_SDK_PREFIX_TAG") @BindsInstance prefixTag: String
        ): CoreComponent
    }
    /**
     * Each provision method below returns whatever the binding of the same type and qualifier
     * yields; scoped bindings hand back the one instance held by this component, unscoped ones
     * build a new object per call.
     */
    fun appContext(): Context
    fun networkService(): NetworkService
    fun coreService(): CoreService
    /**
     * TrackingService has no scope here, so each call goes through TrackingServiceImpl's injection
     * again unless that class carries its own scope.
     */
    fun trackingService(): TrackingService
    fun liUncaughtExceptionHandler(): LiUncaughtExceptionHandler
    fun gson(): Gson
    fun calendar(): Calendar
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    fun defaultCoroutineContext(): CoroutineContext
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    fun mainCoroutineContext(): CoroutineContext
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    fun ioCoroutineContext(): CoroutineContext
    /**
     * The qualifier value must be 1 to match provideSemaphore; an unqualified Semaphore request
     * would find no binding.
     */
    @SemaphorePermits(1)
    fun semaphore(): Semaphore
    /**
     * Mutex, Semaphore and ReentrantLock providers are unscoped, so every call and every injection
     * site receives a fresh, unshared lock.
     */
    fun mutex(): Mutex
    fun reentrantLock(): ReentrantLock
    /**
     * Nullable because provideWorkManager returns null when WorkManager could neither be fetched
     * nor initialized; callers must handle that case.
     */
    fun workManager(): WorkManager?
    fun logcatLoggingLevel(): LogcatLoggingLevel
    @ModuleType("CORE_MODULE")
    fun logcatLogger(): Logger
    @ModuleType("CORE_MODULE")
    fun keyValueStore(): KeyValueStore
    fun clock(): Clock
    fun telemetryService(): TelemetryService
    fun authenticationService(): AuthenticationService
    fun lanSdkDataProvider(): LanSdkDataProvider
    fun connectivityManager(): ConnectivityManager
    fun powerManager(): PowerManager
    fun capabilitiesHelper(): CapabilitiesHelper
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY")
    fun handleSdkCrashesGracefully(): Boolean
    @SdkProperty("LAN_SDK_PREFIX_TAG")
    fun prefixTag(): String
    @SdkProperty("CLIENT_VERSION")
    fun clientVersion(): String
    /**
     * Not passed to the factory; it comes from provideLanSdkVersion as a fixed literal.
     */
    @SdkProperty("LAN_SDK_VERSION")
    fun lanSdkVersion(): String
    @SdkProperty("CLIENT_API_KEY")
    fun clientApiKey(): String
    /**
     * Derived from the bound Context's package name rather than supplied by the host.
     */
    @SdkProperty("CLIENT_APPLICATION_ID")
    fun clientApplicationId(): String

    /**
     * Singleton-scoped, so all consumers of the authenticated interceptor share one
     * AuthHttpInterceptor per component.
     */
    @HttpInterceptorType("AUTHENTICATED")
    fun authHttpInterceptor(): HttpInterceptor

    /**
     * Must stay equal to the literal "CORE_MODULE" used by the qualifiers below.
     */
    companion object {
        const val MODULE_NAME = "CORE_MODULE"
    }

    /**
     * Interface representing the [CoreComponent] Module.
     */
    @Module
    interface MainModule {
        @Binds
        @Singleton
        fun bindCoreService(
            coreServiceImpl: CoreServiceImpl
        ): CoreService

        /**
         * Unscoped, unlike the CoreService, Clock and CapabilitiesHelper bindings, so a new
         * TrackingServiceImpl can be created per request.
         */
        @Binds
        fun bindTrackingService(
            trackingServiceImpl: TrackingServiceImpl
        ): TrackingService

        @Binds
        fun bindLiUncaughtExceptionHandler(
            liUncaughtExceptionHandlerImpl: LiUncaughtExceptionHandlerImpl
        ): LiUncaughtExceptionHandler

        /**
         * Scoped so the whole graph reads time through one Clock instance.
         */
        @Binds
        @Singleton
        fun bindClock(
            clockImpl: ClockImpl
        ): Clock

        @Binds
        fun bindTelemetryService(
            telemetryServiceImpl: TelemetryServiceImpl
        ): TelemetryService

        @Binds
        fun bindAuthenticationService(
            authenticationServiceImpl: AuthenticationServiceImpl
        ): AuthenticationService

        @Binds
        fun bindLanSdkDataProvider(
            lanSdkDataProviderImpl: LanSdkDataProviderImpl
        ): LanSdkDataProvider

        @Binds
        @Singleton
        fun bindCapabilitiesHelper(
            capabilitiesHelperImpl: CapabilitiesHelperImpl
        ): CapabilitiesHelper

        /**
         * Keeps generic parameter types such as Provider<AuthenticationService> exactly as
         * declared in the generated Java signatures, so Dagger's binding keys match.
         */
        @JvmSuppressWildcards
        companion object {
            private const val usingExistingWorkManagerMessage = "Using existing WorkManager"
            private const val initializingWorkManagerMessage = "Initializing WorkManager testing"
            private const val workManagerInitializationErrorMessage = "Error initializing WorkManager"

            /**
             * Calendar.getInstance() is called per request, so each consumer gets a new calendar
             * set to the current time in the default zone and locale.
             */
            @Provides
            fun provideCalendar(): Calendar = Calendar.getInstance()

            @Provides
            fun provideMutex(): Mutex = Mutex()

            @SemaphorePermits(1)
            @Provides
            fun provideSemaphore(): Semaphore = Semaphore(1)

            @Provides
            fun provideReentrantLock(): ReentrantLock = ReentrantLock()

            @SdkProperty("CLIENT_APPLICATION_ID")
            @Provides
            fun provideClientApplicationId(appContext: Context): String = appContext.packageName

            @SdkProperty("LAN_SDK_VERSION")
            @Provides
            fun provideLanSdkVersion(): String {
                return "0.0.6"
            }

            @HttpInterceptorType("AUTHENTICATED")
            @Singleton
            @Provides
            fun provideAuthHttpInterceptor(
                @ModuleType("CORE_MODULE") logger: Logger,
                authenticationService: Provider<AuthenticationService>,
                @CoroutineContextType("IO_COROUTINE_CONTEXT")
                ioCoroutineContext: CoroutineContext
            ): HttpInterceptor {
                // The Provider lets the interceptor obtain AuthenticationService through get()
                // when it needs one, instead of requiring an instance when the interceptor is
                // built.
                return AuthHttpInterceptor(logger, authenticationService, ioCoroutineContext)
            }

            @Provides
            fun provideConnectivityManager(appContext: Context): ConnectivityManager {
                // The result of getSystemService is cast with a non-null cast, so a null service
                // would throw at injection time rather than produce a null field.
                return appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }

            @Provides
            fun providePowerManager(appContext: Context): PowerManager {
                return appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            }

            @ModuleType("CORE_MODULE")
            @Singleton
            @Provides
            fun provideCoreLogcatLogger(
                appContext: Context,
                logcatLoggingLevel: LogcatLoggingLevel,
                @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String,
                @CoroutineContextType("IO_COROUTINE_CONTEXT")
                ioCoroutineContext: CoroutineContext
            ): Logger {
                // Singleton scope means one logger per component; the key-value store, the
                // interceptor and provideWorkManager all receive this same instance through the
                // CORE_MODULE qualifier.
                return LogcatLogger(
                    appContext,
                    ioCoroutineContext,
                    prefixTag,
                    MODULE_NAME,
                    logcatLoggingLevel
                )
            }

            @ModuleType("CORE_MODULE")
            @Singleton
            @Provides
            fun provideCoreKeyValueStoreImpl(
                appContext: Context,
                @ModuleType("CORE_MODULE") logger: Logger,
                @CoroutineContextType("IO_COROUTINE_CONTEXT")
                ioCoroutineContext: CoroutineContext,
                liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
                mutex: Mutex,
                gson: Gson
            ): KeyValueStore {
                // The mutex parameter comes from the unscoped provideMutex, so this store receives
                // a Mutex of its own that no other consumer holds.
                return KeyValueStoreImpl(
                    appContext,
                    MODULE_NAME,
                    logger,
                    ioCoroutineContext,
                    liUncaughtExceptionHandler,
                    mutex,
                    gson
                )
            }

            /**
             * Scoped so the lookup and any initialization run at most once per component; later
             * requests reuse the first result.
             */
            @Provides
            @Singleton
            fun provideWorkManager(
                appContext: Context,
                @ModuleType("CORE_MODULE") logger: Logger,
                logcatLoggingLevel: LogcatLoggingLevel
            ): WorkManager? {
                // Stays null unless one of the two attempts below succeeds, which is what the
                // method returns on total failure.
                var workManager: WorkManager? = null

                // First try to get existing instance
                try {
                    // WorkManager.getInstance throws IllegalStateException when WorkManager has
                    // not been initialized, so reaching the return means the host already set it
                    // up and its configuration is kept.
                    workManager = WorkManager.getInstance(appContext)
                    logger.debug(MODULE_NAME, { usingExistingWorkManagerMessage })
                    return workManager
                } catch (e: IllegalStateException) {
                    // WorkManager not initialized, proceed with initialization
                }

                // Initialize WorkManager properly
                try {
                    // The SDK's log level picks WorkManager's minimum level: DEBUG maps to
                    // Log.VERBOSE, and any other level, such as INFO or ERROR, maps to Log.INFO.
                    val configuration = Configuration.Builder().apply {
                        if (logcatLoggingLevel == LogcatLoggingLevel.DEBUG) {
                            setMinimumLoggingLevel(Log.VERBOSE)
                        } else {
                            setMinimumLoggingLevel(Log.INFO)
                        }
                    }.build()

                    // initialize must run before getInstance; WorkManager.initialize throws
                    // IllegalStateException if WorkManager was already initialized, for instance
                    // by another thread in between, and that falls into the catch below.
                    WorkManager.initialize(appContext, configuration)
                    workManager = WorkManager.getInstance(appContext)
                    logger.debug(MODULE_NAME, { initializingWorkManagerMessage })
                } catch (e: Exception) {
                    // Errors are logged and swallowed so that building the component does not
                    // fail; workManager then stays null, or holds the instance if only the debug
                    // log threw.
                    logger.error(MODULE_NAME, { workManagerInitializationErrorMessage }, e)
                }

                return workManager
            }
        }
    }
}

package com.linkedin.audiencenetwork.core.logging

/**
 * The lowest level that is written to logcat, in ascending order.
 */
enum class LogcatLoggingLevel {
    /**
     * LogcatLogger compares levels by declaration order, so keep them ascending.
     */
    DEBUG, INFO, WARN, ERROR
}

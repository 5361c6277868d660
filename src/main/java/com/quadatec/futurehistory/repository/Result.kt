package com.quadatec.futurehistory.repository

/**
 * Generic result class, containing the request status and possibly the
 * resulting data.
 */

sealed class Result<T> private constructor(val value: T? = null, val message: String? = null) {
    class Success<T>(value: T) : Result<T>(value, null)
    /**
     * Unlike Error, Failure requires a value alongside the message.
     */
    class Failure<T>(message: String, value: T) : Result<T>(value, message)
    class Error<T>(message: String, value: T? = null) : Result<T>(value, message)
    /**
     * Empty may still carry a value.
     */
    class Empty<T>(value: T? = null) : Result<T>(value, null)
}

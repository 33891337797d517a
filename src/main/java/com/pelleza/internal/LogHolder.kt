/*
 * Logs errors with their throwable at error level under one fixed tag.
 */
package com.pelleza.internal

import android.util.Log

internal object LogHolder {

    object ErrorLogger {
        private const val TAG = "Pelleza"

        fun logError(throwable: Throwable, message: String) {
            Log.e(TAG, message, throwable)
        }
    }
}

package com.pelleza.internal

import android.net.Uri

/**
 * Hands the outcome of a file picker proxy launch back to the caller waiting under its request id.
 */
internal object FilePickerResultBridge {

    private val callbacks = mutableMapOf<Int, (Any) -> Unit>()

    /** Waits for the outcome under [requestId]: a Boolean for a permission, else a List<Uri>. */
    fun register(requestId: Int, callback: (Any) -> Unit) {
        callbacks[requestId] = callback
    }

    fun deliverResult(requestId: Int, granted: Boolean) {
        callbacks.remove(requestId)?.invoke(granted)
    }

    fun deliverResult(requestId: Int, uris: List<Uri>) {
        callbacks.remove(requestId)?.invoke(uris)
    }
}

/*
 * Runs one system request, chosen by the mode extra, and reports its outcome once to
 * FilePickerResultBridge under the request id extra. The request is a multi-document pick, a photo
 * capture into a Uri the caller supplies, or a runtime permission prompt. Launcher callbacks,
 * early exits and the error path all check and set hasResponded before delivering. As a result,
 * the first outcome wins and later ones only finish the activity. If the activity finishes without
 * having answered, onDestroy sends an empty list or a denial. Picker and camera modes report Uri
 * lists; permission mode reports a boolean.
 */
package com.pelleza.internal.workflow.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.pelleza.internal.FilePickerResultBridge
import com.pelleza.internal.LogHolder

internal class PlaidFilePickerProxyActivity : ComponentActivity() {

    /**
     * Guards every deliverResult call, so a request id gets at most one answer even when both a
     * launcher callback and onDestroy run.
     */
    private var hasResponded: Boolean = false
    /**
     * Falls back to 0 when the starting intent has no request id, and every delivery uses this
     * value.
     */
    private var currentRequestId: Int = DEFAULT_REQUEST_ID

    /**
     * Launchers are registered as field initializers, ahead of onCreate, because
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    private val getContentsLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            finishWithResult(uris)
        }

    private val takePictureLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(TakePictureContract()) { success ->
            val outputUri = intent.getParcelableExtra<Uri>(EXTRA_OUTPUT_URI)
            val result = if (success && outputUri != null) listOf(outputUri) else emptyList()
            finishWithResult(result)
        }

    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!hasResponded) {
                hasResponded = true
                FilePickerResultBridge.deliverResult(currentRequestId, isGranted)
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        currentRequestId = intent.getIntExtra(EXTRA_REQUEST_ID, DEFAULT_REQUEST_ID)
        super.onCreate(savedInstanceState)
        // After recreation the request is already in flight, and its result returns to the
        // re-registered launchers, so launching again would open a second picker.
        if (savedInstanceState != null) return

        try {
            when (intent.getStringExtra(EXTRA_MODE)) {
                MODE_GET_CONTENTS -> {
                    // A missing mime type falls back to matching every content type.
                    val mimeType = intent.getStringExtra(EXTRA_MIME_TYPE) ?: "*/*"
                    getContentsLauncher.launch(mimeType)
                }

                MODE_TAKE_PICTURE -> {
                    val outputUri = intent.getParcelableExtra<Uri>(EXTRA_OUTPUT_URI)
                    if (outputUri != null) {
                        takePictureLauncher.launch(outputUri)
                    } else {
                        // Without an output Uri there is nowhere for the camera to write, so the
                        // mode answers at once with an empty list.
                        finishWithResult(emptyList())
                    }
                }

                MODE_REQUEST_PERMISSION -> {
                    val permission = intent.getStringExtra(EXTRA_PERMISSION)
                    if (permission != null) {
                        permissionLauncher.launch(permission)
                    } else {
                        // A missing permission name is answered as a denial.
                        if (!hasResponded) {
                            hasResponded = true
                            FilePickerResultBridge.deliverResult(currentRequestId, false)
                        }
                        finish()
                    }
                }

                else -> {
                    if (intent.getStringExtra(EXTRA_MODE) == MODE_REQUEST_PERMISSION) {
                        if (!hasResponded) {
                            hasResponded = true
                            FilePickerResultBridge.deliverResult(currentRequestId, false)
                        }
                        finish()
                    } else {
                        // An absent or unrecognised mode ends with an empty Uri list.
                        finishWithResult(emptyList())
                    }
                }
            }
        } catch (exception: ActivityNotFoundException) {
            LogHolder.ErrorLogger.logError(
                exception,
                "PlaidFilePickerProxyActivity - no activity to handle picker",
            )
            // When no app handles the intent, the caller still gets the answer shape its mode
            // expects.
            if (intent.getStringExtra(EXTRA_MODE) == MODE_REQUEST_PERMISSION) {
                if (!hasResponded) {
                    hasResponded = true
                    FilePickerResultBridge.deliverResult(currentRequestId, false)
                }
                finish()
            } else {
                finishWithResult(emptyList())
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Report a denied or empty result if the activity finishes without having responded.
        if (!isFinishing || hasResponded) return

        hasResponded = true
        if (intent.getStringExtra(EXTRA_MODE) == MODE_REQUEST_PERMISSION) {
            FilePickerResultBridge.deliverResult(currentRequestId, false)
        } else {
            FilePickerResultBridge.deliverResult(currentRequestId, emptyList())
        }
    }

    /**
     * Each Uri gets read access granted to this app's own package. A SecurityException is logged
     * per Uri, the loop continues, and the full list is still delivered.
     */
    private fun finishWithResult(uris: List<Uri>) {
        if (!hasResponded) {
            hasResponded = true
            uris.forEach { uri ->
                try {
                    grantUriPermission(
                        packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                } catch (exception: SecurityException) {
                    LogHolder.ErrorLogger.logError(
                        exception,
                        "PlaidFilePickerProxyActivity - unable to extend uri grant",
                    )
                }
            }
            FilePickerResultBridge.deliverResult(currentRequestId, uris)
        }
        // Finishing happens even if an answer was already sent.
        finish()
    }

    /**
     * Adds the write-grant flag so the camera app may write the photo into the supplied Uri.
     */
    private class TakePictureContract : ActivityResultContracts.TakePicture() {
        override fun createIntent(context: Context, input: Uri): Intent {
            return super.createIntent(context, input).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    private companion object {
        /**
         * These keys and mode values must match those used by whatever builds the starting intent.
         */
        const val EXTRA_REQUEST_ID = "link_file_picker_request_id"
        const val EXTRA_MODE = "link_file_picker_mode"
        const val EXTRA_MIME_TYPE = "link_file_picker_mime_type"
        const val EXTRA_OUTPUT_URI = "link_file_picker_output_uri"
        const val EXTRA_PERMISSION = "link_file_picker_permission"
        const val DEFAULT_REQUEST_ID = 0

        const val MODE_GET_CONTENTS = "get_contents"
        const val MODE_TAKE_PICTURE = "take_picture"
        const val MODE_REQUEST_PERMISSION = "request_permission"
    }
}

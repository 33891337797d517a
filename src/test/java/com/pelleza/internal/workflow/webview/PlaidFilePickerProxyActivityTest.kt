/*
 * Drives the file picker proxy activity under Robolectric in each mode: picking content, taking a
 * picture and asking for a permission. Each test launches it with extras, answers the activity it
 * started or the permission it requested, then closes it and compares every outcome the result
 * bridge delivered. The bridge drops a callback once it fires, so the recorder registers itself
 * again after each delivery, and a second delivery for one launch would show in the list.
 */
package com.pelleza.internal.workflow.webview

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.core.os.bundleOf
import com.pelleza.internal.FilePickerResultBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Intent extra keys for the mode, the permission to ask for and the camera output Uri.
 */
private const val MODE = "link_file_picker_mode"
private const val PERMISSION = "link_file_picker_permission"
private const val OUTPUT = "link_file_picker_output_uri"

@RunWith(RobolectricTestRunner::class)
class PlaidFilePickerProxyActivityTest {

    /**
     * Every outcome delivered during one test, in order, across all launches of that test.
     */
    private val outcomes = mutableListOf<Any>()
    private val none = emptyList<Uri>()
    private val photo = Uri.parse("content://test/photo.jpg")

    /** Starts the activity as its caller does, recording all it delivers under [id]; 0 sends no id. */
    private fun launch(vararg extras: Pair<String, Any>, id: Int = 7): ActivityController<PlaidFilePickerProxyActivity> {
        // Registers before the activity exists, so nothing delivered during setup is missed.
        record(id)
        val intent = Intent(getApplication(), PlaidFilePickerProxyActivity::class.java).putExtras(bundleOf(*extras))
        // Leaving the id out lets a test check which id the activity falls back to.
        if (id != 0) intent.putExtra("link_file_picker_request_id", id)
        // setup() runs create, start and resume, so the picker or permission request has already
        // been made on return.
        return Robolectric.buildActivity(PlaidFilePickerProxyActivity::class.java, intent).setup()
    }

    private fun record(id: Int) {
        // Registers again after each call because deliverResult removes the callback before
        // invoking it.
        FilePickerResultBridge.register(id) { outcomes += it; record(id) }
    }

    /** Closes the activity and returns all it delivered, so a second delivery shows. */
    private fun close(controller: ActivityController<*>): List<Any> {
        // finish() before destroy makes this a real close rather than the recreation that the last
        // test covers.
        controller.get().finish()
        controller.pause().stop().destroy()
        return outcomes
    }

    private fun answer(controller: ActivityController<*>, resultCode: Int, data: Intent? = null): Intent {
        // Takes the intent the activity started for a result and feeds the answer back to it.
        val started = shadowOf(controller.get()).nextStartedActivityForResult.intent
        shadowOf(controller.get()).receiveResult(started, resultCode, data)
        return started
    }

    private fun answerPermission(controller: ActivityController<*>, result: Int) {
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        // Answers with the request code the activity used, as a user would.
        controller.get().onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(result))
    }

    @Test
    fun pickFiles_deliversChosenUris() {
        val picker = launch(MODE to "get_contents", "link_file_picker_mime_type" to "image/*")
        val file = Uri.parse("content://test/file.pdf")
        // Two items in clip data, so both must come back in order as one list.
        val chosen = ClipData.newRawUri(null, photo).apply { addItem(ClipData.Item(file)) }
        val started = answer(picker, RESULT_OK, Intent().apply { clipData = chosen })
        assertEquals(Intent.ACTION_GET_CONTENT, started.action)
        assertEquals("image/*", started.type)
        assertTrue(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals(listOf(listOf(photo, file)), close(picker))
    }

    @Test
    fun pickWithoutType_opensAnyType_andCancelDeliversEmptyList() {
        val picker = launch(MODE to "get_contents")
        // Without a mime type the picker asks for any type; cancelling gives one empty list.
        assertEquals("*/*", answer(picker, RESULT_CANCELED).type)
        assertEquals(listOf(none), close(picker))
    }

    @Test
    fun takePicture_deliversOutputUri() {
        val camera = launch(MODE to "take_picture", OUTPUT to photo)
        val started = answer(camera, RESULT_OK)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        assertEquals(photo, started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // The camera app needs write access to the output Uri to store the photo.
        assertTrue(started.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        assertEquals(listOf(listOf(photo)), close(camera))
    }

    @Test
    fun takePicture_cancelledOrWithoutOutputUri_deliversEmptyList() {
        // This launch is never closed, so its empty list comes from the cancel alone.
        answer(launch(MODE to "take_picture", OUTPUT to photo), RESULT_CANCELED)
        val noOutput = launch(MODE to "take_picture")
        // Without an output Uri no camera is started, yet an empty list is still delivered.
        assertNull(shadowOf(noOutput.get()).nextStartedActivityForResult)
        assertEquals(listOf(none, none), close(noOutput))
    }

    @Test
    fun requestPermission_asksAndDeliversAnswer() {
        val asking = launch(MODE to "request_permission", PERMISSION to CAMERA)
        answerPermission(asking, PERMISSION_GRANTED)
        assertEquals(listOf(true), close(asking))
    }

    @Test
    fun requestPermission_deniedOrUnnamedGivesFalse_andGrantedGivesTrueWithoutAsking() {
        answerPermission(launch(MODE to "request_permission", PERMISSION to CAMERA), PERMISSION_DENIED)
        // With no permission named, the outcome is false without any request being answered.
        close(launch(MODE to "request_permission"))
        shadowOf(getApplication()).grantPermissions(CAMERA)
        val granted = launch(MODE to "request_permission", PERMISSION to CAMERA)
        assertNull(shadowOf(granted.get()).lastRequestedPermission)
        // One list from three launches: denied, unnamed, already granted.
        assertEquals(listOf(false, false, true), close(granted))
    }

    @Test
    fun missingModeAndRequestId_deliverEmptyListUnderIdZero() {
        assertEquals(listOf(none), close(launch(id = 0)))
    }

    @Test
    fun noAppForPicker_logsErrorAndDeliversEmptyList() {
        // Makes starting an activity fail when nothing resolves the intent.
        shadowOf(getApplication()).checkActivities(true)
        assertEquals(listOf(none), close(launch(MODE to "get_contents")))
        val logged = ShadowLog.getLogs().single { it.type == Log.ERROR }
        assertEquals("PlaidFilePickerProxyActivity - no activity to handle picker", logged.msg)
    }

    @Test
    fun closedBeforeAnswer_deliversEmptyOutcomeOnce() {
        // Closing before an answer gives the mode's empty outcome: an empty list for a pick, false
        // for a permission.
        close(launch(MODE to "get_contents"))
        assertEquals(listOf(none, false), close(launch(MODE to "request_permission", PERMISSION to CAMERA)))
    }

    @Test
    fun recreatedActivity_opensNoSecondPicker() {
        val picker = launch(MODE to "get_contents")
        // Consumes the first picker start so the next check sees only starts made after
        // recreation.
        shadowOf(picker.get()).nextStartedActivityForResult
        picker.recreate()
        assertNull(shadowOf(picker.get()).nextStartedActivityForResult)
        // Recreation must neither reopen the picker nor deliver an outcome, so the caller keeps
        // waiting.
        assertTrue(outcomes.isEmpty())
    }
}

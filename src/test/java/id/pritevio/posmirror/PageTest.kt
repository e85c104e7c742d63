/*
 * Checks how the launched MainActivity's WebChromeClient answers the page. Camera requests follow
 * the CAMERA permission, location prompts are allowed and file inputs go through a picker. Back
 * presses ask the page for its state before acting. Robolectric records the activities the app
 * starts for a result, and the tests answer them with receiveResult as the system or a picker
 * would. The device is marked online before the launch, so the backend page is the one being
 * driven.
 */
package id.pritevio.posmirror

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's permission requests, its file input, the back button. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val a: MainActivity = Host.online(true).let { Host.launch().get() }
    private val web = Host.web(a)
    private val chrome = shadowOf(web).webChromeClient

    /**
     * Records what the app grants or whether it denies. It asks for the resources it was given and
     * reports the backend as its origin.
     */
    private class Request(private val res: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(MainActivity.BACKEND_URL)
        override fun getResources() = res
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /** Answers the system's permission screen as the user would. */
    private fun answerCamera(result: Int) {
        // The runtime permission request shows up as an activity started for a result, and its
        // names extra must hold CAMERA alone.
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), ask.getStringArrayExtra(names))
        // The reply carries the permission names and one result code each, the form Android's
        // permission request result takes.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(names, arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    /**
     * Without CAMERA the app asks the system first, then grants or denies the page's video capture
     * by the answer. A geolocation prompt for the backend is allowed.
     */
    @Test fun cameraFollowsThePermissionAndLocationIsAllowed() {
        val camera = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val denied = Request(camera)
        chrome.onPermissionRequest(denied)
        answerCamera(PackageManager.PERMISSION_DENIED)
        assertTrue(denied.denied)

        val allowed = Request(camera)
        chrome.onPermissionRequest(allowed)
        answerCamera(PackageManager.PERMISSION_GRANTED)
        assertArrayEquals(camera, allowed.granted)

        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        val held = Request(camera)
        chrome.onPermissionRequest(held)
        // With CAMERA already held, the grant comes at once, with no system answer needed.
        assertArrayEquals(camera, held.granted)

        var allow = false
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.BACKEND_URL, GeolocationPermissions.Callback { _, ok, _ -> allow = ok })
        assertTrue(allow)
    }

    /**
     * The chooser is accepted and starts an ACTION_GET_CONTENT for any type, even though the input
     * asks for images. A picked URI comes back as a one-element array, and a cancel comes back as
     * null.
     */
    @Test fun fileInputGetsThePickedFileOrNone() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Starts non-null, so the null after the cancel proves the callback ran.
        var files: Array<Uri>? = emptyArray()
        val picked = Uri.parse("content://media/external/images/1")
        assertTrue(chrome.onShowFileChooser(web, { files = it }, params))
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("*/*", pick.type)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), files)

        chrome.onShowFileChooser(web, { files = it }, params)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(files)
    }

    /** Presses back and gives the page's answer to the state script: "sidebar open|modal open". */
    @Suppress("DEPRECATION")
    private fun back(state: String): String {
        // onBackPressed evaluates a state script. The reply is a JSON string, hence the quotes, in
        // the form sidebar|modal with 1 for open.
        a.onBackPressed()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"$state\"")
        // The script evaluated in answer names the page action taken.
        return shadowOf(web).lastEvaluatedJavascript
    }

    /**
     * An open modal is closed first. With nothing open, the sidebar is opened, and with the
     * sidebar open the activity finishes. Offline, back finishes at once without asking the page.
     */
    @Test @Suppress("DEPRECATION") fun backClosesModalsOpensTheSidebarThenLeaves() {
        assertTrue(back("0|1").contains("closeAllModals"))
        assertTrue(back("0|0").contains("openSidebar"))
        assertFalse(a.isFinishing)
        back("1|0")
        assertTrue(a.isFinishing)

        Host.online(false)
        val offline = Host.launch().get()
        offline.onBackPressed()
        assertTrue(offline.isFinishing)
        assertNull(shadowOf(Host.web(offline)).lastEvaluatedJavascript)
    }
}

/*
 * Launches MainActivity under network states set by Host.online and checks which of the root's
 * three views shows: the WebView, the offline screen or the loading view. Network changes reach
 * the activity through the single ConnectivityManager callback it registered, and page errors
 * through its WebViewClient, so the tests call both directly. The last tests cover the system bars
 * after focus and what an activity recreate keeps.
 */
package id.pritevio.posmirror

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening, the offline screen, the connection watch, full screen, rotation. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {

    /**
     * Online, the backend URL loads under the loading view and both JavaScript interfaces are
     * added. Offline, the offline screen shows, the WebView is hidden and nothing loads.
     */
    @Test fun opensTheBackendOnlineAndTheOfflineScreenOffline() {
        Host.online(true)
        val a = Host.launch().get()
        val web = shadowOf(Host.web(a))
        assertEquals(MainActivity.BACKEND_URL, web.lastLoadedUrl)
        assertEquals(View.VISIBLE, Host.loadingView(a).visibility)
        assertEquals(View.GONE, Host.offlineView(a).visibility)
        assertNotNull(web.getJavascriptInterface("AndroidBT"))
        assertNotNull(web.getJavascriptInterface("AndroidAuth"))

        Host.online(false)
        val b = Host.launch().get()
        assertEquals(View.VISIBLE, Host.offlineView(b).visibility)
        assertEquals(View.GONE, Host.web(b).visibility)
        assertNull(shadowOf(Host.web(b)).lastLoadedUrl)
    }

    @Test fun offlineScreenRetriesOnlyOnceOnlineAndExits() {
        Host.online(false)
        val a = Host.launch().get()
        // Child 3 of the offline screen acts as the retry button here, and child 4 as the exit.
        val retry = Host.offlineView(a).getChildAt(3)
        // A retry while offline keeps the offline screen and loads nothing.
        retry.performClick()
        assertEquals(View.VISIBLE, Host.offlineView(a).visibility)
        assertNull(shadowOf(Host.web(a)).lastLoadedUrl)

        Host.online(true)
        retry.performClick()
        assertEquals(View.GONE, Host.offlineView(a).visibility)
        assertEquals(MainActivity.BACKEND_URL, shadowOf(Host.web(a)).lastLoadedUrl)

        Host.offlineView(a).getChildAt(4).performClick()
        assertTrue(a.isFinishing)
    }

    /**
     * Losing the network shows the offline screen, and getting it back hides it and reloads once.
     * Errors for other hosts are ignored. So are errors for backend subresources reported through
     * the request form with isForMainFrame false. The older error callback for a backend URL shows
     * the offline screen.
     */
    @Test fun connectionWatchFollowsTheNetworkAndBackendErrors() {
        Host.online(true)
        val a = Host.launch().get()
        val web = Host.web(a)
        Host.online(false)
        // Host.online(false) only changes the capabilities, and the callback is what tells the
        // activity.
        Host.networkCallback().onLost(Host.network())
        assertEquals(View.VISIBLE, Host.offlineView(a).visibility)

        Host.online(true)
        Host.networkCallback().onAvailable(Host.network())
        assertEquals(View.GONE, Host.offlineView(a).visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)

        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, -2, "lost", "https://other.example/x.js")
        assertEquals(View.GONE, Host.offlineView(a).visibility)
        client.onReceivedError(web, request(MainActivity.BACKEND_URL + "logo.png", false), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "lost"
        })
        assertEquals(View.GONE, Host.offlineView(a).visibility)
        client.onReceivedError(web, -2, "lost", MainActivity.BACKEND_URL + "app.js")
        assertEquals(View.VISIBLE, Host.offlineView(a).visibility)
    }

    /**
     * A fixed GET request for the error callback, in which only the URL and the main-frame flag
     * vary.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun focusHidesTheSystemBars() {
        Host.online(true)
        val a = Host.launch().get()
        // Cleared first, so the flags read after focus can only come from the activity.
        a.window.decorView.systemUiVisibility = 0
        a.onWindowFocusChanged(true)
        val flags = a.window.decorView.systemUiVisibility
        // Each flag is tested through its own mask, so other flags the activity sets don't matter.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN,
            flags and (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN))
    }

    /**
     * Recreated online, the entry pushed into history is current again and the WebView shows.
     * Recreated offline, the offline screen shows and the WebView is not visible.
     */
    @Test fun rotationRestoresTheWebOnlineAndShowsOfflineOffline() {
        Host.online(true)
        val controller = Host.launch()
        val page = MainActivity.BACKEND_URL + "#/kasir"
        shadowOf(Host.web(controller.get())).pushEntryToHistory(page)
        controller.recreate()
        val a = controller.get()
        assertEquals(page, Host.web(a).copyBackForwardList().currentItem?.url)
        assertEquals(View.VISIBLE, Host.web(a).visibility)
        assertEquals(View.GONE, Host.offlineView(a).visibility)

        Host.online(false)
        controller.recreate()
        assertEquals(View.VISIBLE, Host.offlineView(controller.get()).visibility)
        assertFalse(Host.web(controller.get()).visibility == View.VISIBLE)
    }
}

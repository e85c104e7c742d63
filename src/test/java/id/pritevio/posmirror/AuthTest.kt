/*
 * Runs MainActivity under Robolectric against a BackendStub built with the build's auto-login
 * account, and checks the sign-in token and the web version check. start() creates the stub and
 * marks the device online before any launch, and stop() closes the server after every test.
 * Robolectric's WebView does nothing by itself, so the tests act for it. Host.pageFinished reports
 * the page loaded, Host.settle runs the background work and whatever it posted, and answering the
 * evaluated script's callback stands for the page's reply.
 */
package id.pritevio.posmirror

import android.content.Context
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Against the backend stand-in: auto-login, logout, web UI update. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Null until start() runs, so stop() closes only a stub that was made.
     */
    private var backend: BackendStub? = null

    @After fun stop() { backend?.close() }

    /**
     * The stub must be up before the launch, because the launched activity already hands work to
     * its background thread, as changedWebVersionClearsTheCacheAndReloads shows by settling with
     * no page-finished call.
     */
    private fun start(password: String = BuildConfig.AUTO_LOGIN_PW): MainActivity {
        backend = BackendStub(BuildConfig.AUTO_LOGIN_ID, password)
        Host.online(true)
        return Host.launch().get()
    }


    /**
     * A second launch reuses the saved token without a new POST to the login route, so the stub's
     * count stays at 1.
     */
    @Test fun autoLoginSignsInOnceAndReusesAnAcceptedToken() {
        val a = start()
        Host.pageFinished(a)
        Host.settle(a)
        val web = shadowOf(Host.web(a))
        assertTrue(web.lastEvaluatedJavascript.contains("localStorage.setItem('servishp_token_v1',\"${Host.token()}\")"))
        // The reload waits for the injected script's callback.
        assertEquals(0, web.reloadInvocations)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertEquals(1, web.reloadInvocations)
        assertEquals(1, backend!!.logins.get())

        val saved = Host.token()
        val b = Host.launch().get()
        Host.pageFinished(b)
        Host.settle(b)
        assertTrue(shadowOf(Host.web(b)).lastEvaluatedJavascript.contains(saved!!))
        assertEquals(saved, Host.token())
        assertEquals(1, backend!!.logins.get())
    }

    /**
     * The stub answers 401, so no token is stored and the WebView stays shown with the backend's
     * own login page.
     */
    @Test fun refusedLoginShowsTheLoginPage() {
        val a = start(password = "wrong")
        Host.pageFinished(a)
        assertEquals(View.VISIBLE, Host.loadingView(a).visibility)
        Host.settle(a)
        assertEquals(View.GONE, Host.loadingView(a).visibility)
        assertEquals(1, backend!!.logins.get())
        assertNull(Host.token())
        assertEquals(View.VISIBLE, Host.web(a).visibility)
    }

    /**
     * onLogout is called as page script would call it through AndroidAuth. On the next launch no
     * script is evaluated and the loading view is already gone once the page finishes.
     */
    @Test fun logoutStopsAutoLogin() {
        val a = start()
        val auth = shadowOf(Host.web(a)).getJavascriptInterface("AndroidAuth") as MainActivity.AuthBridge
        assertTrue(auth.isAutoLogin())
        Host.pageFinished(a)
        Host.settle(a)
        assertTrue(Host.token() != null)

        auth.onLogout()
        Host.settle(a)
        assertNull(Host.token())
        val b = Host.launch().get()
        Host.pageFinished(b)
        assertEquals(View.GONE, Host.loadingView(b).visibility)
        assertNull(shadowOf(Host.web(b)).lastEvaluatedJavascript)
        assertEquals(1, backend!!.logins.get())
    }

    /**
     * The first launch stores the served version without reloading, and a relaunch with the same
     * version does nothing. Once the stub serves "2", the next launch clears the cache, reloads
     * once and stores the new version.
     */
    @Test fun changedWebVersionClearsTheCacheAndReloads() {
        val a = start()
        val versions = Host.app.getSharedPreferences(MainActivity.PREFS_WEB_VERSION, Context.MODE_PRIVATE)
        Host.settle(a)
        assertEquals("1", versions.getString("version", null))
        assertEquals(0, shadowOf(Host.web(a)).reloadInvocations)

        val same = Host.launch().get()
        Host.settle(same)
        assertEquals(0, shadowOf(Host.web(same)).reloadInvocations)

        // The stub writes this value into the page's style.css?v= link.
        backend!!.version = "2"
        val changed = Host.launch().get()
        Host.settle(changed)
        assertTrue(shadowOf(Host.web(changed)).wasClearCacheCalled())
        assertEquals(1, shadowOf(Host.web(changed)).reloadInvocations)
        assertEquals("2", versions.getString("version", null))
    }
}

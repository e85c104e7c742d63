package id.pritevio.posmirror

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part for the tests and the start: the device's network, the launch, the views. */
object Host {
    val app: Context get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun online(on: Boolean) {
        val nc = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, nc)
    }

    fun network() = cm.activeNetwork!!
    fun networkCallback(): ConnectivityManager.NetworkCallback = shadowOf(cm).networkCallbacks.single()

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun root(a: MainActivity) = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    fun web(a: MainActivity) = root(a).getChildAt(0) as WebView
    fun offlineView(a: MainActivity) = root(a).getChildAt(1) as LinearLayout
    fun loadingView(a: MainActivity): View = root(a).getChildAt(2)

    /** The backend page finished loading: Robolectric's WebView does not say so by itself. */
    fun pageFinished(a: MainActivity) = shadowOf(web(a)).webViewClient.onPageFinished(web(a), MainActivity.BACKEND_URL)

    /** The sign-in token that the app keeps in prefs pos_auth. */
    fun token() = app.getSharedPreferences(MainActivity.PREFS_AUTH, Context.MODE_PRIVATE).getString("token", null)

    /** Waits for the work that [a] handed to its background thread, then runs what it posted back. */
    fun settle(a: MainActivity) {
        val bg = MainActivity::class.java.getDeclaredField("bg").apply { isAccessible = true }.get(a) as ExecutorService
        bg.submit {}.get(15, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun screen(a: MainActivity): String {
        fun shown(v: View) = if (v.visibility == View.VISIBLE) "shown" else "hidden"
        return "web ${shown(web(a))}, loading ${shown(loadingView(a))}, offline ${shown(offlineView(a))}; " +
            "loaded URL: ${shadowOf(web(a)).lastLoadedUrl}"
    }
}

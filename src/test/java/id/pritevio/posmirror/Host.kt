package id.pritevio.posmirror

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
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

    /** Runs the main looper until [done] holds: the app's background work answers on it. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun screen(a: MainActivity): String {
        fun shown(v: View) = if (v.visibility == View.VISIBLE) "shown" else "hidden"
        return "web ${shown(web(a))}, loading ${shown(loadingView(a))}, offline ${shown(offlineView(a))}; " +
            "loaded URL: ${shadowOf(web(a)).lastLoadedUrl}"
    }
}

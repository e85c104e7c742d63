/*
 * Runs the backend's web POS page in a full-screen WebView and connects it to native features.
 * Network state controls what is shown: loadOrBlock, the connectivity callback and the page-load
 * error hooks switch between the WebView, an offline panel and a loading cover, all stacked in one
 * FrameLayout. After the first backend page finishes loading, tryAutoLogin checks or fetches a
 * token on a single background thread, writes it into the page's localStorage and reloads. The
 * page can switch auto-login off through AuthBridge, and it drives a paired thermal printer
 * through BtBridge, which returns a JSON string from every call. Each onResume also polls the
 * backend's asset version and clears the WebView cache when that version changes.
 */
package id.pritevio.posmirror

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds every view in code rather than from XML. Its mutable fields are read and written on the
 * main thread, except the Bluetooth fields, which the JavaScript bridge touches from another
 * thread.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Endpoints, preference file names and keys shared by the auto-login, version-check and
     * printer code.
     */
    companion object {
        /**
         * Both the page loaded at start and the prefix isBackendUrl tests first. Because of the
         * trailing slash, a bare-host URL without the slash misses the prefix test and is matched
         * by the parsed comparison instead.
         */
        const val BACKEND_URL = "https://backend.example/"
        /**
         * API paths are appended directly, so "/auth/login" becomes API_BASE followed by
         * "/auth/login".
         */
        const val API_BASE = "https://backend.example/api"
        const val PREFS_AUTH = "pos_auth"
        const val PREFS_WEB_VERSION = "pos_web_version"
        /**
         * The localStorage key under which tryAutoLogin stores the access token inside the page.
         */
        const val TOKEN_KEY = "servishp_token_v1"
        /**
         * The service record UUID that connect() passes to createRfcommSocketToServiceRecord when
         * it opens the printer socket.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    private lateinit var offlineView: LinearLayout
    /**
     * Set only by showOffline and cleared only by showOnline. loadOrBlock reads it to decide
     * whether to reload, and the network callbacks act only while it is true.
     */
    private var isOfflineShown = false
    /**
     * The pending WebView file-chooser callback. It must be answered exactly once, with either
     * URIs or null.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null

    // Auto-login tracking (supaya tombol Keluar tidak auto-masuk lagi)
    private var autoLoginChecked = false     // sudah pernah coba sekali di sesi ini
    /**
     * True from the moment the background login job is queued until its UI-thread result runs. It
     * keeps a second onPageFinished from ending the loading cover too early.
     */
    private var autoLoginInFlight = false
    /**
     * Once true, it stays true for the life of the activity. The loading cover is never shown
     * again, and onPageFinished stops starting tryAutoLogin.
     */
    private var firstScreenResolved = false
    private lateinit var loadingView: LinearLayout
    /**
     * One thread, so the auto-login job and the version checks run one at a time in submission
     * order. onDestroy shuts it down.
     */
    private val bg = Executors.newSingleThreadExecutor()

    private fun autoLoginPrefs() = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE)
    /**
     * Both build-time credentials must be non-blank. If either is blank, tryAutoLogin goes
     * straight to the first screen, and isAutoLogin reports false to the page.
     */
    private fun autoLoginEnabled(): Boolean =
        BuildConfig.AUTO_LOGIN_ID.isNotBlank() && BuildConfig.AUTO_LOGIN_PW.isNotBlank()

    /**
     * Sends a GET when jsonBody is null and a JSON POST otherwise, then returns the pair (HTTP
     * status, body text). Any exception becomes -1 with the exception message, so callers can tell
     * a transport failure from a real status.
     */
    private fun postToApi(path: String, jsonBody: JSONObject?): Pair<Int, String> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(API_BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = if (jsonBody == null) "GET" else "POST"
                connectTimeout = 12000; readTimeout = 12000
                setRequestProperty("Accept", "application/json")
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read. Reading the status is what
                    // completes the request.
                    outputStream.use { it.write(jsonBody.toString().toByteArray(Charset.forName("UTF-8"))) }
                }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null. In that case the body
            // becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            code to body
        } catch (e: Exception) {
            -1 to (e.message ?: "error")
        } finally {
            // Runs on every path, including the early returns and the catch.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Called from onPageFinished until the first screen is resolved. Trace of a success: the first
     * page finish sets checked and in-flight, and the background job stores the token and reloads.
     * The second page finish sees checked and not in flight, so it calls resolveFirstScreen and
     * the cover drops. Every failure path also ends in resolveFirstScreen.
     */
    private fun tryAutoLogin() {
        if (firstScreenResolved) return
        // Sudah pernah coba sekali di sesi ini dan tidak sedang berjalan -> langsung ke login
        if (autoLoginChecked || autoLoginInFlight) {
            // While the background job is still running, this returns without resolving, so the
            // loading cover stays up until the job reports back.
            if (autoLoginChecked && !autoLoginInFlight) resolveFirstScreen()
            return
        }
        autoLoginChecked = true
        // Missing credentials or no validated network leave the page on its own login screen.
        if (!autoLoginEnabled() || !isOnline()) { resolveFirstScreen(); return }
        val sp = autoLoginPrefs()
        // Jika tombol Keluar pernah ditekan (token dihapus), jangan auto-login lagi -> tampilkan login
        if (sp.getBoolean("auto_login_off", false)) { resolveFirstScreen(); return }
        // A token saved by an earlier successful run. It is checked first, so a valid one avoids
        // sending the password again.
        val cached = sp.getString("token", null)
        autoLoginInFlight = true
        bg.execute {
            var token: String? = null
            if (!cached.isNullOrBlank()) {
                // The cached token counts as valid only if /auth/me answers 2xx with it as a
                // Bearer header. Any exception counts as invalid.
                val ok = try {
                    (URL("$API_BASE/auth/me").openConnection() as HttpURLConnection).run {
                        requestMethod = "GET"; connectTimeout = 10000; readTimeout = 10000
                        setRequestProperty("Authorization", "Bearer $cached")
                        (responseCode in 200..299).also { disconnect() }
                    }
                } catch (_: Exception) { false }
                if (ok) token = cached
            }
            if (token == null) {
                // Falls back to a fresh login when no cached token exists or the cached one was
                // rejected.
                val body = JSONObject()
                    .put("identifier", BuildConfig.AUTO_LOGIN_ID.trim())
                    .put("password", BuildConfig.AUTO_LOGIN_PW)
                    .put("remember", true)
                val (code, resp) = postToApi("/auth/login", body)
                if (code in 200..299) {
                    // Only a 2xx response carrying a non-blank access_token yields a token.
                    // Unparsable JSON or an empty field both leave it null.
                    token = try { JSONObject(resp).optString("access_token").takeIf { it.isNotBlank() } } catch (_: Exception) { null }
                }
            }
            val finalToken = token
            // Flag changes and WebView calls must happen on the main thread, so the result is
            // handed back there.
            runOnUiThread {
                autoLoginInFlight = false
                if (finalToken.isNullOrBlank()) { resolveFirstScreen(); return@runOnUiThread }
                // Persists the token so the next session tries it first through /auth/me.
                sp.edit()
                    .putString("token", finalToken)
                    .putString("", BuildConfig.AUTO_LOGIN_ID.trim())
                    .putLong("", System.currentTimeMillis())
                    .apply()
                // JSONObject.quote escapes the token into a JavaScript string literal. The
                // callback reloads whether the script returned 1 or 0, and that reload fires
                // onPageFinished, which then resolves the first screen.
                web.evaluateJavascript(
                    "(function(){try{localStorage.setItem('$TOKEN_KEY'," +
                        JSONObject.quote(finalToken) + ");return 1;}catch(e){return 0;}})()"
                ) { web.reload() }
            }
        }
    }

    // ---------- IZIN KAMERA ----------
    private var pendingPermReq: PermissionRequest? = null
    /**
     * Answers the WebView request parked by onPermissionRequest, then clears it so the same
     * request is not answered twice.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingPermReq?.grant(pendingPermReq?.resources) else pendingPermReq?.deny()
        pendingPermReq = null
    }

    // ---------- BLUETOOTH (printer thermal via RFCOMM) ----------
    @Volatile private var btSocket: BluetoothSocket? = null
    @Volatile private var btName: String = ""
    @Volatile private var btMac: String = ""

    // Izin BT (Android 12+) — diminta saat dipanggil dari halaman web
    private val btPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* hasil dicek saat dipakai */ }
    private val btEnable = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { /* user enable */ }

    // ---------- FILE PICKER ----------
    private val filePick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        fileCb?.onReceiveValue(if (uri != null) arrayOf(uri) else null); fileCb = null
    }

    // ---------- AUTO-UPDATE UI WEB TANPA BUILD ULANG APK ----------
    // Baca nilai ?v= dari halaman backend, simpan yang terakhir; bila berubah,
    // cache WebView di-clear + reload. Dicek saat onResume (dengan jeda minimal).
    private var lastVersionCheck = 0L
    /**
     * Throttle for checkFrontendUpdate. For example, resuming at t and again at t+30 s runs only
     * the first check.
     */
    private val VERSION_CHECK_MIN_GAP_MS = 60_000L

    /** Ambil signature versi halaman backend: nilai ?v= dari style.css / script(-N).js. */
    private fun fetchFrontendVersion(): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(BACKEND_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 8000; readTimeout = 8000
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache"); setRequestProperty("Pragma", "no-cache")
            }
            // Returning from inside try still runs the finally block that disconnects.
            if (conn.responseCode !in 200..299) return null
            val html = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val re = Regex("(?:style\\.css|script-[0-9]+\\.js|script\\.js)\\?v=([A-Za-z0-9._-]+)")
            re.find(html)?.groupValues?.getOrNull(1)
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Bila versi berubah dari yang tersimpan -> clear cache + reload. */
    private fun checkFrontendUpdate() {
        // The timestamp is updated before the online test, so an offline resume still uses up the
        // 60-second window.
        val now = System.currentTimeMillis()
        if (now - lastVersionCheck < VERSION_CHECK_MIN_GAP_MS) return
        lastVersionCheck = now
        if (!isOnline()) return
        bg.execute {
            val v = fetchFrontendVersion() ?: return@execute
            val sp = getSharedPreferences(PREFS_WEB_VERSION, MODE_PRIVATE)
            val known = sp.getString("version", null)
            // The first version ever seen is only recorded. There is no earlier value to compare
            // against, so nothing reloads.
            if (known == null) { sp.edit().putString("version", v).apply(); return@execute }
            if (v == known) return@execute
            sp.edit().putString("version", v).apply()
            runOnUiThread {
                // clearCache(true) also deletes disk-cached files, so the reload fetches the new
                // assets.
                try { web.clearCache(true); web.reload() } catch (_: Exception) {}
            }
        }
    }

    /**
     * isClickable makes the cover swallow touches instead of passing them to the WebView beneath
     * it. onCreate adds it last, so it sits on top.
     */
    private fun buildLoadingView(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#0F172A"))
            isClickable = true
            val logo = TextView(this@MainActivity).apply {
                text = ""; textSize = 48f; gravity = Gravity.CENTER
            }
            val txt = TextView(this@MainActivity).apply {
                text = "Sedang masuk…"; textSize = 16f; setTextColor(Color.parseColor("#CBD5E1")); gravity = Gravity.CENTER
            }
            addView(logo); addView(txt)
        }
    }

    // ---------- ONLINE / DISCONNECT ----------
    private var connMgr: ConnectivityManager? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Cek koneksi AKTIF.
     * Return true hanya bila benar-benar online (VALIDATED = internet benar-benar terverifikasi).
     */
    private fun isOnline(): Boolean {
        // Before onCreate sets connMgr, or if the service is missing, the device counts as
        // offline.
        val cm = connMgr ?: return false
        return try {
            val net = cm.activeNetwork ?: return false
            val nc = cm.getNetworkCapabilities(net) ?: return false
            // Requires both INTERNET and VALIDATED plus one of four transports. A Wi-Fi network
            // that has not passed validation, such as one behind a sign-in portal, therefore reads
            // as offline.
            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                     nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                     nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                     nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
        } catch (_: Exception) { false }
    }

    /**
     * Posted to the UI thread because WebViewClient and network callbacks call it too. It also
     * hides the loading cover so the offline panel is visible.
     */
    private fun showOffline() {
        runOnUiThread {
            isOfflineShown = true
            offlineView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            web.visibility = View.GONE
        }
    }
    /**
     * The loading cover is hidden only after the first screen is resolved. While auto-login runs,
     * the cover stays over the now-visible WebView.
     */
    private fun showOnline() {
        runOnUiThread {
            isOfflineShown = false
            offlineView.visibility = View.GONE
            web.visibility = View.VISIBLE
            if (firstScreenResolved) loadingView.visibility = View.GONE
        }
    }

    /**
     * WIFI & INTERNET HARUS JALAN supaya APK bisa dipakai.
     * Cek koneksi AKTIF dulu — kalau mati: STOP loading dan tampilkan offline.
     *     Saat online: muat backend (atau reload bila sebelumnya offline).
     */
    private fun loadOrBlock() {
        // Entry point for onCreate, onResume, the retry button and the network callbacks.
        if (isOnline()) {
            // Captured before showOnline clears the flag. Otherwise the reload decision below
            // would never see the offline state.
            val wasOffline = isOfflineShown
            showOnline()
            if (!firstScreenResolved) loadingView.visibility = View.VISIBLE
            val cur = try { web.url ?: "" } catch (_: Exception) { "" }
            // When the page is already on the backend, it reloads only after an offline spell, so
            // ordinary resumes do not reload. An empty URL or any other site loads the backend
            // root.
            if (cur.isNotEmpty() && isBackendUrl(cur)) {
                if (wasOffline) web.reload()
            } else {
                web.loadUrl(BACKEND_URL)
            }
        } else {
            // Offline -> matikan fungsi web sepenuhnya.
            try { web.stopLoading() } catch (_: Exception) {}
            showOffline()
        }
    }

    /**
     * Idempotent. The flag is set on the calling thread before the UI work is posted, so a second
     * call returns at once.
     */
    private fun resolveFirstScreen() {
        if (firstScreenResolved) return
        firstScreenResolved = true
        runOnUiThread {
            loadingView.visibility = View.GONE
            if (!isOfflineShown) web.visibility = View.VISIBLE
        }
    }

    // Pantau perubahan koneksi (onAvailable / onCapabilitiesChanged / onLost / onUnavailable).
    private fun registerNetworkCallback() {
        val cm = connMgr ?: return
        // Drops any earlier callback first, so calling this again does not stack duplicate
        // callbacks.
        try { netCallback?.let { cm.unregisterNetworkCallback(it) } } catch (_: Exception) {}
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Reacts only while the offline panel is up. Otherwise every capability change on
                // a working network would rerun loadOrBlock.
                runOnUiThread { if (isOfflineShown) loadOrBlock() }
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                runOnUiThread { if (isOfflineShown) loadOrBlock() }
            }
            override fun onLost(network: Network) {
                runOnUiThread {
                    // Pastikan memang benar-benar offline sebelum turun (hindari salah deteksi).
                    if (!isOnline()) {
                        try { web.stopLoading() } catch (_: Exception) {}
                        showOffline()
                    }
                }
            }
            override fun onUnavailable() { runOnUiThread { showOffline() } }
        }
        netCallback = cb
        try {
            // The callback watches any network that has the INTERNET capability, without requiring
            // validation.
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(req, cb)
        } catch (_: Exception) {}
    }

    /**
     * Effective default port for a scheme. For example, "HTTPS" gives 443, and anything other than
     * http or https gives -1.
     */
    private fun defaultPort(scheme: String?): Int = when {
        scheme.equals("https", true) -> 443
        scheme.equals("http", true) -> 80
        else -> -1
    }

    private fun isBackendUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        if (url.startsWith(BACKEND_URL)) return true
        return try {
            val u = Uri.parse(url); val b = Uri.parse(BACKEND_URL)
            if (u.scheme.isNullOrEmpty() || !u.scheme.equals(b.scheme, true)) return false
            if (u.host.isNullOrEmpty() || !u.host.equals(b.host, true)) return false
            val up = if (u.port != -1) u.port else defaultPort(u.scheme)
            val bp = if (b.port != -1) b.port else defaultPort(b.scheme)
            up == bp
        } catch (_: Exception) { false }
    }

    /**
     * Returns true when the URL has been handed to another app and the WebView must not load it.
     * It returns false to let the WebView load it.
     */
    private fun handleExternalUrl(url: String): Boolean {
        if (url.isEmpty()) return false
        val lower = url.lowercase(Locale.ROOT)
        if (isBackendUrl(url)) return false
        val special = lower.startsWith("whatsapp://") || lower.startsWith("tel:") ||
                lower.startsWith("mailto:") || lower.startsWith("sms:") ||
                lower.startsWith("intent://") || lower.startsWith("intent:")
        val isHttp = lower.startsWith("http://") || lower.startsWith("https://")
        // A URL that is neither a listed scheme nor http(s), for example about:blank or data:, is
        // left to the WebView.
        if (!special && (!isHttp || isBackendUrl(url))) return false
        try {
            // intent: URIs are parsed into a real Intent. BROWSABLE is added and the explicit
            // component and selector are cleared, so resolution goes through activities that
            // accept browsable intents.
            val intent = if (lower.startsWith("intent:")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
            } else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK makes the target app open in its own task.
            startActivity(intent.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (e: Exception) {
            try {
                if (lower.startsWith("whatsapp://")) {
                    val m = Regex("[?&]phone=([0-9]+)").find(url)
                    val phone = m?.groupValues?.getOrNull(1) ?: ""
                    val wa = if (phone.isNotEmpty()) "https://wa.me/$phone" else "https://wa.me/"
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(wa)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                } else {
                    Toast.makeText(this, "Tidak ada aplikasi untuk membuka link", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {}
        }
        // Returns true even when nothing could open the URL, so the WebView never tries to load an
        // external scheme itself.
        return true
    }

    /**
     * Starts hidden. Retry reruns loadOrBlock, and Keluar finishes the activity.
     */
    private fun buildOfflineView(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#0F172A"))
            setPadding(64, 64, 64, 64)
            visibility = View.GONE
            val emoji = TextView(this@MainActivity).apply {
                text = ""; textSize = 64f; gravity = Gravity.CENTER
            }
            val title = TextView(this@MainActivity).apply {
                text = "Tidak Ada Koneksi Internet"; textSize = 22f
                setTextColor(Color.WHITE); gravity = Gravity.CENTER
            }
            val sub = TextView(this@MainActivity).apply {
                text = "APK POS Pritevio ini hanya bisa dijalankan saat online.\n" +
                        "Aktifkan WiFi / Data seluler, lalu coba lagi."
                textSize = 15f; setTextColor(Color.parseColor("#CBD5E1")); gravity = Gravity.CENTER
            }
            val btn = Button(this@MainActivity).apply {
                text = "🔄 Coba Lagi"; setOnClickListener { loadOrBlock() }
            }
            val exit = Button(this@MainActivity).apply {
                text = "Keluar"; setOnClickListener { finish() }
            }
            addView(emoji); addView(title); addView(sub); addView(btn); addView(exit)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be set before any isOnline call below, because isOnline treats a null manager as
        // offline.
        connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        // Children are stacked in this order: WebView, offline panel, loading cover. Later
        // children draw on top.
        root = FrameLayout(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
        web = WebView(this).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); keepScreenOn = true }
        root.addView(web)

        offlineView = buildOfflineView()
        root.addView(offlineView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        loadingView = buildLoadingView()
        root.addView(loadingView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        setContentView(root)
        hideSystemBars()

        val s = web.settings
        // DOM storage lets localStorage work, which tryAutoLogin writes the token into.
        s.javaScriptEnabled = true; s.domStorageEnabled = true; s.databaseEnabled = true
        s.allowFileAccess = true; s.allowContentAccess = true
        s.mediaPlaybackRequiresUserGesture = false; s.loadsImagesAutomatically = true
        s.useWideViewPort = true; s.loadWithOverviewMode = true
        s.cacheMode = WebSettings.LOAD_DEFAULT; s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // With multiple windows enabled, window.open and target=_blank go through onCreateWindow
        // below.
        s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(true)

        // Registers the printer bridge under the JavaScript name AndroidBT. Only its
        // @JavascriptInterface methods are callable from the page.
        try { web.addJavascriptInterface(BtBridge(), "AndroidBT") } catch (_: Exception) {
            Toast.makeText(this, "Gagal pasang bridge printer", Toast.LENGTH_SHORT).show()
        }
        try { web.addJavascriptInterface(AuthBridge(), "AndroidAuth") } catch (_: Exception) {}

        web.webViewClient = object : WebViewClient() {
            // Older overload, taking the URL as a string.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleExternalUrl(url)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Sub-frame navigations always stay in the WebView. Only main-frame navigations
                // are checked for external handling.
                return try { if (!request.isForMainFrame) return false; handleExternalUrl(request.url.toString()) } catch (_: Exception) { false }
            }
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // A failed load of a backend URL switches to the offline panel. Other sites keep
                // the default behaviour.
                if (isBackendUrl(failingUrl)) showOffline() else super.onReceivedError(view, errorCode, description, failingUrl)
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures count, so a broken image or script on the backend page
                // does not blank the screen.
                if (request.isForMainFrame && isBackendUrl(request.url.toString())) showOffline() else super.onReceivedError(view, request, error)
            }
            // Ignores pages from other hosts and loads that finish while offline.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Halaman backend selesai dimuat & online -> tampilkan web, lalu coba auto-login.
                if (isBackendUrl(url) && isOnline()) {
                    // Until the first screen is resolved, each finished backend load goes through
                    // tryAutoLogin. After that, it only confirms the resolved state.
                    showOnline(); if (!firstScreenResolved) tryAutoLogin() else resolveFirstScreen()
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // A request that includes video or audio capture waits on the runtime CAMERA
            // permission, parking the request if the permission is missing. All other resources
            // are granted at once.
            override fun onPermissionRequest(request: PermissionRequest) {
                val res = request.resources
                // With no resource list, the request falls back to the default WebChromeClient
                // handling.
                if (res == null) { super.onPermissionRequest(request); return }
                val needCam = res.any {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                }
                if (needCam) {
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(res)
                    } else { pendingPermReq = request; camPerm.launch(Manifest.permission.CAMERA) }
                } else request.grant(res)
            }
            // Allows location for the asking origin without retaining the decision, so the same
            // origin can be asked again later.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) { callback.invoke(origin, true, false) }

            // tmp is never attached to the layout. Its client sends the popup's navigations
            // through handleExternalUrl, so external links open in other apps.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                return try {
                    val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                    val tmp = WebView(view.context)
                    tmp.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean = handleExternalUrl(url)
                        override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean = handleExternalUrl(request.url.toString())
                    }
                    // Setting the transport and sending the message completes the new-window
                    // handshake. Returning true tells WebView that a window was supplied.
                    transport.webView = tmp; resultMsg.sendToTarget(); true
                } catch (_: Exception) { false }
            }

            override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                fileCb?.onReceiveValue(null); fileCb = cb
                return try { filePick.launch("*/*"); true } catch (_: Exception) { fileCb = null; false }
            }
        }

        // Registered before the first load so offline transitions are caught from the start.
        registerNetworkCallback()
        // After recreation, the WebView history is restored instead of reloading the backend, but
        // only when the device is online.
        if (savedInstanceState != null) {
            if (isOnline()) { web.restoreState(savedInstanceState); showOnline() } else showOffline()
        } else loadOrBlock()
    }

    /**
     * Runs on every return to the foreground. loadOrBlock reloads only after an offline spell, and
     * the version check is throttled by VERSION_CHECK_MIN_GAP_MS.
     */
    override fun onResume() { super.onResume(); loadOrBlock(); checkFrontendUpdate() }
    /**
     * Guarded because a save can happen before onCreate has created the WebView.
     */
    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); if (::web.isInitialized) web.saveState(out) }

    /**
     * shutdownNow interrupts a running auto-login or version job and drops queued ones. The
     * printer socket is closed here as well.
     */
    override fun onDestroy() {
        try { netCallback?.let { connMgr?.unregisterNetworkCallback(it) } } catch (_: Exception) {}
        try { btSocket?.close() } catch (_: Exception) {}
        try { bg.shutdownNow() } catch (_: Exception) {}
        super.onDestroy()
    }

    // ---------- BACK BUTTON ----------
    // Tekan sekali -> buka sidebar (menu). Tekan lagi saat sidebar terbuka -> keluar app.
    // Urutan: 1) tutup modal/scan (jika ada yang terbuka), 2) buka sidebar (jika tertutup),
    //         3) keluar app (jika sidebar sudah terbuka / offline).
    @Deprecated("back")
    override fun onBackPressed() {
        // While offline, or before the WebView exists, Back falls through to the default, which
        // finishes the activity.
        if (isOfflineShown || !::web.isInitialized) { super.onBackPressed(); return }
        // evaluateJavascript is asynchronous, so this method returns at once. The real Back
        // handling, including the later super.onBackPressed, happens in the result callback.
        try {
            // Cek dulu: apakah ada modal terbuka atau sidebar terbuka.
            web.evaluateJavascript(
                "(function(){try{" +
                "var s=document.getElementById('sidebar');" +
                "var o=(s&&s.classList.contains('open'))?1:0;" +
                "var m=document.querySelector('.modal-bg:not(.hidden)')?1:0;" +
                "return o+'|'+m;" +
                "}catch(e){return '0|0';}})()"
            ) { raw ->
                var sidebarOpen = false
                var modalOpen = false
                try {
                    // The script's string result arrives JSON-encoded with surrounding quotes, for
                    // example "\"0|1\"". After the quotes are stripped it splits into sidebar "0"
                    // and modal "1", which closes the modals.
                    var r = (raw ?: "").trim()
                    if (r.length >= 2 && r.startsWith("\"") && r.endsWith("\"")) {
                        r = r.substring(1, r.length - 1).replace("", "").replace("\\\"", "\"")
                    }
                    val parts = r.split("|")
                    sidebarOpen = parts.getOrNull(0)?.trim() == "1"
                    modalOpen = parts.getOrNull(1)?.trim() == "1"
                } catch (e: Exception) {
                    // Gagal membaca status -> buka sidebar saja.
                    try {
                        web.evaluateJavascript(
                            "(function(){try{" +
                            "if(typeof openSidebar==='function'){openSidebar();return 1;}" +
                            "var s=document.getElementById('sidebar');if(s)s.classList.add('open');return 1;" +
                            "}catch(e){return 0;}})()", null)
                    } catch (_: Exception) {}
                    // If the status cannot be parsed, the callback opens the sidebar and stops
                    // there, so it never exits the app.
                    return@evaluateJavascript
                }

                if (modalOpen) {
                    // Ada modal terbuka -> tutup SEMUA modal (bukan keluar app).
                    try {
                        web.evaluateJavascript(
                            "(function(){try{" +
                            "if(typeof closeAllModals==='function'){closeAllModals();}" +
                            "else{document.querySelectorAll('.modal-bg').forEach(function(x){x.classList.add('hidden')});}" +
                            "if(typeof closeScan==='function'){try{closeScan();}catch(_){}}" +
                            "}catch(e){} return 1;})()", null)
                    } catch (_: Exception) {}
                } else if (!sidebarOpen) {
                    // Sidebar tertutup -> buka sidebar (entry menu).
                    try {
                        web.evaluateJavascript(
                            "(function(){try{" +
                            "if(typeof openSidebar==='function'){openSidebar();}" +
                            "else{var s=document.getElementById('sidebar');if(s)s.classList.add('open');" +
                            "var o=document.getElementById('sidebarOverlay');if(o)o.classList.add('show');}" +
                            "return 1;}catch(e){return 0;}})()", null)
                    } catch (_: Exception) {}
                } else {
                    // Sidebar sudah terbuka, tidak ada modal -> tekan lagi = keluar app.
                    try { super.onBackPressed() } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) { try { super.onBackPressed() } catch (_: Exception) {} }
    }

    /**
     * The system bars can reappear when focus leaves the window. They are hidden again each time
     * focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemBars() }
    private fun hideSystemBars() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Exposed to the page as AndroidAuth.
     */
    inner class AuthBridge {
        /**
         * Runs on the main thread, which removes the saved token and sets auto_login_off. This is
         * the only place the flag is written, always as true, so tryAutoLogin then skips straight
         * to the login screen on every later session.
         */
        @JavascriptInterface fun onLogout() = runOnUiThread {
            // Keluar -> hapus token & matikan auto-login.
            autoLoginPrefs().edit()
                .remove("token")
                .putBoolean("auto_login_off", true)
                .apply()
        }
        /**
         * Reports only whether the build-time credentials are present. It does not reflect the
         * auto_login_off flag.
         */
        @JavascriptInterface fun isAutoLogin(): Boolean = autoLoginEnabled()
    }

    /**
     * Each exposed method catches its own exceptions and answers with JSON, at minimum {"ok": ...,
     * "message": ...}, so the page never receives a Java exception.
     */
    inner class BtBridge {

        /**
         * Below Android 12 there is no runtime connect permission, so this is true.
         */
        private fun hasBtConnect(): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
            return ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Prefers BluetoothManager's adapter and falls back to the default adapter. It is null on
         * devices without Bluetooth.
         */
        private fun adapter(): BluetoothAdapter? {
            return try {
                val bm = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
                bm?.adapter ?: BluetoothAdapter.getDefaultAdapter()
            } catch (_: Exception) { null }
        }

        // Minta izin BT di Android 12+. TIDAK pernah membuka halaman Settings.
        fun ensurePerms() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val need = ArrayList<String>()
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                        need.add(Manifest.permission.BLUETOOTH_CONNECT)
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                        need.add(Manifest.permission.BLUETOOTH_SCAN)
                    if (need.isNotEmpty()) btPerms.launch(need.toTypedArray())
                }
            } catch (_: Exception) {}
        }

        /** Minta izin + sarankan bluetooth dinyalakan. Selalu membalas JSON. */
        @JavascriptInterface
        fun requestPerms(): String {
            ensurePerms()
            return try {
                val a = adapter()
                if (a == null) return ok(false, "HP tidak punya bluetooth")
                if (!a.isEnabled) {
                    try {
                        if (hasBtConnect()) {
                            btEnable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                            ok(true, "Menunggu bluetooth dinyalakan…")
                        } else ok(false, "Izin bluetooth belum diberikan")
                    } catch (e: Exception) { ok(false, e.message ?: "gagal") }
                } else ok(true, "")
            } catch (e: Exception) { ok(false, e.message ?: "gagal") }
        }

        @JavascriptInterface
        fun isAvailable(): String {
            val a = adapter(); var en = false; if (a != null) try { en = a.isEnabled } catch (_: Exception) { en = false }
            return JSONObject().put("available", a != null).put("enabled", en).put("connected", isConnected()).put("name", btName).put("mac", btMac).toString()
        }

        /** Daftar printer yang SUDAH di-pair (Bluetooth). Balas err JELAS kalau gagal. */
        @JavascriptInterface
        fun listPaired(): String {
            ensurePerms()
            return try {
                if (!hasBtConnect()) return err("Izin BLUETOOTH_CONNECT belum diberikan. Klik Minta Izin dulu.")
                val a = adapter() ?: return err("HP tidak punya bluetooth")
                if (!a.isEnabled) return err("Bluetooth mati. Nyalakan dulu di Settings / klik Minta Izin.")
                val arr = JSONArray()
                for (d in (a.bondedDevices ?: emptySet())) {
                    try { arr.put(JSONObject().put("name", d.name ?: "Tanpa nama").put("mac", d.address)) } catch (_: Exception) {}
                }
                JSONObject().put("ok", true).put("devices", arr).toString()
            } catch (e: SecurityException) { err("Izin bluetooth ditolak: " + e.message) }
            catch (e: Exception) { err(e.message ?: "gagal membaca paired devices") }
        }

        @JavascriptInterface
        fun connect(mac: String): String {
            ensurePerms()
            return try {
                if (!hasBtConnect()) return err("Izin BLUETOOTH_CONNECT belum diberikan.")
                val a = adapter() ?: return err("HP tidak punya bluetooth")
                if (!a.isEnabled) return err("Bluetooth mati.")
                // Normalises the input. For example, " aa:bb:cc:dd:ee:ff " becomes
                // "AA:BB:CC:DD:EE:FF" and passes the check, while a MAC without colons is rejected
                // before any socket work.
                val target = mac.trim().uppercase(Locale.ROOT)
                if (!target.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
                    return err("MAC tidak valid: $mac")
                // Any existing socket is closed first, so at most one printer connection is held.
                disconnectInternal()
                val dev = a.getRemoteDevice(target)
                val sock = dev.createRfcommSocketToServiceRecord(SPP_UUID)
                // Discovery is cancelled just before the blocking connect.
                try { a.cancelDiscovery() } catch (_: Exception) {}
                sock.connect()
                btSocket = sock; btName = try { dev.name ?: "" } catch (_: Exception) { "" }; btMac = target
                try { getSharedPreferences("pos_bt", MODE_PRIVATE).edit().putString("mac", target).putString("name", btName).apply() } catch (_: Exception) {}
                JSONObject().put("ok", true).put("name", btName).put("mac", btMac).toString()
            } catch (e: SecurityException) { err("Izin ditolak / pairing belum: " + e.message) }
            catch (e: IOException) { disconnectInternal(); err("Gagal konek (pastikan printer ON, belum dipakai HP lain, & sudah Pairing): " + e.message) }
            catch (e: Exception) { disconnectInternal(); err(e.message ?: "gagal konek") }
        }

        @JavascriptInterface
        fun status(): String = JSONObject()
            .put("ok", true).put("connected", isConnected()).put("name", btName).put("mac", btMac).toString()

        @JavascriptInterface
        fun disconnect(): String { disconnectInternal(); return ok(true, "diputus") }

        /**
         * Cetak teks biasa.
         * Kirim perintah awal + tunggu; cetak per potongan + jeda di antara potongan
         * supaya printer tidak hang. Pakai ISO-8859-1 agar 1 karakter = 1 byte.
         */
        @JavascriptInterface
        fun printText(text: String): String {
            return try {
                val s = btSocket
                if (!isConnected() || s == null) return err("Printer belum tersambung. Sambungkan dulu.")
                val os = s.outputStream
                // asciiForPrinter emits only ASCII, so ISO-8859-1 gives exactly one byte per
                // character. For example, "a\tb\n" becomes "a  b\r\n", which is 6 bytes.
                val data = asciiForPrinter(text).toByteArray(Charsets.ISO_8859_1)
                if (data.isEmpty()) return err("Isi cetak kosong.")
                Thread.sleep(300)
                os.write(byteArrayOf(0x1B, 0x40)); os.write(byteArrayOf(0x1B, 0x74, 0x00)); os.write(byteArrayOf(0x1B, 0x61, 0x00)); os.write(byteArrayOf(0x1B, 0x21, 0x00))
                os.flush(); Thread.sleep(150)
                writeSlow(os, data)
                os.write(byteArrayOf(0x1B, 0x64, 0x03))
                os.flush(); Thread.sleep(250)
                os.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00)); os.flush()
                ok(true, "tercetak (" + data.size + " byte)")
            } catch (e: IOException) { disconnectInternal(); err("Gagal cetak / koneksi putus: " + e.message) }
            catch (e: Exception) { err(e.message ?: "gagal cetak") }
        }

        /** Cetak contoh teks untuk tes printer. */
        @JavascriptInterface
        fun testPrint(): String {
            // Goes through printText, so the sample gets the same character conversion and pacing
            // as real receipts.
            val sample = StringBuilder()
            sample.append("POS PRITEVIO - TES PRINTER\n")
            sample.append("")
            sample.append("12345678901234567890123456789012\n")
            sample.append("Kiri              |   Kanan\n")
            sample.append("")
            sample.append("OK - printer siap dipakai\n")
            return printText(sample.toString())
        }

        /** Cetak data mentah (base64), dikirim utuh sekali. */
        @JavascriptInterface
        fun printRaw(base64: String): String {
            return try {
                val s = btSocket
                if (!isConnected() || s == null) return err("Printer belum tersambung.")
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                val os = s.outputStream
                os.write(bytes)
                os.flush()
                ok(true, "tercetak")
            } catch (e: Exception) { err(e.message ?: "gagal cetak raw") }
        }

        /** Auto-konek printer terakhir yang tersimpan (MAC/nama). */
        @JavascriptInterface
        fun autoConnect(): String {
            return try {
                if (isConnected()) return status()
                val mac = getSharedPreferences("pos_bt", MODE_PRIVATE).getString("mac", "") ?: ""
                if (mac.isEmpty()) return err("Belum ada printer tersimpan.")
                connect(mac)
            } catch (e: Exception) { err(e.message ?: "gagal") }
        }

        /** Buka link eksternal (mis. wa.me) lewat Intent (browser/WhatsApp). */
        @JavascriptInterface
        fun openExternal(url: String): String {
            return try {
                val u = url.trim()
                if (u.isEmpty()) return err("URL kosong")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(u)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                try {
                    startActivity(intent)
                    ok(true, "dibuka")
                } catch (e: Exception) {
                    // fallback wa.me via browser
                    if (u.startsWith("whatsapp://", true)) {
                        val m = Regex("[?&]phone=([0-9]+)").find(u)
                        val phone = m?.groupValues?.getOrNull(1) ?: ""
                        val wa = if (phone.isNotEmpty()) "https://wa.me/$phone" else "https://wa.me/"
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(wa)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                        ok(true, "dibuka via browser")
                    } else throw IllegalStateException("Tidak ada aplikasi untuk membuka: " + u)
                }
            } catch (e: Exception) { err(e.message ?: "gagal buka link") }
        }
        /**
         * Branch order matters: newline, carriage return and tab are handled before the general
         * control-character drop. Example: "Rp 10.000 — ok…" becomes "Rp 10.000 - ok...". Unmapped
         * characters at 127 and above become '?'.
         */
        private fun asciiForPrinter(text: String): String {
            val sb = StringBuilder(text.length)
            for (i in text.indices) {
                val c = text[i]
                when {
                    c == '\n' -> sb.append("\r\n")
                    c == '\r' -> {}
                    c == '\t' -> sb.append("  ")
                    c in ' '..'~' -> sb.append(c)
                    c == '—' || c == '–' -> sb.append('-')
                    c == '‘' || c == '’' -> sb.append('\'')
                    c == '“' || c == '”' -> sb.append('"')
                    c == '•' -> sb.append('-')
                    c == '\u2026' -> sb.append("...")
                    c.code < 32 -> {}
                    else -> sb.append('?')
                }
            }
            return sb.toString()
        }

        /** Tulis data ke OutputStream dalam potongan kecil + jeda (anti hang printer). */
        private fun writeSlow(out: OutputStream, data: ByteArray, chunk: Int = 80, delayMs: Long = 25) {
            var i = 0
            while (i < data.size) {
                val n = minOf(chunk, data.size - i)
                out.write(data, i, n)
                out.flush()
                i += n
                if (i < data.size) Thread.sleep(delayMs)
            }
        }

        /**
         * Any exception from the socket reads as not connected.
         */
        private fun isConnected(): Boolean = try { btSocket?.isConnected == true } catch (_: Exception) { false }
        /**
         * Closes and forgets the socket. btName and btMac are left as they were.
         */
        private fun disconnectInternal() { try { btSocket?.close() } catch (_: Exception) {}; btSocket = null }
        /**
         * Both helpers produce the same {ok, message} shape. err always sets ok to false.
         */
        private fun ok(v: Boolean, msg: String) = JSONObject().put("ok", v).put("message", msg).toString()
        private fun err(msg: String) = JSONObject().put("ok", false).put("message", msg).toString()
    }
}

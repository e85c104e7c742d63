/*
 * Drives the AndroidBT JavaScript interface and the WebView clients of one launched MainActivity,
 * as page script and links would. Robolectric shadows take the place of the Bluetooth adapter, the
 * printer socket, the package manager and the started activities. Each bridge call returns a JSON
 * string, which the tests parse for ok, message and the other fields. The activity is built with
 * each test instance after the device is marked online, so the WebView and its interfaces exist
 * before any test body runs.
 */
package id.pritevio.posmirror

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.PipedInputStream

/** The printer bridge, opening links outside, links and popups. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Host.online returns Unit, so let only fixes the order: the network reads as online before
     * the launch.
     */
    private val a: MainActivity = Host.online(true).let { Host.launch().get() }
    private val web: WebView = Host.web(a)
    /**
     * The cast lets the tests call the bridge's methods directly instead of through page script.
     */
    private val bt = shadowOf(web).getJavascriptInterface("AndroidBT") as MainActivity.BtBridge

    /**
     * Reads only the bytes that are available since the last drain, so each assertArrayEquals sees
     * one print job alone.
     */
    private fun drain(sink: PipedInputStream) = ByteArray(sink.available()).also { sink.read(it) }
    /**
     * Returns null when nothing was started. Otherwise the started intent must be ACTION_VIEW, and
     * its data URL is returned.
     */
    private fun opened(): String? = shadowOf(a).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString

    /** No app but a browser takes the intents: whatsapp:// has none. */
    private fun onlyBrowserFor(url: String) {
        // With checkActivities on, starting an intent that nothing resolves is refused instead of
        // being recorded as started.
        shadowOf(a.application).checkActivities(true)
        // Registers a resolver for this exact web URL only, so a custom-scheme link with no
        // handler must be turned into this one to open.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
    }

    /**
     * The steps run in order and each depends on the last. Listing is refused while
     * BLUETOOTH_CONNECT is missing, and the message names it. After the grant, a malformed address
     * and printing before any connection are refused. Connect accepts lower case and saves the
     * address upper case in pos_bt.
     */
    @Test fun printerBridgeConnectsPrintsAndReconnects() {
        val adapter = a.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")
        shadowOf(printer).setName("RPP02")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        assertTrue(JSONObject(bt.isAvailable()).getBoolean("available"))

        val refused = JSONObject(bt.listPaired())
        assertFalse(refused.getBoolean("ok"))
        assertTrue(refused.getString("message").contains("BLUETOOTH_CONNECT"))
        shadowOf(a.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

        val paired = JSONObject(bt.listPaired())
        assertTrue(paired.getBoolean("ok"))
        assertEquals("00:11:22:AA:BB:CC", paired.getJSONArray("devices").getJSONObject(0).getString("mac"))
        assertEquals("RPP02", paired.getJSONArray("devices").getJSONObject(0).getString("name"))
        // The address has only five groups, so it is refused.
        assertFalse(JSONObject(bt.connect("00:11:22:aa:bb")).getBoolean("ok"))
        assertFalse(JSONObject(bt.printText("belum")).getBoolean("ok"))

        val connected = JSONObject(bt.connect("00:11:22:aa:bb:cc"))
        assertTrue(connected.getBoolean("ok"))
        assertEquals("00:11:22:AA:BB:CC", a.getSharedPreferences("pos_bt", Context.MODE_PRIVATE).getString("mac", null))
        // The sink is taken from this device's RFCOMM socket for SPP_UUID, the one the connect
        // above is expected to have written through.
        val sink = shadowOf(adapter.getRemoteDevice("00:11:22:AA:BB:CC").createRfcommSocketToServiceRecord(MainActivity.SPP_UUID)).outputStreamSink

        // The expected bytes are the init bytes, then the text encoded in ISO-8859-1, then the
        // closing bytes. In that text the dash and ellipsis become ASCII, the newline becomes CR
        // LF and the ü becomes ?.
        assertTrue(JSONObject(bt.printText("Total — 10…\nü")).getBoolean("ok"))
        val init = byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 0x00, 0x1B, 0x61, 0x00, 0x1B, 0x21, 0x00)
        val text = "Total - 10...\r\n?".toByteArray(Charsets.ISO_8859_1)
        assertArrayEquals(init + text + byteArrayOf(0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00), drain(sink))
        // An empty text is refused.
        assertFalse(JSONObject(bt.printText("")).getBoolean("ok"))
        // printRaw decodes Base64 and writes those bytes alone, with no init or closing bytes
        // around them.
        assertTrue(JSONObject(bt.printRaw(Base64.encodeToString(byteArrayOf(0x1B, 0x45, 0x01), Base64.DEFAULT))).getBoolean("ok"))
        assertArrayEquals(byteArrayOf(0x1B, 0x45, 0x01), drain(sink))

        assertTrue(JSONObject(bt.disconnect()).getBoolean("ok"))
        assertFalse(JSONObject(bt.status()).getBoolean("connected"))
        ShadowBluetoothDevice.reset() // the printer hands out a new socket, as a real one does
        // autoConnect uses the address saved in pos_bt by the earlier connect and reports it.
        assertEquals("00:11:22:AA:BB:CC", JSONObject(bt.autoConnect()).getString("mac"))
        assertTrue(JSONObject(bt.status()).getBoolean("connected"))
    }

    /**
     * An https link opens as given, and a blank URL is refused with the app's own message. A
     * custom-scheme send link with no handler opens instead as the web link that onlyBrowserFor
     * registered, carrying the same phone number.
     */
    @Test fun openExternalOpensLinksOutside() {
        assertTrue(JSONObject(bt.openExternal("https://wa.me/62812?text=Nota")).getBoolean("ok"))
        assertEquals("https://wa.me/62812?text=Nota", opened())
        onlyBrowserFor("https://wa.me/62812")
        assertTrue(JSONObject(bt.openExternal("whatsapp://send?phone=62812")).getBoolean("ok"))
        assertEquals("https://wa.me/62812", opened())
        val empty = JSONObject(bt.openExternal(" "))
        assertFalse(empty.getBoolean("ok"))
        assertEquals("URL kosong", empty.getString("message"))
    }

    /**
     * Backend URLs and about:blank stay in the WebView: the call returns false and nothing is
     * started. Any other web, tel or mailto link returns true and goes to an ACTION_VIEW activity.
     */
    @Test fun linksAndPopupsLeaveTheAppUnlessTheyAreTheBackend() {
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, MainActivity.BACKEND_URL + "kasir"))
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"))
        assertNull(opened())
        for (url in listOf("https://other.example/", "tel:0812", "mailto:kasir@other.example")) {
            assertTrue(client.shouldOverrideUrlLoading(web, url))
            assertEquals(url, opened())
        }

        // onCreateWindow must hand the new WebView back through the transport in the message and
        // return true. Links loaded in that popup leave the app too.
        val transport = web.WebViewTransport()
        val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, msg))
        val popup = transport.webView
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://other.example/nota"))
        assertEquals("https://other.example/nota", opened())

        // Links in the main page get the same fallback as openExternal.
        onlyBrowserFor("https://wa.me/62812")
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?phone=62812"))
        assertEquals("https://wa.me/62812", opened())
    }
}

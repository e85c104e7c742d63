package id.pritevio.posmirror

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/**
 * The start, not a test (surefire's default run leaves it out): brings the backend stand-in up with
 * the build's account, launches MainActivity as its host does, the device online, plays the
 * WebView's part (the backend page finished, the token script answered, the reloaded page finished) and prints what the
 * screen shows and what the auto-login did. README says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        BackendStub(BuildConfig.AUTO_LOGIN_ID, BuildConfig.AUTO_LOGIN_PW).use {
            Host.online(true)
            val a = Host.launch().get()
            println("screen: " + Host.screen(a))
            val web = shadowOf(Host.web(a))
            Host.pageFinished(a)
            Host.settle(a)
            web.lastEvaluatedJavascriptCallback?.onReceiveValue("1")
            println("auto-login: token saved in pos_auth: ${if (Host.token() != null) "yes" else "no"}; " +
                "page reloaded: ${if (web.reloadInvocations > 0) "yes" else "no"}")
            Host.pageFinished(a)
            println("screen: " + Host.screen(a))
        }
    }
}

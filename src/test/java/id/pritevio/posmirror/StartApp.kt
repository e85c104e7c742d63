package id.pritevio.posmirror

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test (surefire's default run leaves it out): launches MainActivity as its host
 * does, the device online, and prints what its screen shows. README says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        Host.online(true)
        val a = Host.launch().get()
        println("screen: " + Host.screen(a))
    }
}

package cloud.weltarel.capture.v2

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: MainActivity under Robolectric on the cloud stand-in, printing its screen. */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppHarness() {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("\n---- MainActivity on $apiBase ----\n${screen(main)}\n----")
    }
}

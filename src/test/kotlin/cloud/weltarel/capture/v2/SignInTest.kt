package cloud.weltarel.capture.v2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppHarness() {
    @Test
    fun signInOpensTheClientListAndStoresTheSession() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.shows("好内容，\n从这一镜开始。"))
        main.signIn("studio01", PASSWORD)
        main.waitUntilShows("蓝山家居")
        assertTrue(main.shows("青禾茶饮"))
        assertEquals("studio01", SessionStore(context).lastUsername)
        assertTrue(SessionStore(context).token.isNotBlank())
    }
}

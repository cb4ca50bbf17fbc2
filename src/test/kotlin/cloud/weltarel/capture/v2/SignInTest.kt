/*
 * Covers MainActivity's login and account tab: field checks, server refusals, a cut-off reply,
 * sign-out, an expired session and requeueing failed uploads at login. Afterwards each test reads
 * SessionStore to see what was saved or cleared.
 */
package cloud.weltarel.capture.v2

import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.ServerSocket
import kotlin.concurrent.thread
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
        // A sign-in without the prompter option stores the device mode capture.
        assertEquals("capture", SessionStore(context).deviceMode)
    }

    @Test
    fun theLoginScreenRefusesAShortAccountABlankPasswordAndAWrongPassword() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The short account "ab" and the blank password are rejected at once, without waiting. The
        // wrong password and the account former01 need a server round trip and get different
        // messages.
        main.signIn("ab", PASSWORD)
        assertTrue(main.shows("请输入正确的客户账号。"))
        main.signIn("studio01", "  ")
        assertTrue(main.shows("请输入密码。"))
        main.signIn("studio01", "wrong-password")
        main.waitUntilShows("账号或密码不正确。")
        main.signIn("former01", PASSWORD)
        main.waitUntilShows("账号已停用，请联系工作室管理员。")
        // A server whose answer breaks off after its first bytes.
        ServerSocket(0).use { cut ->
            thread {
                // The one-shot server reads the headers up to the blank line, then the body by its
                // Content-Length, so the client has finished sending before any reply goes out.
                cut.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader()
                    val headers = generateSequence { request.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                    request.read(CharArray(headers.single { it.startsWith("Content-Length:", true) }.substringAfter(":").trim().toInt()))
                    // The reply promises 100 bytes but sends only a fragment of JSON before the
                    // socket closes. The client must report a connection failure.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"access".toByteArray())
                }
            }
            // ServerSocket(0) gets a free port from the system, and baseUrl sends only the next
            // sign-in to it.
            SessionStore(context).baseUrl = "http://127.0.0.1:${cut.localPort}/api/v1/"
            main.signIn("studio01", PASSWORD)
            main.waitUntilShows("连接失败")
        }
        // No token is stored from the broken answer.
        assertEquals("", SessionStore(context).token)
    }

    @Test
    fun theAccountTabSwitchesPlanAndSignsOutAfterConfirmation() {
        val main = startSignedIn("solo01", "圣诞树根蛋糕")
        val tabs = views(main.window.decorView).filterIsInstance<BottomNavigationView>().single()
        // Item id 103 selects the tab that shows the account name.
        tabs.selectedItemId = 103
        assertTrue(main.shows("solo01"))
        main.tap("切换拍摄计划")
        main.waitUntilShows("查看拍摄计划")
        // The tab is selected again because switching plan leaves the account tab.
        tabs.selectedItemId = 103
        main.tap("退出登录")
        tapInDialog("退出登录")
        assertTrue(main.shows("好内容，\n从这一镜开始。"))
        assertEquals("", SessionStore(context).token)
    }

    @Test
    fun anExpiredSessionReturnsToLoginAndSigningInAgainReopensTheLastPlan() {
        val main = startSignedIn("studio01", "蓝山家居")
        main.tap("查看拍摄计划", 1)
        main.waitUntilShows("1 月新品预告")
        main.tap("开始拍摄")
        main.waitUntilShows("新品沙发预告")
        // The server rejects this replaced token, so the next refresh reports an expired login.
        // Signing in again reopens the same shot list.
        SessionStore(context).token = "a-token-the-server-no-longer-knows"
        main.tap("刷新任务和上传状态")
        main.waitUntilShows("登录已过期，请重新登录后继续；上次拍摄计划会自动恢复。")
        main.signIn("studio01", PASSWORD)
        main.waitUntilShows("新品沙发预告")
    }

    @Test
    fun signingInQueuesAgainTheConfirmedUploadsThatFailed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        SessionStore(context).lastUsername = "solo01"
        val store = LocalCaptureStore(context)
        // Only the first of the two s-bake-2 takes is marked confirmed and then failed. After
        // sign-in only that one is uploaded, and the unconfirmed one stays recorded, which gives
        // the sorted pair recorded and uploaded.
        val failed = store.record("s-bake-2", "shot_1", "手部特写", video("earlier.mp4"), 4096)
        store.markUploadConfirmed(failed)
        store.update(failed, "failed", error = "网络中断")
        store.record("s-bake-2", "shot_1", "手部特写", video("unconfirmed.mp4"), 4096)
        main.signIn("solo01", PASSWORD)
        waitFor("the failed upload to go again") { store.find(failed)?.optString("status") == "uploaded" }
        assertEquals(listOf("recorded", "uploaded"), captures().map { it.optString("status") }.sorted())
    }
}

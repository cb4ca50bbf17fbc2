/*
 * Runs one phone in prompter-only mode while the capture account drives it through the cloud API,
 * which marks a shot as active. The MainActivity controller is paused and stopped while the
 * prompter runs, then restarted, so the standby message can be checked after the prompter exits.
 */
package cloud.weltarel.capture.v2

import android.view.KeyEvent
import android.widget.ScrollView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrompterTest : AppHarness() {
    @Test
    fun aPrompterPhoneFollowsTheSentScriptScrollsItAndLeavesToStandby() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().signIn("studio01", PASSWORD, "这台手机仅作为提词器")
        // Signing in with the prompter option starts another activity. Waiting for it before
        // pausing lets follow pick it up.
        waitFor("the prompter") { shadowOf(screen.get()).peekNextStartedActivity() != null }
        screen.pause().stop()
        val capturePhone = cloudToken("studio01")
        cloud("POST", "mobile/prompter/active", JSONObject().put("shot_id", "s-tea-1"), capturePhone)
        val prompter = follow(screen.get(), PrompterActivity::class.java)
        prompter.waitUntilShows("冬天的第一杯桂花乌龙")
        prompter.tap("加速")
        val scroller = views(prompter.window.decorView).filterIsInstance<ScrollView>().single()
        // The page-down key must scroll the script, and the wait ends once scrollY leaves 0.
        prompter.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN))
        waitFor("the script to scroll", advanceMs = 200) { scroller.scrollY > 0 }
        cloud("POST", "mobile/prompter/active", JSONObject().put("shot_id", "s-tea-2"), capturePhone)
        waitFor("the newer script", advanceMs = 1_000) { prompter.shows("来青禾，一定要坐靠窗的位置。") }
        // Switching the active shot to s-tea-2 puts the new script back at the top.
        assertEquals(0, scroller.scrollY)
        prompter.tap("暂停并退出提词器")
        assertTrue(prompter.isFinishing && SessionStore(context).prompterPaused)
        screen.restart().resume()
        screen.get().waitUntilShows("提词器已暂停")
        // The speed label is read from a newly built PrompterActivity, not from the finished one.
        assertTrue(Robolectric.buildActivity(PrompterActivity::class.java).setup().get().shows("滚动速度 5 / 10"))
    }
}

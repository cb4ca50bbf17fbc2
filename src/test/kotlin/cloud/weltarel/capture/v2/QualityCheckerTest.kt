/*
 * Gives MaterialQualityChecker.inspect made-up video metadata and compares the warning list it
 * returns. The warnings helper describes a new content URI, runs the check and asserts that passed
 * is true exactly when there are no warnings.
 */
package cloud.weltarel.capture.v2

import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QualityCheckerTest : AppHarness() {
    /**
     * The rules are 3 to 60 seconds, a short edge of at least 720 pixels, portrait orientation and
     * an audio track.
     */
    private val rules = JSONObject().put("min_duration_ms", 3_000).put("max_duration_ms", 60_000).put("min_short_edge", 720)
        .put("require_vertical", true).put("require_audio", true)

    private fun warnings(rules: JSONObject, durationMs: Long = 8_000, width: Int = 1080, height: Int = 1920, audio: Boolean = true, rotation: Int = 0): List<String> {
        // nanoTime gives each call its own URI, so metadata from one case cannot leak into the
        // next.
        val uri = Uri.parse("content://media/external/video/media/${System.nanoTime()}")
        describe(uri, durationMs, width, height, audio, rotation)
        val report = MaterialQualityChecker.inspect(context, uri, rules)
        assertEquals(report.warnings.isEmpty(), report.passed)
        return report.warnings
    }

    @Test
    fun eachBrokenRuleGivesOneWarningAndARuleLeftOutIsNotChecked() {
        assertEquals(listOf<String>(), warnings(rules))
        // Each case breaks one rule of the 8-second, 1080×1920, audible default, so exactly one
        // warning is expected. Here 2500 ms is under 3000, and the limit is printed as 3.0
        // seconds.
        assertEquals(listOf("视频太短：至少需要 3.0 秒。"), warnings(rules, durationMs = 2_500))
        assertEquals(listOf("视频太长：最多 60.0 秒，请剪短或重拍。"), warnings(rules, durationMs = 61_000))
        // 540×960 is still portrait, but its short edge of 540 is below 720.
        assertEquals(listOf("清晰度不足：短边至少需要 720 像素。"), warnings(rules, width = 540, height = 960))
        assertEquals(listOf("请竖屏拍摄：当前视频是横屏。"), warnings(rules, width = 1920, height = 1080))
        assertEquals(listOf("没有检测到声音：请确认麦克风未被遮挡后重拍。"), warnings(rules, audio = false))
        // A phone that records sideways marks the rotation; the picture is still vertical.
        assertEquals(listOf<String>(), warnings(rules, width = 1920, height = 1080, rotation = 90))
        // An empty rule object checks nothing, so a half-second, 320×240, silent landscape clip
        // still passes.
        assertEquals(listOf<String>(), warnings(JSONObject(), durationMs = 500, width = 320, height = 240, audio = false))
    }
}

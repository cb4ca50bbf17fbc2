/*
 * Holds the result of a local media quality check and formats it as text for the user.
 */
package cloud.weltarel.capture.v2

data class LocalQualityReport(
    val passed: Boolean,
    val warnings: List<String>,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val hasAudio: Boolean
) {
    fun summary(): String = buildString {
        // Duration prints in seconds with one decimal, so 12345 ms shows as 12.3.
        append("时长 %.1f 秒 · %d×%d · %s".format(durationMs / 1000.0, width, height, if (hasAudio) "含音轨" else "没有音轨"))
        if (warnings.isEmpty()) append("\n基础格式检查通过。请回放确认画面清晰、口播完整且人声可听清，再上传。")
        else append("\n" + warnings.joinToString("\n") { "• $it" })
    }
}

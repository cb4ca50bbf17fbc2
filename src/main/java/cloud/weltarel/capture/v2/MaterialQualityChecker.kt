package cloud.weltarel.capture.v2

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.json.JSONObject

object MaterialQualityChecker {
    /**
     * Reads the video's own metadata and gives one warning for each rule in rules that it breaks.
     * A rule that rules leaves out is not checked.
     */
    fun inspect(context: Context, uri: Uri, rules: JSONObject): LocalQualityReport {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            fun number(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            val durationMs = number(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val rotated = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 == 90L
            val rawWidth = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val rawHeight = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            val width = if (rotated) rawHeight else rawWidth
            val height = if (rotated) rawWidth else rawHeight
            val hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"

            val warnings = mutableListOf<String>()
            if (rules.has("min_duration_ms") && durationMs < rules.getLong("min_duration_ms")) {
                warnings += "视频太短：至少需要 %.1f 秒。".format(rules.getLong("min_duration_ms") / 1000.0)
            }
            if (rules.has("max_duration_ms") && durationMs > rules.getLong("max_duration_ms")) {
                warnings += "视频太长：最多 %.1f 秒，请剪短或重拍。".format(rules.getLong("max_duration_ms") / 1000.0)
            }
            if (rules.has("min_short_edge") && minOf(width, height) < rules.getInt("min_short_edge")) {
                warnings += "清晰度不足：短边至少需要 ${rules.getInt("min_short_edge")} 像素。"
            }
            if (rules.optBoolean("require_vertical") && width > height) {
                warnings += "请竖屏拍摄：当前视频是横屏。"
            }
            if (rules.optBoolean("require_audio") && !hasAudio) {
                warnings += "没有检测到声音：请确认麦克风未被遮挡后重拍。"
            }
            return LocalQualityReport(warnings.isEmpty(), warnings, durationMs, width, height, hasAudio)
        } finally {
            retriever.release()
        }
    }
}

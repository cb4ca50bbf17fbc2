package cloud.weltarel.capture.v2

object CaptureProgress {
    /** The slot indexes that the server lists as uploaded: "shot_N" is slot N-1, within total. */
    fun uploadedSlots(usages: List<String>, total: Int): Set<Int> =
        usages.mapNotNull { Regex("shot_(\\d+)").matchEntire(it)?.groupValues?.get(1)?.toIntOrNull()?.minus(1) }
            .filter { it in 0 until total }
            .toSet()
}

package app.board

/**
 * Formats a user question into a display title: first line, trimmed, with the @ of
 * mentions stripped, and capped at 120 characters with an ellipsis.
 */
internal object TitleFormatter {
    /** Cuts at the last space before the limit when it lies past character 40, else at the limit. */
    fun shortenTitle(title: String): String {
        val single = title.trim().lineSequence().firstOrNull().orEmpty().replace(Regex("(^|\\s)@(?=[\\w./-])"), "$1").trim()
        return if (single.length <= 120) {
            single
        } else {
            // Example: with the last space at or before index 119 at index 100, the title becomes
            // 100 characters plus the ellipsis.
            val end = single.lastIndexOf(' ', startIndex = 119).takeIf { it > 40 } ?: 119
            "${single.substring(0, end)}…"
        }
    }
}

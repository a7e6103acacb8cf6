package com.altatix.supercanvas.compose

import com.altatix.client.Json

/**
 * A sketch made of a title and lists of sections, elements and connections:
 * `{title, sections[], elements[], connections[]}`.
 *
 * Deserialized with the [Json] mapper.
 */
data class DraftSketch(
    val title: String = "",
    val sections: List<DraftSection> = emptyList(),
    val elements: List<DraftElement> = emptyList(),
    val connections: List<DraftConnection> = emptyList()
) {
    val size: Int get() = sections.size + elements.size + connections.size

    companion object {
        /**
         * Tolerant whole-sketch read: balanced brace matching so a half-written text
         * yields whatever's complete; objects that fail to deserialize are skipped.
         */
        fun parse(text: String): DraftSketch {
            // The captured text is still JSON-escaped; re-quoting it and reading it as a string
            // decodes escapes such as \" and \n. Only a title at the top level counts, not a
            // section's; none gives "".
            val title = Regex("""\"title\"\s*:\s*\"((?:[^\"\\]|\\.)*)\"""")
                .findAll(text).firstOrNull { depthAt(text, it.range.first) == 1 }?.let { m -> Json.mapper.readValue("\"" + m.groupValues[1] + "\"", String::class.java) } ?: ""
            fun <T> section(key: String, clazz: Class<T>): List<T> =
                extractObjectList(text, key).mapNotNull { obj ->
                    runCatching { Json.mapper.readValue(obj, clazz) }.getOrNull()
                }
            return DraftSketch(
                title = title,
                sections = section("sections", DraftSection::class.java),
                elements = section("elements", DraftElement::class.java),
                connections = section("connections", DraftConnection::class.java)
            )
        }

        /** How many objects and arrays are open just before [end], outside strings. */
        private fun depthAt(text: String, end: Int): Int {
            var depth = 0
            var inStr = false; var esc = false
            for (c in text.substring(0, end)) {
                if (inStr) when { esc -> esc = false; c == '\\' -> esc = true; c == '"' -> inStr = false }
                else when (c) { '"' -> inStr = true; '{', '[' -> depth++; '}', ']' -> depth-- }
            }
            return depth
        }

        /** Returns the complete top-level JSON objects of the array stored under [key]. */
        fun extractObjectList(text: String, key: String): List<String> {
            // Only the first match of the key is used, and scanning starts just after its '['.
            val start = Regex("\"" + key + "\"\\s*:\\s*\\[").find(text) ?: return emptyList()
            val out = ArrayList<String>()
            var i = start.range.last + 1
            var depth = 0
            var objStart = -1
            var inStr = false; var esc = false
            while (i < text.length) {
                val c = text[i]
                if (inStr) {
                    // Inside a string, the character after a backslash is skipped, so braces and
                    // brackets in values never change depth.
                    when { esc -> esc = false; c == '\\' -> esc = true; c == '"' -> inStr = false }
                } else when (c) {
                    '"' -> inStr = true
                    '{' -> { if (depth == 0) objStart = i; depth++ }
                    '}' -> { depth--; if (depth == 0 && objStart >= 0) { out.add(text.substring(objStart, i + 1)); objStart = -1 } }
                    ']' -> if (depth == 0) return out
                }
                i++
            }
            // Text ending before ']' returns the completed objects and drops a trailing partial
            // one.
            return out
        }
    }
}

// Stand-in for the app's AI library: the chosen model and reading the JSON object out of a model's answer.
package com.altatix.ai

data class ModelChoice(val model: String?, val thinking: String?) {
    companion object {
        val NONE = ModelChoice(null, null)
    }
}

object ModelJson {
    /** The first complete JSON object in [text] (fences and prose around it are skipped), or null. */
    fun extract(text: String): String? {
        var start = text.indexOf('{')
        while (start >= 0) {
            var depth = 0
            var inString = false
            var escaped = false
            for (i in start until text.length) {
                val c = text[i]
                if (inString) {
                    when { escaped -> escaped = false; c == '\\' -> escaped = true; c == '"' -> inString = false }
                } else when (c) {
                    '"' -> inString = true
                    '{' -> depth++
                    '}' -> if (--depth == 0) return text.substring(start, i + 1)
                }
            }
            start = text.indexOf('{', start + 1)
        }
        return null
    }
}

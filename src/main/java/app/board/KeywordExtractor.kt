/*
 * Splits text into lowercase runs of letters, digits and underscores and returns the distinct runs
 * minus common question words.
 */
package app.board

import java.util.Locale

object KeywordExtractor {
    private val wordRegex = Regex("[\\p{L}\\p{N}_]+")
    private val stopWords = setOf(
        "a",
        "an",
        "and",
        "how",
        "the",
        "what",
        "where",
        "does",
        "this",
        "for",
        "in",
        "to",
        "is",
        "of",
        "me",
        "show",
        "explain"
    )

    /**
     * Lowercasing first lets stop words match any casing, for example "Show the Auth_flow" gives
     * {"auth_flow"}.
     */
    fun extractKeywords(text: String): Set<String> =
        wordRegex.findAll(text.lowercase(Locale.ROOT))
            .map { match -> match.value }
            .toSet()
            .minus(stopWords)
}

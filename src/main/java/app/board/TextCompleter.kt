package app.board

/**
 * Completes text from what stands before and after the cursor; null means there is no
 * completion.
 */
interface TextCompleter {
    suspend fun complete(before: String, after: String): String?

    companion object {
        /** A completer that never suggests. */
        private val NEVER: TextCompleter = NullCompleter

        // This returns null for every input, so it never suggests a completion.
        private object NullCompleter : TextCompleter {
            override suspend fun complete(before: String, after: String): String? = null
        }
    }
}

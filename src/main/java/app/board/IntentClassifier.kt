/*
 * Decides what a reader's chat message asks for by sending a fixed system prompt and a user
 * prompt, built from the chat history, pointed refs and open view, to the "supercanvas-intent"
 * model, then turning its JSON answer into a BoardIntent. The path is classify, then buildPrompt,
 * then parseIntent, and classify answers BoardIntent.EXPLAIN whenever the client is unavailable or
 * the answer is unusable. buildPrompt and parseIntent both rely on shownView, so the prompt and
 * the parser agree on whether a view is open. A shown name other than board, scene or page counts
 * as nothing open.
 */
package app.board

import com.altatix.ai.ModelJson
import com.altatix.client.Json
import com.altatix.supercanvas.intent.BoardIntent
import com.altatix.supercanvas.intent.IntentKind
import com.altatix.supercanvas.intent.IntentRequest

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

import tools.jackson.databind.JsonNode

/** Reads the reader's message and reports which of the four cases it is. */
internal class IntentClassifier(private val aiClient: LlmClient) {

    /**
     * Never returns null, because both the offline check and a failed parse fall back to
     * BoardIntent.EXPLAIN.
     */
    suspend fun classify(request: IntentRequest): BoardIntent {
        // Offline we cannot read intent, so we step aside and explain.
        if (!aiClient.status().available) return BoardIntent.EXPLAIN

        val response = callModel {
            aiClient.chat(
                model = "supercanvas-intent",
                request = ChatRequest.builder()
                    .messages(
                        SystemMessage.from(
                            """
                            Classify a message in Explainer (explaining open-project code or CS/dev concepts) and pick which maker view to render. You have read no code.

                            Views (These are examples, not lists; pick by reader need, never keyword matching):
                            - "board": structural overview/diagram at once (folder layout, layers, data model, ownership, branches, state machine, comparison).
                            - "scene": animated step-by-step path (function execution, request flow, queue handoff, failure handling, protocol messages).
                            - "page": interactive playground where changing inputs shows behavior (algorithms, data structures, syntax sugar, design patterns).

                            Intents:
                            - "explain": wants something explained/walked through, pointed at code, asks any code question (where/why/bug/error/failing test), or asks to re-show an earlier subject in another view.
                            - "change": ONLY when a view this chat made is open and they ask to modify it (simpler, more steps, add part, fix) or ask about what it shows. Otherwise use "explain".
                            - "chat": greeting, thanks, small talk, or question about you/this app (never about project code).
                            - "unclear": cannot tell what to explain and nothing is pointed at.

                            View selection for "explain" (always name one, by first rule matching):
                            1. Explicit form requested by reader.
                            2. Need implied by words (overview -> "board", sequence -> "scene", interactive -> "page").
                            3. Unspecified ("explain this"): folder/multiple files/class -> "board"; function/lines -> "scene"; single file -> "scene" for handlers/controllers/jobs/workers/scripts, else "board".
                            4. General concept with nothing pointed at: interactive -> "page", sequence -> "scene", overview/comparison -> "board". Project code uses "board" or "scene" ("page" only if the pointed code itself is an algorithm/data structure); failures use "scene".

                            Fields:
                            - "reply": for "explain", one short lead-in with no invented code details; for "chat", 1-2 friendly sentences; for "unclear", one short clarifying question; for "change", empty string.
                            - "why": for "explain" only, one short sentence why the view fits; else empty.
                            - "code": for "explain" only: true if about open project/pointed refs, false for general concept, null if ambiguous; else null.

                            Return ONLY JSON:
                            {"intent":"chat|explain|change|unclear","reply":"markdown","view":"board|scene|page" or null,"why":"one sentence or empty","code":true|false|null}
                            """.trimIndent()
                        ),
                        UserMessage.from(buildPrompt(request))
                    )
                    .build()
            )
        }
        // orEmpty turns a null message text into an empty string before parsing. The normalized
        // shown view is passed so that a change answer given while nothing is open can be
        // downgraded.
        return parseIntent(response.aiMessage().text().orEmpty(), shownView(request))
            ?: BoardIntent.EXPLAIN
    }

    /** Builds the user message from the chat so far, the pointed refs and the open view. */
    fun buildPrompt(request: IntentRequest): String = buildString {
        // The history block is left out when there is no history, so a first message starts with
        // the refs line.
        if (request.conversation.isNotEmpty()) {
            appendLine("The chat so far:")
            request.conversation.forEach { appendLine("- $it") }
            appendLine()
        }
        // Refs are joined with the default ", " separator, so refs a and b give "They pointed at:
        // a, b".
        appendLine(
            if (request.refs.isEmpty()) "They pointed at nothing."
            else "They pointed at: ${request.refs.joinToString()}"
        )
        // Uses the normalized name, so a shown value of " Board " reads as board, and an unknown
        // name reads as nothing open.
        appendLine(
            shownView(request)?.let { "They are looking at the $it this chat made." }
                ?: "Nothing this chat made is open."
        )
        // Uses append rather than appendLine, so the prompt ends without a trailing newline. The
        // message is trimmed first.
        append("The reader writes: ${request.message.trim()}")
    }

    internal companion object {
        /**
         * Lowercase names, matched only after the open view or the model's view has been
         * lowercased.
         */
        private val validViews = setOf("board", "scene", "page")
    }

    /** Pull the decision out of the reply, or null when the reply is unusable. */
    fun parseIntent(text: String, shown: String?): BoardIntent? {
        // Each early null in this chain makes classify fall back to explain.
        val json = ModelJson.extract(text) ?: return null
        val root = runCatching { Json.mapper.readTree(json) }.getOrNull() ?: return null
        if (!root.isObject) return null
        val verb = IntentKind.findById(root.textField("intent")) ?: return null
        // For example, intent change with shown null becomes explain and then follows the explain
        // rules below.
        val kind = if (verb == IntentKind.CHANGE && shown == null) IntentKind.EXPLAIN else verb
        // Every case but explain needs a reply; without one the answer is unusable.
        val reply = root.textField("reply")
        // A change result carries only its reply, which may be blank, and no view, why or code.
        if (kind == IntentKind.CHANGE) return BoardIntent(kind, reply)
        // A chat or unclear answer with a blank reply is rejected, while an explain answer may
        // have an empty reply.
        if ((kind != IntentKind.EXPLAIN) && reply.isBlank()) return null

        // A view is kept only for explain and only if it is one of the three names, so "Scene"
        // gives scene and "diagram" gives null.
        val view = root.textField("view").lowercase().takeIf { kind == IntentKind.EXPLAIN && it in validViews }
        val why = if (kind == IntentKind.EXPLAIN) root.textField("why") else ""
        // A value is taken only from a JSON boolean, so the string "true" or a JSON null gives
        // null.
        val code = root.get("code")?.takeIf { it.isBoolean }?.asBoolean()?.takeIf { kind == IntentKind.EXPLAIN }
        // why is emptied whenever the view was rejected, so an explain answer without a usable
        // view also has an empty why.
        return BoardIntent(kind, reply, view, why.takeIf { view != null }.orEmpty(), code)
    }

    private fun shownView(request: IntentRequest): String? =
        request.shown?.trim()?.lowercase()?.takeIf { it in validViews }

    /**
     * A missing field, a JSON null, an object or an array all read as "". Other scalars are read
     * as text through asString and then trimmed.
     */
    private fun JsonNode.textField(field: String): String {
        val node = get(field)
        return if (node == null || node.isNull || node.isContainer) "" else node.asString()?.trim().orEmpty()
    }
}

/*
 * Checks a board draft and gathers every problem as a message for the drafter instead of stopping
 * at the first one. validate runs its checks in a fixed order: layout, title and summary,
 * sections, parts, layout-specific rules, then connections. All of them append to one list.
 * Citations on parts and connections go through checkSource, which checks the path against
 * allowedFiles and only then asks readFile for the file's line count. validate keeps its working
 * maps and sets local to each call, and because readFile is suspend it must run inside a
 * coroutine.
 */
package app.board

import com.altatix.supercanvas.canvas.model.DeviceKind
import com.altatix.supercanvas.compose.BoardDraft
import com.altatix.supercanvas.compose.BoardLayout
import com.altatix.supercanvas.compose.DraftElement
import com.altatix.supercanvas.compose.DraftSource

/**
 * Checks a board draft and returns one message per problem found.
 * Cited lines are checked against [allowedFiles] and the line counts that [readFile] gives.
 */
class BoardDraftValidator(
    private val allowedFiles: Set<String>,
    private val readFile: suspend (path: String) -> Int?,
    private val preferredLayout: BoardLayout? = null,
    private val maxElements: Int = 40,
) {
    /**
     * Messages come back in the order the checks run; an empty list means the draft passed every
     * check.
     */
    suspend fun validate(draft: BoardDraft): List<String> = buildList {
        val problems = this
        val layout = BoardLayout.findById(draft.layout)
        if (layout == null)
            problems +=
                "Set layout to one of " +
                BoardLayout.entries.joinToString { it.id } +
                "."
        // An unknown layout leaves layout null, which differs from any preferred layout, so such a
        // draft also gets this message next to the one above.
        if (preferredLayout != null && layout != preferredLayout)
            problems += "The reader chose the ${preferredLayout.id} layout; draw it as that."
        if (draft.title.isBlank())
            problems += "Give the board a title."
        if (draft.summary.isBlank())
            problems += "Give the board a one-sentence summary."
        if (draft.elements.isEmpty())
            problems += "Put at least one part of the code on the board."
        if (draft.elements.size > maxElements)
            problems +=
                "Use at most $maxElements parts; group the rest into one part that names them."
        // associateBy keeps the last section for each id, so duplicate ids make the map smaller
        // than the list, and later lookups see only that last section.
        val sections = draft.sections.associateBy { it.id }
        if (sections.size != draft.sections.size)
            problems += "Two sections share an id."
        draft.sections.forEach { section ->
            if (section.title.isBlank())
                problems += "Section ${section.id} has no title."
            // Only sections with a parent are walked for loops; a parent that is not a known
            // section is reported above.
            section.parent?.let {
                if (it !in sections)
                    problems +=
                        "Section ${section.id} sits in $it, which is not a section."
                // Follow the parents from this section; reaching an id twice means a loop.
                var current: String? = section.id
                val seen = HashSet<String>()
                // seen.add returns false on a repeated id, so the walk stops with current
                // non-null; a missing parent ends it with null. Example: A has parent B and B has
                // parent A. From A the walk sees A, then B, then A again, so A is reported. A
                // chain that only leads into some other loop also ends non-null.
                while (current != null && seen.add(current)) current = sections[current]?.parent
                if (current != null)
                    problems += "Section ${section.id} is inside itself."
            }
        }
        // Holds only non-blank ids, because the blank test short-circuits before add; the
        // connection checks below depend on this set being filled first.
        val ids = mutableSetOf<String>()
        draft.elements.forEach { element ->
            if (element.id.isBlank() || !ids.add(element.id))
                // A repeated id gets one message for each extra copy after the first.
                problems += "Part ids must be distinct and not blank: ${element.id.ifBlank { "(blank)" }}."
            if (element.kind !in DraftElement.KINDS)
                problems +=
                    "Part ${element.id} is a ${element.kind}; use one of ${DraftElement.KINDS.joinToString()}."
            if (element.label.isBlank())
                problems += "Part ${element.id} has no label."
            element.section?.let {
                if (it !in sections)
                    problems +=
                        "Part ${element.id} sits in $it, which is not a section."
            }
            val logo = element.logo
            // matches needs the whole logo to fit, so "Go" or "my-icon" fails.
            if (logo != null && !simpleIconSlug.matches(logo))
                problems +=
                    "Part ${element.id}'s logo $logo is not a simple-icons slug (lower-case letters and digits)."
            if (element.kind == "device" && DeviceKind.findById(element.device) == null)
                problems +=
                    "Part ${element.id} (${element.label}) is a device; set device to one of " +
                    DeviceKind.entries.joinToString { it.id } +
                    "."
            if (element.kind == "explainer" && element.detail.isBlank())
                problems +=
                    "Part ${element.id} (${element.label}) is an explainer: say in its detail what its page " +
                    "should show and how the reader plays with it."
            if (element.kind == "code" &&
                (element.code.isNullOrBlank())
            )
                problems +=
                    "Part ${element.id} (${element.label}) is code: put the code itself in code, every line, " +
                    "and its language in language."
            // A model part with no logo passes; only a logo that names no known provider is
            // reported.
            if (element.kind == "model" &&
                logo != null &&
                AiProviders.findBySlug(logo) == null
            )
                problems +=
                    "Part ${element.id} (${element.label}) is a model; set its logo to its provider, one of " +
                    AiProviders.providers.joinToString { it.slug } +
                    ", or leave it out."
            val source = element.source
            if (source == null) {
                // Parts of cited kinds may leave out a source only when the draft is marked as an
                // idea.
                if (element.kind in DraftElement.CITED && !draft.idea)
                    problems +=
                        "Part ${element.id} (${element.label}) is a ${element.kind} and must cite its lines: " +
                        "{\"file\", \"line\", \"end\"}."
            } else {
                checkSource(source)?.let { problems += "Part ${element.id} (${element.label}): $it" }
            }
        }
        // Layout-specific rules run only once the layout id has resolved.
        if (layout != null) {
            when (layout) {
                // Each step or decision part lacking either its section or its order gets its own
                // message.
                BoardLayout.SWIMLANE, BoardLayout.SEQUENCE, BoardLayout.TIMELINE ->
                    draft.elements
                        .filter { it.kind == "step" || it.kind == "decision" }
                        .forEach {
                            if (it.section == null || it.order == null) {
                                problems +=
                                    "In a ${layout.id}, step ${it.id} (${it.label}) needs its lane (section) and its order."
                            }
                        }
                BoardLayout.MIND_MAP ->
                    if (draft.elements.count { it.kind == "topic" } != 1) {
                        problems += "A mind map has exactly one topic in the middle."
                    }
                else -> {}
            }
        }
        // A connection to a part with a blank id is always reported as off the board, since blank
        // ids never enter ids.
        draft.connections.forEach { connection ->
            if (connection.from !in ids || connection.to !in ids)
                problems +=
                    "Connection ${connection.from} → ${connection.to} joins a part that is not on the board."
            if (connection.from == connection.to)
                problems +=
                    "Connection ${connection.from} → ${connection.to} joins a part to itself."
            connection.source?.let { citation ->
                checkSource(citation)?.let {
                    problems += "Connection ${connection.from} → ${connection.to}: $it"
                }
            }
            connection.claim?.let {
                // A claim is accepted only when claimsCall holds; a connection without a claim is
                // never checked here.
                if (!connection.claimsCall)
                    problems +=
                        "Connection ${connection.from} → ${connection.to} claims \"$it\"; the only claim is " +
                        "\"call\" (one function calls the other). Leave claim out for anything else."
            }
        }
    }

    /** Returns why [source] does not point at real lines of a project file, or null when it does. */
    private suspend fun checkSource(
        source: DraftSource,
    ): String? {
        // The path must equal an entry exactly, and readFile is not called for a path that fails.
        if (source.file !in allowedFiles) {
            return "${source.file} is not a file of this project; use a path as list_files or " +
                "search_code gives it."
        }
        // A null from readFile counts as an unreadable file.
        val lines = readFile(source.file)
            ?: return "${source.file} could not be read."
        // The cited range is inclusive and must lie within 1..lines. For a 10-line file, 3–10
        // passes, while 0–2, 5–4 and 9–11 fail.
        return if (source.line < 1 || source.last < source.line || source.last > lines) {
            "${source.file} has lines 1–$lines; ${source.line}–${source.last} is not within them."
        } else {
            null
        }
    }

    private companion object {
        /**
         * Lower-case letters and digits only, with at least one character.
         */
        val simpleIconSlug = Regex("[a-z0-9]+")
    }
}

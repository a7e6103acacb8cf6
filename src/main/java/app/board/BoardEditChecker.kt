package app.board

import com.altatix.supercanvas.compose.BoardDraft
import com.altatix.supercanvas.compose.BoardEdit
import com.altatix.supercanvas.compose.BoardSnapshot
import com.altatix.supercanvas.compose.DraftElement

/**
 * Checks an edit against the board. It reports ids that do not exist, ids that are already
 * taken, moves into a section that does not exist, and a connection that joins what the edit
 * removes.
 *
 * The edit is then folded into one draft holding the edited board. That draft is handed to
 * [BoardDraftValidator], and its reports are added to these.
 */
class BoardEditChecker(
    private val snapshot: BoardSnapshot,
    private val validator: BoardDraftValidator
) {

    suspend fun validate(edit: BoardEdit): List<String> {
        val messages = mutableListOf<String>()

        // With an answer given, a summary is required only when the edit also changes something.
        // Without an answer, the edit must change something.
        if (edit.answer.isBlank()) {
            if (edit.summary.isBlank()) messages += "Say in one line what changed."
            if (!edit.changes) {
                messages += "Change something: add, update or remove; or, when the reader asked " +
                        "a question, answer it in answer."
            }
        } else if (edit.changes && edit.summary.isBlank()) {
            messages += "Say in one line what changed."
        }

        val elementIds = snapshot.elements.map { it.id }.toSet()
        val sectionIds = snapshot.sections.map { it.id }.toSet()

        edit.add.elements.forEach {
            // Elements and sections share one id space, so a new id must be free in both.
            if (it.id in elementIds || it.id in sectionIds) {
                messages += "Part ${it.id} is already on the board; give what you add a new id."
            }
        }
        edit.add.sections.forEach {
            if (it.id in sectionIds || it.id in elementIds) {
                messages += "Section ${it.id} is already on the board; give what you add a new id."
            }
        }

        // An update or a removal must name something that is on the board.
        edit.update.forEach {
            if (it.id !in elementIds) messages += "Part ${it.id} is not on the board, so it cannot be updated."
        }
        edit.update.forEach { change ->
            val into = change.section ?: return@forEach
            // A target counts when it is a section or a device already on the board, or a section
            // added by this same edit.
            if (into !in sectionIds && snapshot.elements.none { it.id == into && it.kind == "device" } &&
                edit.add.sections.none { it.id == into }) {
                messages += "Part ${change.id} moves to $into, which is not a section."
            }
        }

        edit.remove.forEach {
            if (it !in elementIds && it !in sectionIds) {
                messages += "$it is not on the board, so it cannot be removed."
            }
        }

        edit.add.connections.forEach {
            if (it.from in edit.remove || it.to in edit.remove) {
                messages += "Connection ${it.from} → ${it.to} joins a part you remove."
            }
        }

        // The draft is marked "idea" only when the board has parts and none of them has a source.
        // An empty board gives "code".
        val whole = BoardDraft(
            layout = "architecture",
            title = "edit",
            summary = edit.summary.ifBlank { "edit" },
            sections = snapshot.sections.filter { it.id !in edit.remove } + edit.add.sections,
            elements = edit.add.elements + snapshot.elements.filter { it.id !in edit.remove }.map {
                DraftElement(
                    id = it.id,
                    kind = "note",
                    label = (edit.update.lastOrNull { change -> change.id == it.id }?.label ?: it.label).ifBlank { it.id }
                )
            },
            connections = edit.add.connections,
            subject = if (snapshot.elements.isNotEmpty() && snapshot.elements.all { it.source == null }) {
                "idea"
            } else {
                "code"
            }
        )

        // An edit may leave the board without parts, so the rule asking a whole draft for at
        // least one part is left out.
        messages += validator.validate(whole)
            .filterNot { it.startsWith("Put at least one part") }

        return messages
    }
}

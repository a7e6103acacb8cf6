/*
 * Turns each board event into a BoardChat transform and hands it to the queue with a keep flag,
 * and the queue's owner applies the transforms in order to its own copy of the chat. Step, draft
 * and error events are queued with keep true, and sketch events with keep false. A draft also sets
 * the shared drawn flag, which the caller reads after collection to learn whether a result landed.
 * Unknown types, and step, sketch or draft events without their payload, queue nothing.
 */
package app.board

import com.altatix.supercanvas.board.BoardEvent
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatEntry
import com.altatix.supercanvas.chat.model.ChatLive
import com.altatix.supercanvas.chat.model.ChatResult
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.compose.DraftSketch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects board events and queues the matching chat updates.
 */
internal class BoardEventCollector(
    private val queue: (keep: Boolean, transform: (BoardChat) -> BoardChat) -> Unit,
    private val stepId: Long,
    private val drawn: AtomicBoolean,
    private val run: ChatRun,
) : FlowCollector<BoardEvent> {
    override suspend fun emit(value: BoardEvent) {
        handleEvent(value)
    }

    suspend fun handleEvent(event: BoardEvent) {
        when (event.type) {
            "step" -> event.step?.let { queue(true) { chat -> applyStep(stepId, it, chat) } }
            "sketch" -> event.sketch?.let { queue(false) { chat -> applySketch(it, chat) } }
            "draft" -> {
                // Returning here leaves drawn unset, so a draft event with no draft counts as no
                // result.
                val generated = event.draft ?: return
                drawn.set(true)
                // A blank draft title falls back to the shortened question.
                val title = generated.title.ifBlank { TitleFormatter.shortenTitle(run.question) }
                val result = ChatResult(title, "board", run.question, generated.summary, draft = generated)
                queue(true) { appendResult(result, it) }
            }
            "error" -> queue(true) { appendError(event, it) }
            else -> {}
        }
    }

    private fun applyStep(
        entryId: Long,
        step: BoardStep,
        chat: BoardChat,
    ): BoardChat {
        return ChatRunner.steps.withStep(chat, entryId, step)
    }

    /**
     * Replaces the whole live view, so nothing from an earlier live state survives a sketch.
     */
    private fun applySketch(
        sketch: DraftSketch,
        chat: BoardChat,
    ): BoardChat = chat.copy(live = ChatLive("sketch", sketch = sketch))

    private fun appendResult(result: ChatResult, chat: BoardChat): BoardChat {
        // The entry id is read from nextEntry when the transform runs, not when it is queued, so
        // results get ids in queue order.
        return chat.copy(entries = chat.entries + ChatEntry(chat.nextEntry, "result", result = result))
    }

    private fun appendError(event: BoardEvent, chat: BoardChat): BoardChat {
        return chat.copy(entries = chat.entries + ChatEntry.newNote(chat.nextEntry, event.message ?: "Could not draw the board.", true))
    }
}

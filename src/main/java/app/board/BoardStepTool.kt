package app.board

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.StepState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Decorates tools so every call surfaces on the board as a step: RUNNING when
 * dispatched, then DONE or FAILED, each a new [BoardStep] emitted through [onStep].
 *
 * A step is labelled with the wrapped tool's title; its detail shows the call's string
 * and number arguments.
 */
internal class BoardStepTool(
    private val delegate: AgentTool,
    private val counter: AtomicInteger,
    private val onStep: (BoardStep) -> Unit,
) : AgentTool by delegate {

    override suspend fun execute(call: ToolCall): ToolResult {
        // The counter is shared by every tool from one wrapAll, so ids read-1, read-2 and so on
        // stay distinct. The RUNNING step and its final step reuse this id.
        val stepId = "read-${counter.incrementAndGet()}"
        // Only scalar arguments go into the step detail.
        val detail = call.arguments.properties()
            .filter { it.value.isString || it.value.isNumber }
            .joinToString(" \u00b7 ") {
                // asString gives the raw text, where toString would keep the JSON quotes. For
                // example, {"id":"a1","limit":3,"deep":true} gives "a1 · 3".
                if (it.value.isString) it.value.asString() else it.value.toString()
            }
        onStep(BoardStep(id = stepId, title = delegate.title, summary = detail, state = StepState.RUNNING))
        return try {
            val result = delegate.execute(call)
            // Prefer the "summary" output; only FAILED/REFUSED show as failed.
            val summary = (result.outputs.firstOrNull { it.kind == "summary" }?.value as? String)
                ?: result.summary
            // Any other status is shown as DONE.
            val failed = result.status == ToolStatus.REFUSED || result.status == ToolStatus.FAILED
            onStep(
                BoardStep(
                    id = stepId, title = delegate.title,
                    summary = summary.ifBlank { if (failed) "Failed" else detail },
                    state = if (failed) StepState.FAILED else StepState.DONE,
                ),
            )
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onStep(
                BoardStep(
                    id = stepId, title = delegate.title,
                    summary = e.message ?: "Failed", state = StepState.FAILED,
                ),
            )
            // The caller still sees the failure.
            throw e
        }
    }

    companion object {
        /** Wraps a card's tools once; the shared counter keeps step ids unique across them. */
        fun wrapAll(delegates: List<AgentTool>, onStep: (BoardStep) -> Unit): List<AgentTool> {
            val counter = AtomicInteger()
            return delegates.map { BoardStepTool(it, counter, onStep) }
        }
    }
}

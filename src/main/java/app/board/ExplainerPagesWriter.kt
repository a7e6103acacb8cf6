/*
 * Starts one async write per pending page in the caller's scope and waits for all of them. Each
 * write reports a running step and then a final step. The results are merged back by element id,
 * so the returned list keeps the input order and size.
 */
package app.board

import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.compose.DraftElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import java.util.concurrent.CancellationException

/**
 * Writes the HTML of the explainer elements that have none yet, in parallel.
 * Each page reports its progress as a board step that ends done or failed.
 * Only the first [MAX_PAGES] pending pages are written.
 */
internal class ExplainerPagesWriter(
  private val elements: List<DraftElement>,
  private val onStep: (BoardStep) -> Unit,
  private val manager: SupercanvasManager,
  private val request: String,
) {
  suspend fun runPagesWrite(scope: CoroutineScope): List<DraftElement> {
    val pending = elements.filter { element -> element.kind == "explainer" && element.html == null }
    if (pending.isEmpty()) return elements
    // The extra "pages" step is reported before any page starts, and only when more pages are
    // pending than the cap.
    if (pending.size > MAX_PAGES) {
      onStep(
        BoardStep(
          id = "pages",
          title = "Writing an explainer page",
          summary = "Only the first $MAX_PAGES pages are written; ask for the others in the board's chat"
        )
      )
    }
    val writing =
      pending.take(MAX_PAGES).map { element ->
        scope.async {
          // Both reports for one page share this id, which is derived from the element id.
          val stepId = "page:${element.id}"
          onStep(BoardStep(stepId, "Writing an explainer page", element.label, StepState.RUNNING))
          val html =
            try {
              SupercanvasManager.completerOf(manager).complete(element.detail, request)
            } catch (error: CancellationException) {
              throw error
            } catch (error: Exception) {
              null
            }
          onStep(
            BoardStep(
              id = stepId,
              title = "Writing an explainer page",
              summary = if (html == null) "${element.label}: the page could not be written" else element.label,
              state = if (html == null) StepState.FAILED else StepState.DONE
            )
          )
          element.id to html
        }
      }
    // A null page leaves its element unchanged below. Elements past the cap, or not pending, also
    // keep their html.
    val html = writing.awaitAll().toMap()
    return elements.map { element ->
      val page = html[element.id]
      if (page != null) element.copy(html = page) else element
    }
  }

  private companion object {
    const val MAX_PAGES = 3
  }
}

/*
 * Turns a generation failure into one error board event and emits it to the collector.
 */
package app.board

import com.altatix.supercanvas.board.BoardEvent
import kotlinx.coroutines.flow.FlowCollector

internal object ExplainerFailureHandler {
  suspend fun emitFailure(collector: FlowCollector<BoardEvent>, cause: Throwable) {
    val event =
      if (cause is ApiException) {
        BoardEvent.errorEvent(cause.message, cause.statusCode)
      } else {
        // Other causes get status 500, with a fixed message if theirs is null.
        BoardEvent.errorEvent(cause.message ?: "Generation failed.", 500)
      }
    collector.emit(event)
  }
}

/*
 * Turns a failed board change into one error event on the collector: an ApiException keeps its
 * message and status, anything else gets status 500.
 */
package app.board

import com.altatix.supercanvas.board.BoardEvent
import kotlinx.coroutines.flow.FlowCollector

class ChangeErrorHandler {
    suspend fun emitFailure(collector: FlowCollector<BoardEvent>, error: Throwable) {
        val payload = when (error) {
            is ApiException -> BoardEvent.errorEvent(error.message, error.statusCode)
            else -> BoardEvent.errorEvent(error.message ?: "The board could not be changed.", 500)
        }
        collector.emit(payload)
    }
}

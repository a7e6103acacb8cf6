/*
 * Wraps a single manager.drawFrame call for a fixed kind and subject and passes the step callback
 * through. The result pairs an optional frame with an optional string.
 */
package app.board

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.FrameKind
import kotlinx.coroutines.CoroutineScope

class FrameBuilder(
    private val manager: SupercanvasManager,
    private val kind: FrameKind,
    private val subject: ScopedSearchResult,
    private val onStep: (BoardStep) -> Unit
) {
    suspend fun buildFrame(scope: CoroutineScope): Pair<BoardFrame?, String?> =
        manager.drawFrame(kind, subject, onStep)
}

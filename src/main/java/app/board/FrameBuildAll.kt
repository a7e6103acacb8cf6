/*
 * Builds one frame per distinct requested kind at the same time on Dispatchers.Default. Each kind
 * gets its own FrameBuilder, and the results come back in the order of the distinct kinds.
 */
package app.board

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.BoardStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class FrameBuildAll(
    private val request: BoardRequest,
    private val manager: SupercanvasManager,
    private val subject: ScopedSearchResult,
    private val onStep: (BoardStep) -> Unit
) {
    suspend fun buildFrames(scope: CoroutineScope): List<Pair<BoardFrame?, String?>> {
        // Repeated kinds are dropped, so a request for [A, B, A] yields two results, in order A
        // then B.
        val kinds = request.kinds.distinct()

        val deferred = kinds.map { kind ->
            scope.async(Dispatchers.Default) {
                FrameBuilder(manager, kind, subject, onStep).buildFrame(this)
            }
        }

        // awaitAll keeps the input order and throws as soon as any build fails.
        return deferred.awaitAll()
    }
}

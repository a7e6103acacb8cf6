/*
 * Holds a SceneBoardRequest and turns it into a CanvasDocument when runSuspend is called.
 */
package app.board

import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.scene.SceneBoardRequest
import kotlinx.coroutines.CoroutineScope

internal class BoardLoader(private val request: SceneBoardRequest) {
    /**
     * Returns what SceneBoardBuilder.fromRequest builds from the request given at construction.
     */
    suspend fun runSuspend(scope: CoroutineScope): CanvasDocument =
        SceneBoardBuilder.fromRequest(request)
}

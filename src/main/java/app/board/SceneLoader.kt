/*
 * Builds a Scene from the request's board and frame through BoardSceneBuilder.
 */
package app.board

import com.altatix.scene.model.Scene
import com.altatix.supercanvas.scene.BoardSceneRequest

class SceneLoader(private val request: BoardSceneRequest) {
    fun loadScene(): Scene = BoardSceneBuilder.buildScene(request.board, request.frame)
}

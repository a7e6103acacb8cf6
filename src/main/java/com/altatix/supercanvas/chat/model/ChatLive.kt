package com.altatix.supercanvas.chat.model

import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.supercanvas.compose.DraftSketch

/**
 * The live artifact being worked on: either the sketch, or the scene together with its
 * cast [SceneScript].
 */
data class ChatLive(
    /** One of [SKETCH], [SCENE]. */
    val kind: String,

    val sketch: DraftSketch? = null,

    val scene: Scene? = null,

    /** The cast's script. */
    val cast: SceneScript? = null,
) {
    /**
     * kind is a plain String. SKETCH goes with the sketch field, and SCENE goes with scene and its
     * cast.
     */
    companion object {
        const val SKETCH = "sketch"
        const val SCENE = "scene"
    }
}

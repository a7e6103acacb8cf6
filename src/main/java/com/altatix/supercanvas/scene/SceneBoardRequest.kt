/*
 * Carries an optional Scene and SceneScript; both default to null, so either, both or neither may
 * be set.
 */
package com.altatix.supercanvas.scene

import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

data class SceneBoardRequest(
    val scene: Scene? = null,
    val script: SceneScript? = null
)

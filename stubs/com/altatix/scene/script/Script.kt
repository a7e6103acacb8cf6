// Stand-in for the app's scene library: the script a scene is compiled from.
package com.altatix.scene.script

import com.altatix.diagram.DiagramSource
import com.altatix.scene.model.Scene

data class SceneScript(
    val title: String = "",
    val summary: String = "",
    val blocks: List<ScriptBlock> = emptyList(),
    val links: List<ScriptLink> = emptyList(),
    val steps: List<ScriptStep> = emptyList(),
    val notes: List<String> = emptyList(),
    val pins: List<ScriptPin> = emptyList(),
    val zones: List<ScriptZone> = emptyList(),
)

data class ScriptBlock(
    val id: String,
    val title: String,
    val kind: String? = null,
    val body: String = "",
    val source: DiagramSource? = null,
    val icon: String? = null,
    val file: String? = null,
    val color: String? = null,
)

data class ScriptLink(val from: String, val to: String, val label: String = "", val id: String = "$from>$to") {
    /** Two links between the same blocks, in the same direction, share a key whatever their labels. */
    fun key(): String = "$from>$to"
}

data class ScriptPin(
    val block: String,
    val text: String,
    val title: String? = null,
    val nodeId: String? = null,
    val asset: String? = null,
)

data class ScriptStep(
    val title: String? = null,
    val words: List<String> = emptyList(),
    val blocks: List<String> = emptyList(),
    val links: List<String> = emptyList(),
)

data class ScriptZone(val id: String, val title: String, val blocks: List<String>, val color: String? = null)

data class ScriptLimits(val steps: Int = 24)

sealed interface ScriptResult {
    data class Compiled(val scene: Scene) : ScriptResult
    data class Refused(val problems: List<String>) : ScriptResult
}

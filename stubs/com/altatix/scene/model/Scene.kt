// Stand-in for the app's scene library: a compiled scene, its blocks laid out on a grid.
package com.altatix.scene.model

import com.altatix.diagram.DiagramSource

data class Scene(
    val title: String = "",
    val summary: String = "",
    val blocks: List<SceneBlock> = emptyList(),
    val links: List<SceneLink> = emptyList(),
    val pins: List<ScenePin> = emptyList(),
    val zones: List<SceneZone> = emptyList(),
    val steps: List<SceneStep> = emptyList(),
    val notes: List<String> = emptyList(),
)

data class SceneBlock(
    val id: String,
    val label: String,
    val kind: String? = null,
    val detail: String = "",
    val source: DiagramSource? = null,
    val logo: String? = null,
    val path: String? = null,
    val color: String? = null,
    val tone: String? = null,
    val x: Int = 0,
    val y: Int = 0,
)

data class SceneLink(val id: String, val from: String, val to: String, val label: String = "", val dashed: Boolean = false)

data class ScenePin(val id: String, val block: String, val label: String = "", val note: String? = null, val asset: String? = null)

data class SceneZone(val id: String, val label: String, val blocks: List<String>, val color: String? = null)

data class SceneStep(
    val title: String? = null,
    val words: List<String> = emptyList(),
    val blocks: List<String> = emptyList(),
    val links: List<String> = emptyList(),
)

// Stand-in for the app's scene library: edits applied to a script.
package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep

/** Takes a block off, with its links, pins and its place in steps and zones. */
data class RemoveBlock(val id: String) {
    fun applyTo(script: SceneScript): SceneScript = script.copy(
        blocks = script.blocks.filter { it.id != id },
        links = script.links.filter { it.from != id && it.to != id },
        steps = script.steps.map { step -> step.copy(blocks = step.blocks - id) },
        pins = script.pins.filter { it.block != id },
        zones = script.zones.map { zone -> zone.copy(blocks = zone.blocks - id) },
    )
}

/** Replaces the block with the same id, or adds it last. */
data class SetBlock(val block: ScriptBlock) {
    fun applyTo(script: SceneScript): SceneScript =
        if (script.blocks.any { it.id == block.id }) script.copy(blocks = script.blocks.map { if (it.id == block.id) block else it })
        else script.copy(blocks = script.blocks + block)
}

/** Replaces the link with the same key, or adds it last. */
data class SetLink(val link: ScriptLink) {
    fun applyTo(script: SceneScript): SceneScript =
        if (script.links.any { it.key() == link.key() }) script.copy(links = script.links.map { if (it.key() == link.key()) link else it })
        else script.copy(links = script.links + link)
}

/** Inserts a step at a 1-based position; past the end it goes last. */
data class InsertStep(val position: Int, val step: ScriptStep) {
    fun applyTo(script: SceneScript): SceneScript {
        val steps = script.steps.toMutableList()
        steps.add((position - 1).coerceIn(0, steps.size), step)
        return script.copy(steps = steps)
    }
}

// Stand-in for the app's scene compiler: checks a script, lays its blocks out on a grid by the
// layers of their links, and keeps its pins, zones, steps and notes.
package com.altatix.scene

import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBlock
import com.altatix.scene.model.SceneLink
import com.altatix.scene.model.ScenePin
import com.altatix.scene.model.SceneStep
import com.altatix.scene.model.SceneZone
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import com.altatix.scene.story.StoryGroup

/** Where a scene plays: the look of each block. */
interface SceneEnvironment {
    fun look(block: ScriptBlock): BlockLook?
}

object DefaultEnvironment : SceneEnvironment {
    private val environments = setOf("browser", "iphone", "android", "tablet", "laptop", "desktop", "watch", "phone", "user", "actor")

    /** The environment a block kind names (a device or a person), or null. */
    fun findEnvironment(kind: String): String? = kind.takeIf { it in environments }

    override fun look(block: ScriptBlock): BlockLook? = BlockLook(tone = block.color ?: "neutral")
}

/** Looks chosen per block id, falling back to the default environment. */
class ToneTheme(private val looks: Map<String, BlockLook>) : SceneEnvironment {
    override fun look(block: ScriptBlock): BlockLook? = looks[block.id] ?: DefaultEnvironment.look(block)
}

object BlockLooks {
    fun infrastructure(kind: String, detail: String, label: String): BlockLook = BlockLook("infrastructure", kind.ifBlank { "box" })
    fun activity(kind: String): BlockLook = BlockLook(if (kind == "decision") "decision" else "activity", kind)
    fun classes(kind: String): BlockLook = BlockLook("classes", kind)
    fun database(): BlockLook = BlockLook("database", "table")
}

data class LayerPlan(val layers: List<List<String>>)

/** Layers blocks by the longest chain of links reaching them; [positions] order each layer. */
class LayerPlanner(private val positions: Map<String, Double> = emptyMap()) {
    fun plan(ids: List<String>, links: List<Pair<String, String>>): LayerPlan {
        val known = ids.toSet()
        val layer = ids.associateWith { 0 }.toMutableMap()
        // Relax at most ids.size times, so a cycle cannot loop forever.
        repeat(ids.size) {
            var changed = false
            for ((from, to) in links) {
                if (from !in known || to !in known || from == to) continue
                val next = layer.getValue(from) + 1
                if (next > layer.getValue(to) && next < ids.size) { layer[to] = next; changed = true }
            }
            if (!changed) return@repeat
        }
        val order = ids.withIndex().associate { it.value to it.index }
        val layers = ids.groupBy { layer.getValue(it) }.toSortedMap().values
            .map { members -> members.sortedWith(compareBy({ positions[it] ?: Double.MAX_VALUE }, { order.getValue(it) })) }
        return LayerPlan(layers)
    }
}

class ScriptCompiler(
    private val environment: SceneEnvironment,
    private val planner: LayerPlanner = LayerPlanner(),
    private val limits: ScriptLimits = ScriptLimits(),
) {
    fun compile(script: SceneScript): ScriptResult {
        val problems = mutableListOf<String>()
        val ids = script.blocks.map { it.id }
        val known = ids.toSet()
        if (script.blocks.isEmpty()) problems += "The script has no blocks"
        ids.groupingBy { it }.eachCount().filter { it.value > 1 }.keys.forEach { problems += "Two blocks share the id $it" }
        script.links.forEach { if (it.from !in known || it.to !in known) problems += "Link ${it.id} joins a block that is not in the script" }
        script.steps.forEachIndexed { i, step ->
            step.blocks.filter { it !in known }.forEach { problems += "Step ${i + 1} names the missing block $it" }
        }
        script.pins.filter { it.block !in known }.forEach { problems += "A pin sits on the missing block ${it.block}" }
        if (script.steps.size > limits.steps) problems += "The script has ${script.steps.size} steps; at most ${limits.steps} are played"
        if (problems.isNotEmpty()) return ScriptResult.Refused(problems)

        val layers = planner.plan(ids, script.links.map { it.from to it.to }).layers
        val cell = layers.flatMapIndexed { x, layer -> layer.mapIndexed { y, id -> id to (x to y) } }.toMap()
        val linkIds = script.links.map { it.id }.toSet()
        return ScriptResult.Compiled(
            Scene(
                title = script.title,
                summary = script.summary,
                blocks = script.blocks.map { block ->
                    val (x, y) = cell.getValue(block.id)
                    SceneBlock(block.id, block.title, block.kind, block.body, block.source, block.icon, block.file,
                        block.color, environment.look(block)?.tone, x, y)
                },
                links = script.links.map { SceneLink(it.id, it.from, it.to, it.label) },
                pins = script.pins.mapIndexed { i, pin -> ScenePin(pin.nodeId ?: "pin-${i + 1}", pin.block, pin.title.orEmpty(), pin.text, pin.asset) },
                zones = script.zones.map { SceneZone(it.id, it.title, it.blocks.filter(known::contains), it.color) },
                steps = script.steps.map { SceneStep(it.title, it.words, it.blocks, it.links.filter(linkIds::contains)) },
                notes = script.notes,
            ),
        )
    }
}

object ScriptFactory {
    /**
     * One step a group, with the links among the blocks shown so far; an opening step first when
     * there is a description or an opening line. Colours and dashed links are left to the look.
     */
    fun build(
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        groups: List<StoryGroup>,
        description: List<String>,
        opening: String?,
        dashed: Set<String> = emptySet(),
        blockColors: Map<String, String?> = emptyMap(),
        linkColors: Boolean = false,
    ): List<ScriptStep> {
        val known = blocks.map { it.id }.toSet()
        val shown = HashSet<String>()
        val steps = mutableListOf<ScriptStep>()
        val intro = description + listOfNotNull(opening)
        if (intro.isNotEmpty()) steps += ScriptStep(title = null, words = intro)
        for (group in groups) {
            val members = group.blocks.filter(known::contains)
            if (members.isEmpty()) continue
            shown += members
            steps += ScriptStep(
                title = group.title,
                words = group.words,
                blocks = members,
                links = links.filter { it.from in shown && it.to in shown && (it.from in members || it.to in members) }.map { it.id },
            )
        }
        return steps
    }
}

object SceneScriptWriter {
    /** The script that compiles back into [scene]. */
    fun scriptFor(scene: Scene, environment: SceneEnvironment): SceneScript = SceneScript(
        title = scene.title,
        summary = scene.summary,
        blocks = scene.blocks.map { ScriptBlock(it.id, it.label, it.kind, it.detail, it.source, it.logo, it.path, it.color) },
        links = scene.links.map { ScriptLink(it.from, it.to, it.label, it.id) },
        steps = scene.steps.map { ScriptStep(it.title, it.words, it.blocks, it.links) },
        notes = scene.notes,
        pins = scene.pins.map { ScriptPin(it.block, it.note.orEmpty(), it.label.ifEmpty { null }, it.id, it.asset) },
        zones = scene.zones.map { ScriptZone(it.id, it.label, it.blocks, it.color) },
    )
}

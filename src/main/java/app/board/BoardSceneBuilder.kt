package app.board

import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.story.StoryGroup
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.ExplanationBoard
import com.altatix.supercanvas.board.FrameKind
import com.altatix.scene.BlockLooks
import com.altatix.scene.LayerPlanner
import com.altatix.scene.ScriptCompiler
import com.altatix.scene.ScriptFactory
import com.altatix.scene.ToneTheme

/**
 * Assembles one view of an [ExplanationBoard] into a [SceneScript] and compiles it
 * into a [Scene].
 */
object BoardSceneBuilder {

    /**
     * Only the first frame of the requested kind is played; if there is none, the call fails with
     * 404.
     */
    fun buildScene(board: ExplanationBoard, kind: FrameKind): Scene {
        val frame = board.frames.firstOrNull { it.kind == kind }
            ?: throw ApiException(404, "The board has no ${kind.label} view. Generate it with that view to play it.")

        if (frame.items.isEmpty()) {
            throw ApiException(422, "The ${kind.label} view has nothing in it to play.")
        }

        // A repeated item id keeps its first occurrence, and both the blocks and the looks are
        // built from this list.
        val items = frame.items.distinctBy { it.id }
        val itemIds = items.map { it.id }.toSet()

        // Only links between this view's own items, without a target in another frame,
        // each from/to/label combination once.
        val spoken = frame.links.filter { it.from in itemIds && it.to in itemIds && it.toFrame == null }
            .distinctBy { Triple(it.from, it.to, it.label) }

        // Link ids follow the position after filtering, so l0, l1 and so on stay unique within one
        // scene.
        val links = spoken.mapIndexed { i, it -> ScriptLink(it.from, it.to, it.label, "l$i") }
        val blocks = items.map { ScriptBlock(it.id, it.label, it.kind, it.detail, source = it.source) }

        val layers = LayerPlanner().plan(
            blocks.map { it.id },
            links.map { it.from to it.to },
        ).layers
        val groups = stageGroups(frame, layers, itemIds).map { (title, ids) ->
            StoryGroup(
                title = title?.takeUnless(String::isBlank),
                blocks = ids,
            )
        }

        // A blank summary or caption is dropped, and the two are kept once if they are equal.
        val description = listOfNotNull(
            board.summary.takeUnless { it.isNullOrBlank() },
            frame.caption.takeUnless { it.isNullOrBlank() },
        ).distinct()

        // The frame's first note opens the movie.
        val opening = frame.notes.firstOrNull()

        val looks = items.associate { it.id to itemLook(kind, it) }

        val tones = looks.mapValues { it.value.tone }
        val steps = ScriptFactory.build(blocks, links, groups, description, opening, blockColors = tones, linkColors = true)
        val script = SceneScript(
            title = frame.title.ifBlank { kind.label },
            summary = frame.caption.ifBlank { board.summary },
            blocks = blocks,
            links = links,
            steps = steps,
            notes = frame.notes,
        )
        // The step limit is set to the number of steps just built.
        return ScriptCompiler(
            environment = ToneTheme(looks),
            limits = ScriptLimits(steps = steps.size),
        ).compile(script).let {
            (it as? ScriptResult.Compiled)?.scene
                ?: throw ApiException(422, "The ${kind.label} view could not be played: ${(it as ScriptResult.Refused).problems.joinToString("; ")}.")
        }
    }

    /**
     * Picks the look for one item by the kind of view it is shown in.
     */
    fun itemLook(kind: FrameKind, it: BoardItem): BlockLook = when (kind) {
        FrameKind.INFRASTRUCTURE -> BlockLooks.infrastructure(it.kind, it.detail, it.label)
        FrameKind.ACTIVITY -> BlockLooks.activity(it.kind)
        FrameKind.CLASSES -> BlockLooks.classes(it.kind)
        FrameKind.DATABASE -> BlockLooks.database()
    }

    /**
     * Groups the item ids by the frame's stages. A frame with no usable stages has its
     * layers split into at most [MAX_BEATS] groups instead.
     */
    fun stageGroups(frame: BoardFrame, layers: List<List<String>>, itemIds: Set<String>): List<Pair<String?, List<String>>> {
        val staged = frame.stages.map { stage ->
            stage.title to stage.items.filter { it in itemIds }.distinct()
        }.filter { (_, ids) -> ids.isNotEmpty() }

        if (staged.isEmpty()) {
            // Layers per group, so that there are at most MAX_BEATS groups.
            val per = (layers.size + MAX_BEATS - 1) / MAX_BEATS
            // This rounds up: 20 layers give 3 per group, which makes 7 groups. With no layers,
            // per is 0, and chunked rejects a size below 1, so the floor is needed.
            return layers.chunked(per.coerceAtLeast(1)).map { null to it.flatten() }
        }

        // An item may be named twice or in two stages; the first mention wins.
        val seen = LinkedHashSet<String>()
        // seen.add returns false for an id already kept, so each id stays only in its first stage.
        // Stages left empty are then dropped.
        val deduped = staged.map { (title, ids) -> title to ids.filter { seen.add(it) } }
            .filter { (_, ids) -> ids.isNotEmpty() }

        // Items that no stage covers are appended as one last group.
        val orphans = layers.flatten().filter { it !in seen }
        // Layered ids that no stage names keep their layer order in a trailing untitled group.
        return if (orphans.isEmpty()) deduped else deduped + (null to orphans)
    }

    /** Most groups a frame without stages is split into. */
    private const val MAX_BEATS = 8
}

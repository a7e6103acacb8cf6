/*
 * Draws a scene as a canvas board. A request's script, when present, is compiled and its scene is
 * laid out with that script as the story. Otherwise the given scene is used, and a script
 * regenerated from it is kept only if it compiles again. layoutBoard first builds each block's
 * node at the origin (through blockToNode) to learn its size, then derives column and row
 * positions, places blocks, adds link edges, stacks pins beside their anchors, wraps zones in
 * section frames, and rebases framed nodes onto their frame. One usedIds set, passed to uniqueId,
 * keeps generated pin, edge and frame ids apart from block and link ids.
 */
package app.board

import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBlock
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptResult
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasEdge
import com.altatix.supercanvas.canvas.model.CanvasNode
import com.altatix.supercanvas.canvas.model.CanvasNodeType
import com.altatix.supercanvas.canvas.model.CanvasOrigin
import com.altatix.supercanvas.canvas.model.DeviceKind
import com.altatix.supercanvas.scene.SceneBoardRequest
import com.altatix.scene.DefaultEnvironment
import com.altatix.scene.SceneScriptWriter
import com.altatix.scene.ScriptCompiler

/**
 * Turns a [SceneBoardRequest] into a [CanvasDocument].
 *
 * Blocks are laid out on a grid of columns and rows taken from their cells.
 * Pins sit beside the block they touch and zones become frames around their
 * blocks.
 */
object SceneBoardBuilder {

    /**
     * A script wins over a scene: if both are sent, request.scene is never read. A refused compile
     * becomes a 422 whose message joins all problems with "; ".
     */
    fun fromRequest(request: SceneBoardRequest): CanvasDocument {
        val source = request.script
        if (source != null) {
            val compiled = ScriptCompiler(DefaultEnvironment).compile(source)
            return when (compiled) {
                is ScriptResult.Compiled -> layoutBoard(compiled.scene, source)
                is ScriptResult.Refused -> throw ApiException(
                    422,
                    "This scene cannot be drawn as a board: ${compiled.problems.joinToString("; ")}.",
                )
            }
        }
        // Reached only when the script is null, so sending neither script nor scene gives a 400.
        val scene = request.scene ?: throw ApiException(
            400,
            "Send the scene or its script to see it as a board.",
        )
        // The scene's script is kept for the story only if it compiles again
        // with the scene's step count as its limit.
        val heldScript = SceneScriptWriter.scriptFor(scene, DefaultEnvironment)
        val reopened = ScriptCompiler(
            DefaultEnvironment,
            limits = ScriptLimits(scene.steps.size),
        ).compile(heldScript)
        // A refused recompile still draws the board, only with a null script, which leaves the
        // document's story null.
        val bestKept = (reopened as? ScriptResult.Compiled)?.let { heldScript }
        return layoutBoard(scene, bestKept)
    }

    /**
     * Nodes come out frames first, then blocks in scene order, then pins in pin order; a scene
     * with no blocks is a 422.
     */
    fun layoutBoard(scene: Scene, script: SceneScript?): CanvasDocument {
        if (scene.blocks.isEmpty()) {
            throw ApiException(422, "This scene has nothing to draw on a board.")
        }
        // Ids of blocks with at least one pin, used only to widen their column's corridor.
        val pinnedNames = scene.pins.mapTo(HashSet()) { it.block }

        // First pass: each block's node at the origin, to read its size.
        val boxes = scene.blocks.associate { block ->
            val probe = blockToNode(block, 0.0, 0.0)
            block.id to probe
        }

        // Columns are as wide as their widest block, and the corridor beside a
        // pinned column widens so the pins never land on the next card over.
        val columns = scene.blocks.groupBy { it.x }.toSortedMap()
        // Sorting by x means column order follows the x values, not block order, and gaps in x
        // leave no empty columns: blocks at x=0 and x=5 sit side by side.
        val columnLeft = LinkedHashMap<Int, Double>()
        var cursor = 0.0
        for ((column, blocks) in columns) {
            columnLeft[column] = cursor
            val width = blocks.maxOf { boxes.getValue(it.id).width }
            val pinned = blocks.any { it.id in pinnedNames }
            // Example: column 0 with widest block 260 and a pin starts at 0, so cursor = 260 + 220
            // + 80 = 560 and column 1 starts at 560. A pin sits 40 past its anchor and is 180
            // wide, which uses exactly the 220 corridor and leaves the 80 gap.
            cursor += width + (if (pinned) 220.0 else 0.0) + 80.0
        }
        val rows = scene.blocks.groupBy { it.y }.toSortedMap()
        val rowTop = LinkedHashMap<Int, Double>()
        var offset = 0.0
        for ((row, blocks) in rows) {
            rowTop[row] = offset
            // Rows take their tallest block plus 64; row heights 96 and 340 give tops 0 and 160.
            offset += blocks.maxOf { boxes.getValue(it.id).height } + 64.0
        }

        val nodes = LinkedHashMap<String, CanvasNode>()
        val edges = ArrayList<CanvasEdge>()
        for (block in scene.blocks) {
            val node = boxes.getValue(block.id)
            // Only the position changes; the probe's size and content are reused. A repeated block
            // id overwrites the earlier entry.
            nodes[block.id] = node.copy(
                x = columnLeft.getValue(block.x),
                y = rowTop.getValue(block.y),
            )
        }
        for (link in scene.links) {
            // Link edges keep their own ids, and those ids, together with block ids, seed usedIds.
            edges += CanvasEdge(id = link.id, from = link.from, to = link.to, label = link.label, origin = CanvasOrigin.AI)
        }

        // Pins stack downward beside the node they touch, each with an edge
        // from the pin to that node.
        val usedIds = HashSet<String>(nodes.keys + edges.map { it.id })
        // Next free top for each anchor, starting at the anchor's y. Under an anchor at y=160, a
        // sticky takes 160..280 and the next pin starts at 296.
        val pinCursor = HashMap<String, Double>()
        val pinnedBy = HashMap<String, MutableList<String>>()
        for (pin in scene.pins) {
            // A pin whose block is not yet a node is dropped, with no node and no edge.
            val anchorRect = nodes[pin.block] ?: continue
            val top = pinCursor[pin.block] ?: anchorRect.y
            // The note comes before the label, and blank parts are left out; if both are blank,
            // the text is an empty string.
            val text = listOfNotNull(
                pin.note?.trim()?.takeIf { it.isNotEmpty() },
                pin.label.trim().takeIf { it.isNotEmpty() },
            ).joinToString("\n")
            // A pin whose asset is served at /api/supercanvas/assets/<id>
            // becomes an image; any other pin becomes a yellow sticky.
            val assetId = pin.asset?.takeIf { it.startsWith("/api/supercanvas/assets/") }
                ?.removePrefix("/api/supercanvas/assets/")?.takeIf { it.isNotBlank() }
            // A pin id that clashes, such as "api" when a block already has it, becomes "api-2".
            val pinId = uniqueId(usedIds, pin.id)
            val pinNode = if (assetId != null) {
                CanvasNode(
                    id = pinId,
                    type = CanvasNodeType.IMAGE,
                    x = anchorRect.x + anchorRect.width + 40.0,
                    y = top,
                    width = 180.0,
                    height = 130.0,
                    text = text,
                    asset = assetId,
                    origin = CanvasOrigin.AI,
                )
            } else {
                CanvasNode(
                    id = pinId,
                    type = CanvasNodeType.STICKY,
                    x = anchorRect.x + anchorRect.width + 40.0,
                    y = top,
                    width = 180.0,
                    height = 120.0,
                    text = text,
                    color = "yellow",
                    origin = CanvasOrigin.AI,
                )
            }
            nodes[pinId] = pinNode
            pinCursor[pin.block] = top + pinNode.height + 16.0
            // Lets a zone pull each member's pins into its frame.
            pinnedBy.getOrPut(pin.block) { ArrayList() } += pinNode.id
            edges += CanvasEdge(
                id = uniqueId(usedIds, "${pinNode.id}-to-${pin.block}"),
                from = pinNode.id,
                to = pin.block,
                origin = CanvasOrigin.AI,
            )
        }

        // Each node and its pins join only the first zone that claims them;
        // frames come before the other nodes in the document.
        val frames = ArrayList<CanvasNode>()
        // Maps each claimed node id to its frame id. A filled entry is what keeps a later zone
        // from taking the same block or its pins.
        val grouped = HashMap<String, String>()
        for (zone in scene.zones) {
            val members = zone.blocks.filter { it in nodes && it !in grouped }
            val group = members.flatMap { member ->
                listOf(member) + (pinnedBy[member] ?: emptyList())
            }
            if (group.isEmpty()) continue
            val laid = group.map { id -> nodes.getValue(id) }
            // The frame pads 32 on the left, right and bottom and 56 on top. Members spanning x
            // 0..260 and y 0..96 give a frame at (-32, -56) sized 324 by 184.
            val left = laid.minOf { it.x } - 32.0
            val top = laid.minOf { it.y } - 56.0
            val right = laid.maxOf { it.x + it.width }
            val bottom = laid.maxOf { it.y + it.height }
            val frame = CanvasNode(
                id = uniqueId(usedIds, zone.id),
                type = CanvasNodeType.SECTION,
                x = left,
                y = top,
                width = (right + 32.0) - left,
                height = (bottom + 32.0) - top,
                text = zone.label,
                color = stickyColors[zone.color],
                origin = CanvasOrigin.AI,
            )
            frames += frame
            // Pins are marked along with their block, so a later zone listing only that pin skips
            // it.
            for (id in group) grouped[id] = frame.id
        }

        // A node inside a frame is stored relative to the frame's origin.
        val laidByFrame = frames.associateBy { it.id }
        // A node at (0, 0) inside a frame at (-32, -56) is stored as (32, 56) with that frame as
        // parent. Frames are not in nodes, so they stay absolute and never nest.
        val inFrames = nodes.values.map { node ->
            val frameId = grouped[node.id] ?: return@map node
            val frame = laidByFrame.getValue(frameId)
            node.copy(x = node.x - frame.x, y = node.y - frame.y, parent = frameId)
        }

        // Frames are listed before their children.
        val allNodes = frames + inFrames
        val document = CanvasDocument(
            nodes = allNodes,
            edges = edges,
            story = script?.let { source ->
                BoardStory(
                    script = source,
                    nodes = scene.blocks.map { it.id },
                    summary = scene.summary,
                    view = "scene",
                )
            },
        )
        // check() runs only on the finished document, after every position, parent and id is set.
        document.check()
        return document
    }

    /**
     * Cases are tried in order: a device look, then "model", then a non-blank path, then a
     * function with source, then a generic part. So "folder" with a path is a FOLDER node, while
     * "folder" without one falls through to a PART with shape "folder".
     */
    private fun blockToNode(block: SceneBlock, x: Double, y: Double): CanvasNode {
        val asset = block.path?.takeIf { it.isNotBlank() }
        val device = DeviceKind.findByLook(block.kind)
        return when {
            device != null -> {
                // getValue throws for any DeviceKind that has no entry in deviceSizes.
                val size = deviceSizes.getValue(device)
                CanvasNode(
                    id = block.id,
                    type = CanvasNodeType.DEVICE,
                    x = x,
                    y = y,
                    width = size.first,
                    height = size.second,
                    text = block.label,
                    shape = device.id,
                    origin = CanvasOrigin.AI,
                    detail = block.detail,
                )
            }
            block.kind == "model" -> CanvasNode(
                id = block.id,
                type = CanvasNodeType.MODEL,
                x = x,
                y = y,
                width = 230.0,
                height = 84.0,
                text = block.label,
                icon = block.logo,
                source = block.source,
                detail = block.detail,
                origin = CanvasOrigin.AI,
            )
            asset != null -> CanvasNode(
                id = block.id,
                type = if (block.kind == "folder") CanvasNodeType.FOLDER else CanvasNodeType.FILE,
                x = x,
                y = y,
                width = 260.0,
                height = 52.0,
                text = block.label,
                path = asset,
                origin = CanvasOrigin.AI,
            )
            // A "function" block without source falls through to a PART whose shape is "function".
            block.kind == "function" && block.source != null -> CanvasNode(
                id = block.id,
                type = CanvasNodeType.CODE,
                x = x,
                y = y,
                width = 240.0,
                height = 64.0,
                text = block.label,
                source = block.source,
                detail = block.detail,
                origin = CanvasOrigin.AI,
            )
            else -> CanvasNode(
                id = block.id,
                type = CanvasNodeType.PART,
                x = x,
                y = y,
                width = 260.0,
                height = 96.0,
                text = block.label,
                // A `note` kind draws as a plain box; any other kind names the shape.
                shape = block.kind?.takeIf { it != "note" } ?: "box",
                icon = block.logo,
                source = block.source,
                detail = block.detail,
                origin = CanvasOrigin.AI,
            )
        }
    }

    /**
     * The set is changed in place, so the returned id counts as taken. Suffixes always go on the
     * original base: with "p" and "p-2" taken, the result is "p-3", never "p-2-2".
     */
    private fun uniqueId(used: HashSet<String>, base: String): String {
        var id = base
        var n = 2
        while (!used.add(id)) {
            id = "$base-$n"
            n++
        }
        return id
    }

    /**
     * Width then height for each device node, measured in the same units as the layout gaps.
     */
    private val deviceSizes = mapOf(
        DeviceKind.BROWSER to (380.0 to 260.0),
        DeviceKind.IPHONE to (170.0 to 340.0),
        DeviceKind.ANDROID to (170.0 to 340.0),
        DeviceKind.TABLET to (300.0 to 380.0),
        DeviceKind.LAPTOP to (380.0 to 260.0),
        DeviceKind.DESKTOP to (380.0 to 300.0),
        DeviceKind.WATCH to (130.0 to 170.0),
    )

    // Zone colours that are passed on to the frame; any other colour leaves
    // the frame's colour null.
    private val stickyColors = mapOf(
        "yellow" to "yellow",
        "green" to "green",
        "blue" to "blue",
        "purple" to "purple",
        "pink" to "pink",
        "red" to "red",
    )
}

package app.board

import com.altatix.diagram.DiagramSource
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import com.altatix.scene.script.edit.InsertStep
import com.altatix.scene.script.edit.RemoveBlock
import com.altatix.scene.script.edit.SetBlock
import com.altatix.scene.script.edit.SetLink
import com.altatix.scene.story.StoryGroup
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasEdge
import com.altatix.supercanvas.canvas.model.CanvasNode
import com.altatix.supercanvas.canvas.model.CanvasNodeType
import com.altatix.supercanvas.canvas.model.CanvasOrigin
import com.altatix.supercanvas.canvas.model.DeviceKind
import com.altatix.scene.DefaultEnvironment
import com.altatix.scene.LayerPlanner
import com.altatix.scene.ScriptCompiler
import com.altatix.scene.ScriptFactory
import kotlin.math.hypot

// Orders nodes by their rank in the given map.
class NodeIntComparator(private val ranks: Map<String, Int>) : Comparator<CanvasNode> {
    /**
     * getValue throws NoSuchElementException when a node id has no rank, so every compared node
     * needs an entry in ranks.
     */
    override fun compare(a: CanvasNode, b: CanvasNode): Int =
        compareValues(ranks.getValue(a.id), ranks.getValue(b.id))
}

// Orders nodes by the second value of their coordinates.
class NodeSecondComparator(private val positions: Map<String, Pair<Double, Double>>) : Comparator<CanvasNode> {
    override fun compare(a: CanvasNode, b: CanvasNode): Int =
        compareValues(SceneBuilder.positionFor(positions, a).second, SceneBuilder.positionFor(positions, b).second)
}

// Orders nodes by the first value of their coordinates.
class NodeFirstComparator(private val positions: Map<String, Pair<Double, Double>>) : Comparator<CanvasNode> {
    /**
     * Equal first values compare as 0, and the second value is never consulted.
     */
    override fun compare(a: CanvasNode, b: CanvasNode): Int =
        compareValues(SceneBuilder.positionFor(positions, a).first, SceneBuilder.positionFor(positions, b).first)
}

/**
 * Turns a card board into a [Scene]. The board plans a [SceneScript] from its cards, and that script
 * goes through the same compiler a story goes through. A story told earlier is reconciled with what
 * the board holds now and plays first while it still compiles.
 */
object SceneBuilder {

  /** Board colours a script block or zone may carry, keyed by the board's colour name. */
  private val colorNames = mapOf(
    "yellow" to "yellow",
    "green" to "green",
    "blue" to "blue",
    "purple" to "purple",
    "pink" to "pink",
    "red" to "red",
  )

  fun buildScene(title: String, document: CanvasDocument): Scene {
    // A board without cards plays the scene its story was recorded from, when there is one.
    if (document.nodes.isEmpty()) {
      document.story?.original?.let { return it }
    }
    // Otherwise a board without cards plays its story's script as it is.
    if (document.nodes.isEmpty()) document.story?.let {
      // No script limits are passed here, so the compiler's defaults apply.
      return when (val result = ScriptCompiler(DefaultEnvironment).compile(it.script)) {
        is ScriptResult.Compiled -> result.scene
        is ScriptResult.Refused -> throw ApiException(
          422, "This scene could not be played: ${result.problems.joinToString("; ")}.")
      }
    }

    // The board's own positions order the layout.
    val planned = planBoard(title, document)
    val compiler = ScriptCompiler(DefaultEnvironment,
      LayerPlanner(planned.positions), scriptLimits(document))
    val story = document.story?.let { reconcileStory(it, planned.script) }
    // result is null only when the board has no story. In that case the board's scene plays
    // without the fallback note. A story that compiles wins over the board.
    return when (val result = story?.let { compiler.compile(it) }) {
      is ScriptResult.Compiled -> result.scene
      else -> when (val board = compiler.compile(planned.script)) {
        is ScriptResult.Compiled -> {
          // A story that no longer compiles falls back to the board, and the scene notes it.
          if (result == null) board.scene else board.scene.copy(notes =
            listOf("The story told earlier no longer fits the board, so it plays as the board is." +
              " Direct the story again to tell it anew.") + board.scene.notes)
        }
        is ScriptResult.Refused -> throw ApiException(422,
          "This board could not be played: ${board.problems.joinToString("; ")}.")
      }
    }
  }

  /** The script the board plays: the reconciled story when it compiles, else the planned board. */
  fun buildScript(title: String, document: CanvasDocument): SceneScript {
    val story = document.story
    if (document.nodes.isEmpty() && story != null) return story.script
    val planned = planBoard(title, document)
    if (story == null) return planned.script
    // The same story-or-board choice as buildScene, made here by compiling with the board's
    // limits.
    return reconcileStory(story, planned.script).takeIf {
      ScriptCompiler(DefaultEnvironment,
        limits = scriptLimits(document)).compile(it) is ScriptResult.Compiled
    } ?: planned.script
  }

  /** Default limits, with room for every step of the told story plus one more. */
  private fun scriptLimits(document: CanvasDocument): ScriptLimits {
    val defaults = ScriptLimits()
    val told = document.story?.script?.steps?.size ?: 0
    // Reconciling can add one "Also on the board" step to the told story, so the limit leaves room
    // for it. For example, a told story of 12 steps allows at least 13.
    return ScriptLimits(maxOf(defaults.steps, told + 1))
  }

  /** The ids of the blocks a board expresses, in node order. */
  fun blockIds(document: CanvasDocument): List<String> =
    document.nodes.mapNotNull { toBlock(it)?.id }

  /**
   * Brings a previously told story up to date with what the board holds now.
   *
   * Blocks the story told that are gone from the board are removed; blocks added to the board since
   * then are added with the planned links that reach them, and told in one extra step.
   */
  fun reconcileStory(story: BoardStory, planned: SceneScript): SceneScript {
    val planIds = planned.blocks.map { it.id }.toSet()
    // A block counts as removed only if the story still holds it and the plan does not, so a block
    // the story already dropped is not removed twice.
    val removed = story.nodes.filter { it !in planIds &&
      story.script.blocks.any { block -> block.id == it } }
    // A planned block is new only if it is neither among the story's recorded nodes nor already in
    // the story's script.
    val added = planned.blocks.filter { it.id !in story.nodes &&
      story.script.blocks.none { block -> block.id == it.id } }
    // Removals go first and additions second, so a removed id cannot wipe out a block added in the
    // same pass.
    val filtered = removed.fold(story.script) { acc, id -> RemoveBlock(id).applyTo(acc) }
      .let { kept -> added.fold(kept) { acc, block -> SetBlock(block).applyTo(acc) } }
    val current = filtered.blocks.map { it.id }.toSet()
    val newIds = added.map { it.id }.toSet()
    // Only planned links that touch a new block and whose ends both still exist are added. A link
    // whose key the story already has is skipped, so told links keep their labels.
    val bridges = planned.links.filter {
      (it.from in newIds || it.to in newIds) && it.from in current && it.to in current &&
        filtered.links.none { link -> link.key() == it.key() } }
    val withLinks = bridges.fold(filtered) { acc, link -> SetLink(link).applyTo(acc) }
    val withAdditions = if (added.isEmpty()) withLinks else {
      val step = ScriptStep(title = "Also on the board",
        words = listOf("${pluralize(added.size, "part was",
          "parts were")} added to the board since the story was told."),
        blocks = added.map { it.id })
      // The new step goes after the story's existing steps.
      InsertStep(withLinks.steps.size + 1, step).applyTo(withLinks)
    }
    return if (removed.isEmpty()) withAdditions else withAdditions.copy(notes =
      withAdditions.notes + ("${pluralize(removed.size, "part", "parts")} of the story " +
        "${if (removed.size == 1) "was" else "were"} taken off the board since it was told."))
  }

  private fun planBoard(title: String, document: CanvasDocument): LayoutResult {
    val byId = document.nodes.associateBy { it.id }
    val positions = computePositions(document.nodes, byId)
    val order = rowIndex(document.nodes, positions)
    // Nodes in reading order: row by row, left to right.
    val ordered = document.nodes.sortedBy { order.getValue(it.id) }
    val planned = ordered.mapNotNull { node -> toBlock(node)?.let { node to it } }
    if (planned.isEmpty()) {
      throw ApiException(422, "This board has nothing to play yet: add parts, code, files or shapes with names.")
    }
    val blocked = planned.mapTo(HashSet()) { (node, _) -> node.id }
    // Every ancestor of a planned card lists that card, so an edge to a container reaches its cards.
    val membersOf = HashMap<String, MutableList<String>>()
    planned.forEach { (node, _) ->
      var parent = node.parent
      // Every ancestor records the card, not just the direct parent. The walk stops at a parent id
      // that is not on the board.
      while (parent != null) { membersOf.getOrPut(parent) { mutableListOf() }.add(node.id); parent = byId[parent]?.parent }
    }

    val links = LinkedHashMap<String, ScriptLink>()
    val userDrawn = HashSet<String>()
    // Notes and pictures become pins on the block they belong to.
    val notes = ordered.filter { hasNoteText(it) || hasImageAsset(it) }
    val cited = notes.mapNotNull { note ->
      nearestLinkTarget(note, document, planned.map { it.first }, byId, positions)?.let { note.id to it }
    }.toMap()
    val pins = ordered.filter { it.id in cited }.map { makePin(it, cited.getValue(it.id)) }
    val notices = mutableListOf<String>()
    var unplaced = 0
    document.edges.forEach { edge ->
      // The edge that ties a pin to its block is not a link.
      if (cited[edge.from] == edge.to || cited[edge.to] == edge.from) return@forEach
      val fromIds = resolveIds(blocked, membersOf, edge.from)
      val toIds = resolveIds(blocked, membersOf, edge.to)
      val pairs = fromIds.flatMap { source -> toIds.map { target -> source to target } }
        .filter { (source, target) -> source != target }
      // An edge whose ends resolve to no block, or only to itself, is counted in the left-out
      // notice.
      if (pairs.isEmpty()) { unplaced++; return@forEach }
      pairs.forEach { (source, target) ->
        // An edge that fans out into several links gets one id per pair.
        val link = ScriptLink(from = source, to = target, label = edge.label.trim(),
          id = if (pairs.size == 1) edge.id else "${edge.id}:$source>$target")
        // putIfAbsent returns null only for a key not seen before, so duplicate edges keep the
        // first link in edge order. A user-drawn code edge marks userDrawn only when it made that
        // first link.
        if (links.putIfAbsent(link.key(), link) == null && isUserCodeEdge(edge, byId)) userDrawn += link.key()
      }
    }

    val outline = mutableListOf<String>()
    val outside = ordered.filter { it.id !in cited }
    val blocks = planned.map { it.second }
    val scriptLinks = links.values.toList()
    val groups = buildStoryGroups(outside, planned.map { it.first }, byId, outline,
      links.values.map { it.from to it.to })

    // This count includes pictures with no asset, which can never become pins.
    val scribbles = document.nodes.count { it.type == CanvasNodeType.IMAGE && it.id !in cited }
    // A blank text has no non-empty line, which matches the shapes toBlock leaves out.
    val unnamed = document.nodes.count { it.type == CanvasNodeType.SHAPE && it.text.isBlank() }
    if (scribbles > 0) notices += "${pluralize(scribbles, "picture is", "pictures are")} on the board but not in the scene."
    if (unnamed > 0) notices += "${pluralize(unnamed, "shape", "shapes")} with no name ${if (unnamed == 1) "is" else "are"} left out."
    if (unplaced > 0) notices += "${pluralize(unplaced, "connector", "connectors")} " +
      "to notes, pictures or empty sections ${if (unplaced == 1) "is" else "are"} left out."
    val sketched = document.edges.count { isUserCodeEdge(it, byId) }
    if (sketched > 0) notices +=
      "${pluralize(sketched, "connector", "connectors")} drawn by hand between code " +
      "${if (sketched == 1) "carries" else "carry"} nothing: nothing in the code confirms " +
      "${if (sketched == 1) "it" else "them"}."

    // A container with planned cards directly inside becomes a zone around them.
    val zones = ordered.filter { it.type.holds }.mapNotNull { zone ->
      val members = planned.filter { it.first.parent == zone.id }.map { it.first.id }
      // Only cards directly inside the container count, not cards nested deeper.
      if (members.isEmpty()) null else ScriptZone(zone.id, when (zone.type) {
        CanvasNodeType.DEVICE -> zone.text.trim().ifEmpty { deviceKindOf(zone).title }
        else -> zone.text.trim().ifEmpty { "Section" } }, members, colorNames[zone.color])
    }
    val steps = ScriptFactory.build(blocks, scriptLinks, groups,
      outline.distinct(), notices.joinToString(" ").ifEmpty { null }, userDrawn)
    val script = SceneScript(title.trim().ifEmpty { "Board" }, "", blocks, scriptLinks, steps, notices, pins, zones)
    // Each planned block's position in reading order.
    return LayoutResult(script, planned.mapIndexed { index, (node, _) -> node.id to index.toDouble() }.toMap())
  }

  /**
   * The story's groups: each titled section's cards as one group, with the notes inside it as its
   * words, and the remaining cards as another. A board without such sections is grouped by the
   * layers of its links, at most eight groups.
   */
  private fun buildStoryGroups(
    outside: List<CanvasNode>, planned: List<CanvasNode>, byId: Map<String, CanvasNode>,
    outline: MutableList<String>, links: List<Pair<String, String>>): List<StoryGroup> {
    val sections = planned.filter { it.parent?.let(byId::get)?.type == CanvasNodeType.SECTION }
      .groupBy { it.parent!! }
    // Notes inside a section speak for that section; all others go to the outline.
    val commentary = outside.filter(::hasNoteText).groupBy { note ->
      note.parent?.takeIf { it in sections } }
    // commentary[null] holds notes outside any section and also notes in sections that contain no
    // planned card. Both go to the outline, prefixed with the parent's text when there is any.
    commentary[null].orEmpty().forEach { note ->
      val parent = note.parent?.let(byId::get)?.text?.trim().orEmpty()
      outline += if (parent.isEmpty()) nodeText(note) else "$parent: ${nodeText(note)}"
    }
    // Only sections that directly hold a planned card become groups, in reading order.
    val standing = outside.filter { it.id in sections }
    if (standing.isEmpty()) {
      val blockIndex = planned.mapIndexed { index, node -> node.id to index.toDouble() }.toMap()
      val layers = LayerPlanner(blockIndex).plan(planned.map { it.id }, links).layers
      // Adjacent layers merge so that at most eight groups remain.
      val perStep = maxOf((layers.size + 8 - 1) / 8, 1)
      return splitGroups(layers.chunked(perStep).map { StoryGroup(title = null, blocks = it.flatten()) })
    }
    val groups = standing.map { section ->
      StoryGroup(title = section.text.trim().ifEmpty { null },
        blocks = sections.getValue(section.id).map { it.id },
        words = commentary[section.id].orEmpty().map(::nodeText)) }
    // Cards inside a container that is not a section also land in the untitled loose group.
    val loose = planned.filter { it.parent == null || it.parent !in sections }
    return splitGroups(if (loose.isEmpty()) groups
      else groups + StoryGroup(title = null, blocks = loose.map { it.id }))
  }

  /** Stickies, text and note parts that have something to say. */
  private fun hasNoteText(node: CanvasNode): Boolean = (node.type == CanvasNodeType.STICKY ||
    node.type == CanvasNodeType.TEXT ||
    (node.type == CanvasNodeType.PART && node.kind == "note")) && nodeText(node).isNotEmpty()

  /** A node's text and detail on one line. */
  private fun nodeText(node: CanvasNode): String =
    listOf(node.text.trim(), node.detail.trim()).filter { it.isNotEmpty() }.joinToString(": ")
      .replace(Regex("\\s*\\n\\s*"), " ")

  /**
   * The pin a note or picture leaves on block [name]: a picture shows its asset with its text, a part
   * with a detail shows the detail under its text as title, anything else shows its text.
   */
  private fun makePin(node: CanvasNode, name: String): ScriptPin = when {
    node.type == CanvasNodeType.IMAGE ->
      ScriptPin(name, node.text.trim(), nodeId = node.id, asset = "/api/supercanvas/assets/${node.asset}")
    node.type == CanvasNodeType.PART && node.detail.isNotBlank() ->
      ScriptPin(name, node.detail.trim(), title = node.text.trim().ifEmpty { null }, nodeId = node.id)
    else -> ScriptPin(name, nodeText(node), nodeId = node.id)
  }

  /** Merges neighbouring groups until at most eight remain. */
  private fun splitGroups(groups: List<StoryGroup>): List<StoryGroup> {
    val cap = 8
    if (groups.size <= cap) return groups
    return (0 until cap).map { index ->
      val slice = groups.subList(index * groups.size / cap, (index + 1) * groups.size / cap)
      val titles = slice.mapNotNull { it.title }
      StoryGroup(
        title = if (titles.size == slice.size) joinTitles(titles) else null,
        blocks = slice.flatMap { it.blocks },
        words = slice.flatMap { it.words })
    }
  }

  /**
   * For example, ["A", "B", "C"] gives "A, B and C". Callers pass a non-empty list.
   */
  private fun joinTitles(titles: List<String>): String = when (titles.size) {
    1 -> titles.single()
    else -> "${titles.dropLast(1).joinToString(", ")} and ${titles.last()}"
  }

  /**
   * One node's block in the script, or null for nodes that are not blocks. The first non-empty line
   * of the text is the title, the remaining lines the body.
   */
  fun toBlock(node: CanvasNode): ScriptBlock? {
    // Blank lines and indentation are dropped. For example, "\n  Api \nhandles x" gives the title
    // "Api" and the body "handles x".
    val lines = node.text.lines().map(String::trim).filter(String::isNotEmpty)
    val title = lines.firstOrNull()
    val body = lines.drop(1).joinToString("\n")
    return when (node.type) {
      CanvasNodeType.SECTION, CanvasNodeType.STICKY, CanvasNodeType.TEXT, CanvasNodeType.IMAGE -> null
      // A part of kind "note" is commentary, not a block.
      CanvasNodeType.PART -> if (node.kind == "note") null else ScriptBlock(
        id = node.id, title = title ?: node.kind ?: "Part",
        kind = ServiceClassifier.resolveKind(node.kind, node.text, node.icon),
        body = joinLines(body, node.detail), source = node.source,
        icon = node.icon ?: ServiceClassifier.resolveSlug(node.text))
      CanvasNodeType.EXPLAINER -> ScriptBlock(id = node.id, title = title ?: "Explainer",
        kind = "explainer", body = joinLines(body, node.detail))
      CanvasNodeType.CODE -> ScriptBlock(
        id = node.id, title = title ?: node.source?.file?.substringAfterLast('/') ?: "Code",
        kind = "function", body = joinLines(body, node.detail), source = node.source)
      CanvasNodeType.FILE -> {
        // A file card with no path is not a block.
        val path = node.path ?: return null
        ScriptBlock(id = node.id, title = title ?: path.substringAfterLast('/'),
          kind = "file", body = joinLines(body, path), source = DiagramSource(path, 1), file = path)
      }
      CanvasNodeType.FOLDER -> {
        val path = node.path ?: return null
        // For example, "src/app/" gives the title "app", while "/" trims to nothing and keeps "/"
        // as its title.
        ScriptBlock(id = node.id, title = title ?: path.trimEnd('/').substringAfterLast('/').ifEmpty { path },
          kind = "folder", body = joinLines(body, path), file = path)
      }
      CanvasNodeType.LOGO -> ScriptBlock(id = node.id, title = title ?: node.icon ?: "Logo",
        kind = ServiceClassifier.findCategory(node.icon, node.text) ?: "service", body = body,
        icon = node.icon)
      CanvasNodeType.MODEL -> {
        val provider = AiProviders.findBySlug(node.icon)
        ScriptBlock(id = node.id, title = title ?: provider?.model ?: "Model", kind = "model",
          body = joinLines(body, listOfNotNull(provider?.title, node.detail.trim().ifEmpty { null })
            .joinToString("\n")), icon = node.icon ?: ServiceClassifier.resolveSlug(node.text))
      }
      CanvasNodeType.DEVICE -> {
        val kind = deviceKindOf(node)
        ScriptBlock(id = node.id, title = title ?: kind.title, kind = kind.look,
          body = joinLines(body, listOf(kind.title, node.detail).joinToString("\n")))
      }
      // A shape without a name is left out; a plain box keeps its colour.
      CanvasNodeType.SHAPE -> title?.let { text ->
        val kind = when (node.shape) {
          "diamond" -> "decision"
          "ellipse" -> ServiceClassifier.classifyPhase(text)
          else -> ServiceClassifier.findCategory(node.text)
        } ?: "box"
        // Only the plain box keeps the board colour; classified kinds show none.
        ScriptBlock(id = node.id, title = text, kind = kind, body = body,
          color = if (kind == "box") colorNames[node.color] else null,
          icon = ServiceClassifier.resolveSlug(node.text))
      }
    }
  }

  /**
   * An unknown or missing kind plays as a browser.
   */
  private fun deviceKindOf(node: CanvasNode): DeviceKind =
    DeviceKind.findById(node.kind) ?: DeviceKind.BROWSER

  /** Pictures that have an asset. */
  private fun hasImageAsset(node: CanvasNode): Boolean =
    node.type == CanvasNodeType.IMAGE && !node.asset.isNullOrBlank()

  /** An edge a user drew between two code cards. */
  private fun isUserCodeEdge(edge: CanvasEdge, byId: Map<String, CanvasNode>): Boolean =
    edge.origin == CanvasOrigin.USER &&
      byId[edge.from]?.type == CanvasNodeType.CODE &&
      byId[edge.to]?.type == CanvasNodeType.CODE

  /**
   * The block ids an edge end stands for: the card itself when it is a block, else the planned cards
   * inside it.
   */
  private fun resolveIds(
    blocked: Set<String>,
    members: Map<String, List<String>>,
    id: String,
  ): List<String> = when {
    // A card that is itself a block stands only for itself, even when other cards sit inside it.
    id in blocked -> listOf(id)
    else -> members[id].orEmpty()
  }

  private fun joinLines(first: String, second: String): String =
    listOf(first, second.trim()).filter(String::isNotEmpty).joinToString("\n")

  private class LayoutResult(
    val script: SceneScript,
    val positions: Map<String, Double>,
  )

  private fun pluralize(count: Int, singular: String, plural: String): String =
    if (count == 1) "1 $singular" else "$count $plural"

  /**
   * Reading order of the nodes: a node joins the current row while its top lies above the middle of
   * the row's first node, and each row reads left to right.
   */
  private fun rowIndex(nodes: List<CanvasNode>, positions: Map<String, Pair<Double, Double>>): Map<String, Int> {
    val rows = mutableListOf<MutableList<CanvasNode>>()
    nodes.sortedBy { positionFor(positions, it).second }.forEach { node ->
      val current = rows.lastOrNull()?.first()
      // A node is compared with the first node of the current row, not the last. For example, if
      // the first node has top 100 and height 80, any node whose top is below 140 joins that row.
      if (current != null && positionFor(positions, node).second < positionFor(positions, current).second + current.height / 2) rows.last() += node else rows.add(mutableListOf(node))
    }
    // The index runs across all rows, so every node gets one entry. order.getValue in planBoard
    // relies on that.
    return rows.flatMap { row -> row.sortedBy { positionFor(positions, it).first } }.mapIndexed { index, node -> node.id to index }.toMap()
  }

  /**
   * Nested nodes carry offsets relative to their parent. Positions are resolved along the whole
   * chain of parents.
   */
  private fun computePositions(nodes: List<CanvasNode>, byId: Map<String, CanvasNode>): Map<String, Pair<Double, Double>> {
    val cache = HashMap<String, Pair<Double, Double>>()
    // Positions are memoized, and a parent is resolved before its child. A node whose parent id is
    // not on the board keeps its own x and y.
    fun resolve(node: CanvasNode): Pair<Double, Double> = cache.getOrPut(node.id) {
      val parent = node.parent?.let { byId[it] }
      if (parent == null) node.x to node.y else resolve(parent).let { (x, y) -> x + node.x to y + node.y }
    }
    nodes.forEach(::resolve)
    return cache
  }

  /**
   * Throws for a node that computePositions did not see. Every node of the document is resolved
   * there.
   */
  internal fun positionFor(positions: Map<String, Pair<Double, Double>>, node: CanvasNode) = positions.getValue(node.id)

  private fun centerOf(positions: Map<String, Pair<Double, Double>>, node: CanvasNode): Pair<Double, Double> {
    val (x, y) = positions.getValue(node.id)
    return x + node.width / 2 to y + node.height / 2
  }

  private fun distanceTo(positions: Map<String, Pair<Double, Double>>, x: Double, y: Double, node: CanvasNode): Double {
    val (cx, cy) = centerOf(positions, node)
    return hypot(cx - x, cy - y)
  }

  /**
   * The block a note or picture belongs to, in this order: a block it is connected to, the nearest
   * block in the same section, the nearest block within 400 units.
   */
  private fun nearestLinkTarget(
    node: CanvasNode,
    document: CanvasDocument,
    planned: List<CanvasNode>,
    byId: Map<String, CanvasNode>,
    positions: Map<String, Pair<Double, Double>>,
  ): String? {
    val planId = planned.map { it.id }.toSet()
    // An edge to a planned block wins, checked in edge order and in either direction, before any
    // distance is measured.
    document.edges.asSequence()
      .mapNotNull {
        when (node.id) {
          it.from -> it.to.takeIf { id -> id in planId }
          it.to -> it.from.takeIf { id -> id in planId }
          else -> null
        }
      }
      .firstOrNull()?.let { return it }

    // Only blocks whose direct parent is the same section as the note count here, and the nearest
    // is found by centre-to-centre distance.
    centerOf(positions, node).let { (x, y) ->
      planned.filter { it.parent != null && it.parent == node.parent && byId[it.parent!!]?.type == CanvasNodeType.SECTION }
        .minByOrNull { distanceTo(positions, x, y, it) }?.let { return it.id }
      // The 400 units are measured between centres. Beyond that the note stays unattached and is
      // not a pin.
      return planned.filter { distanceTo(positions, x, y, it) <= 400 }.minByOrNull { distanceTo(positions, x, y, it) }?.id
    }
  }
}

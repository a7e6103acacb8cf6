/*
 * Implements the tools the agents call. Each tool gives its name, title and description, plus a
 * JSON schema for its arguments, and its execute turns the parsed arguments into a ReadResult
 * holding text and a short label. The code tools ask the ChatClient workspace for its file list,
 * bytes, search hits, symbols and classes. The skill tools fetch a SkillProvider anew on every
 * call, and the schema and board tools go to ProjectStore and BoardStore. Bad input is reported by
 * throwing ToolException with a message and, often, a hint naming the tool to try next. Output is
 * capped at MAX_LIST paths and MAX_LINES lines.
 */
package app.board

import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

// The reading tools DiagramToolset hands the agents.

private const val MAX_LIST = 300
/**
 * Caps how many numbered lines one read_file or read_code call returns; both the window in
 * numberedLines and the tool descriptions use it.
 */
private const val MAX_LINES = 200

/**
 * Builds an object schema whose every property is a string. The required list is set only when
 * names are given, so a schema with only optional properties, or with none at all as list_folders
 * has, carries no required list.
 */
private fun schemaOf(vararg strings: Pair<String, String>, required: List<String> = emptyList()): JsonObjectSchema =
    JsonObjectSchema.builder().apply {
        strings.forEach { (name, about) -> addStringProperty(name, about) }
        if (required.isNotEmpty()) required(required)
    }.build()

/**
 * Reads a string field, trimmed. A missing field gives an empty string, which callers such as
 * read_board treat as left out.
 */
private fun JsonNode.text(field: String): String = path(field).asString("").trim()

/** Lines [start]..[end] of [path], numbered, at most [MAX_LINES] of them. */
private fun numberedLines(workspace: ChatClient, path: String, start: Int, end: Int): ReadResult {
    // Only paths in the indexed file list are read, so a path must match exactly as list_files
    // prints it, and this is checked before any bytes are fetched.
    if (path !in workspace.listFiles().files) {
        throw ToolException("$path is not a file of this project.", "use a path as list_files or search_code gives it.")
    }
    // Decodes the file as UTF-8 and splits it into lines, so line N of the file is lines[N - 1].
    val lines = workspace.fetchBytes(path).toString(Charsets.UTF_8).lines()
    val first = start.coerceAtLeast(1)
    // Clamps the window to the requested end, the file's length and MAX_LINES lines from first.
    // For example, start 0 and end 500 on a 350-line file give first 1 and last min(500, 350, 200)
    // = 200.
    val last = minOf(end, lines.size, first + MAX_LINES - 1)
    // A start past the end leaves first above last (start 400 on a 350-line file gives 400 > 350),
    // and the error then tells the valid range.
    if (first > last) throw ToolException("$path has lines 1–${lines.size}.")
    val text = (first..last).joinToString("\n") { "$it: ${lines[it - 1]}" }
    // The label and the CodeLocation both carry the range actually returned, which can be shorter
    // than the one asked for.
    return ReadResult(text, "$path:$first–$last", listOf(CodeLocation(path, first, last)))
}

class ListFilesTool(private val workspace: ChatClient) : AgentTool2 {
    override val name = "list_files"
    override val title = "Listing the files"
    override val description = "The project's indexed files, or those under a folder."
    override val schema = schemaOf("folder" to "A folder path; the whole project when left out.")

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val folder = arguments.text("folder")
        // Gathers the indexed paths under the folder; an empty folder argument is passed on
        // unchanged.
        val index = FolderIndex.of(folder, workspace.listFiles().files)
        if (index.fileCount() == 0) throw ToolException("No indexed files under $folder.", "list the whole project.")
        // Only the first MAX_LIST paths are printed: with 350 files the text ends with "… and 50
        // more", while the label still counts all 350.
        val more = if (index.fileCount() > MAX_LIST) "\n… and ${index.fileCount() - MAX_LIST} more" else ""
        return ReadResult(index.paths().take(MAX_LIST).joinToString("\n") + more, "${index.fileCount()} files")
    }
}

class ListFoldersTool(private val workspace: ChatClient) : AgentTool2 {
    override val name = "list_folders"
    override val title = "Listing the folders"
    override val description = "The project's folders with how many indexed files each holds."
    override val schema = schemaOf()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        // Groups files by the part before their last slash, so src/app/Main.kt counts under
        // src/app and a top-level README.md under (root). The sorted map orders folders by name. A
        // file counts once, under its own folder only, so a folder holding nothing but subfolders
        // does not appear.
        val folders = workspace.listFiles().files.groupingBy { it.substringBeforeLast('/', "(root)") }.eachCount().toSortedMap()
        return ReadResult(folders.entries.joinToString("\n") { "${it.key}  ${it.value} files" }, "${folders.size} folders")
    }
}

class ReadFileTool(private val workspace: ChatClient) : AgentTool2 {
    override val name = "read_file"
    override val title = "Reading a file"
    override val description = "A whole file with its line numbers, up to $MAX_LINES lines."
    override val schema = schemaOf("path" to "The file's path as list_files gives it.", required = listOf("path"))

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult =
        numberedLines(workspace, arguments.text("path"), 1, MAX_LINES)
}

class ReadCodeTool(private val workspace: ChatClient) : AgentTool2 {
    override val name = "read_code"
    override val title = "Reading the code"
    override val description = "Lines of a file with their numbers, to read a declaration whole and cite it."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file's path as list_files gives it.")
        .addIntegerProperty("start_line", "The first line; 1 when left out.")
        .addIntegerProperty("end_line", "The last line; at most $MAX_LINES lines come back.")
        .required("path")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val start = arguments.path("start_line").asInt(1)
        return numberedLines(workspace, arguments.text("path"), start, arguments.path("end_line").asInt(start + MAX_LINES - 1))
    }
}

class FindSymbolTool(private val workspace: ChatClient) : AgentTool2 {
    override val name = "find_symbol"
    override val title = "Finding a declaration"
    override val description = "Declarations whose name matches, with their file, lines and symbol_id."
    override val schema = schemaOf("name" to "The name to find.", required = listOf("name"))

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val name = arguments.text("name")
        // The text search only picks candidate files: up to 20 hits, reduced to distinct files.
        // Every symbol of those files is then listed and kept when its name contains the query,
        // ignoring case. A declaration in a file the search did not hit is not found, and several
        // matches in one file each appear.
        val files = workspace.search(name, 20).hits.map { it.file }.distinct()
        val found = files.flatMap { workspace.symbols(it).map { symbol -> it to symbol } }
            .filter { (_, symbol) -> symbol.name.contains(name, ignoreCase = true) }
        if (found.isEmpty()) throw ToolException("No declaration is named $name.", "search the code with search_code.")
        // Each line gives kind, name, file with its line range, and the symbol_id that
        // describe_class takes.
        return ReadResult(
            found.joinToString("\n") { (file, s) -> "${s.kind} ${s.name} · $file:${s.startLine}-${s.endLine} · symbol_id ${s.id}" },
            "${found.size} declarations",
        )
    }
}

/** Searches the code; skills whose trigger the query names are offered beside the hits. */
class SearchCodeTool(private val workspace: ChatClient, private val skillProvider: () -> SkillProvider) : AgentTool2 {
    override val name = "search_code"
    override val title = "Searching the code"
    override val description = "Files and declarations that match the query's words, best first."
    override val schema = schemaOf("query" to "Words to look for.", required = listOf("query"))

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val query = arguments.text("query")
        // Up to 20 hits, printed in the order the search returns them.
        val hits = workspace.search(query, 20).hits
        // A skill is suggested when its trigger pattern matches anywhere in the raw query,
        // independent of the hits.
        val skills = skillProvider().skills.filter { it.trigger.containsMatchIn(query) }.map { it.id }
        // Each hit prints its file, with ":line" only when the hit has a line and a symbol_id part
        // only when it has a symbol, e.g. "src/A.kt:12 · symbol_id s1". With no hits the text is
        // "Nothing matches.", but suggested skills are still appended.
        val text = hits.joinToString("\n") { hit ->
            listOfNotNull("${hit.file}${hit.line?.let { ":$it" } ?: ""}", hit.symbolId?.let { "symbol_id $it" }).joinToString(" · ")
        }.ifEmpty { "Nothing matches." } + if (skills.isEmpty()) "" else "\nSkills that fit: ${skills.joinToString()}"
        return ReadResult(text, "${hits.size} hits for $query")
    }
}

/** Finds the drawing skills whose id or description holds the query's words. */
class SearchSkillsTool(private val skillProvider: () -> SkillProvider) : AgentTool2 {
    override val name = "search_skills"
    override val title = "Searching the skills"
    override val description = "The drawing skills whose id or description holds the query's words."
    override val schema = schemaOf("query" to "Words to look for.", required = listOf("query"))

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        // Splits the query into keywords. A skill matches when any one keyword occurs, ignoring
        // case, in its id and description joined by a space.
        val words = KeywordExtractor.extractKeywords(arguments.text("query"))
        val found = skillProvider().skills.filter { skill -> words.any { "${skill.id} ${skill.description}".contains(it, ignoreCase = true) } }
        return ReadResult(found.joinToString("\n") { "- ${it.id}: ${it.description}" }.ifEmpty { "No skill matches." }, "${found.size} skills")
    }
}

/** Reads one skill's playbook. */
class SkillLoaderTool(private val skillProvider: () -> SkillProvider) : AgentTool2 {
    override val name = "read_skill"
    override val title = "Reading a skill"
    override val description = "A drawing skill's playbook and the tools it reads with."
    override val schema = schemaOf("id" to "The skill's id.", required = listOf("id"))

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val id = arguments.text("id")
        // findSkill returning null for an unknown id becomes a ToolException that points at
        // search_skills.
        val skill = skillProvider().findSkill(id)
            ?: throw ToolException("There is no skill named $id.", "find one with search_skills.")
        // The tool list comes first, then a blank line, then the skill's prompt text; the label is
        // the skill id.
        return ReadResult("Tools: ${skill.tools.joinToString()}\n\n${skill.prompt}", skill.id)
    }
}

/** A class's members, by its symbol_id. */
class DescribeClassTool(private val workspace: ChatClient) : AgentTool2 {
    override val name = "describe_class"
    override val title = "Reading a class"
    override val description = "A class's members, by its symbol_id from find_symbol or search_code."
    override val schema = schemaOf("symbol_id" to "The class's symbol_id.", required = listOf("symbol_id"))

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val id = arguments.text("symbol_id")
        // A null from fetchClass means the id names no class, and the hint sends the agent to
        // find_symbol for a valid one.
        val found = workspace.fetchClass(id) ?: throw ToolException("No class has the symbol_id $id.", "find it with find_symbol first.")
        // A class with a null member list is shown with its name alone and 0 members.
        val members = found.members.orEmpty()
        return ReadResult(
            "${found.name}\n" + members.joinToString("\n") { "  ${it.visibility} ${it.signature} · ${it.id}" },
            "${found.name} · ${members.size} members",
        )
    }
}

/** The tables of the schema a .sql file declares, and how they refer to each other. */
class GraphTool(private val project: ProjectStore) : AgentTool2 {
    override val name = "read_schema"
    override val title = "Reading the database schema"
    override val description = "The tables a .sql file's schema declares, with their columns and references."
    override val schema = schemaOf("path" to "A .sql file's path.", required = listOf("path"))

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val path = arguments.text("path")
        // Maps the file to its schema name and loads that schema's diagram; a null at either step
        // gives the same error.
        val diagram = project.schemaNameFor(path)?.let(project::loadDatabaseDiagram)
            ?: throw ToolException("$path declares no schema the index knows.", "read it with read_code.")
        // Writes one line per table with its location and its columns as "name type", then one
        // line per reference as "from → to by columns".
        val text = diagram.tables.joinToString("\n") { t -> "${t.name} (${t.file}:${t.line}-${t.endLine}): ${t.columns.joinToString { "${it.name} ${it.type}" }}" } +
            diagram.edges.joinToString("") { "\n${it.from} → ${it.to} by ${it.columns.joinToString()}" }
        return ReadResult(text, "${diagram.tables.size} tables")
    }
}

/** The folder's canvas boards, or one board's document. */
class BoardReadTool(private val board: BoardStore, private val root: () -> Path) : AgentTool2 {
    override val name = "read_board"
    override val title = "Reading the boards"
    override val description = "The boards drawn in this folder, or one board's elements by its id."
    override val schema = schemaOf("id" to "A board's id; every board is listed when left out.")

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        // The root is read on every call, so the tool follows whatever folder the index currently
        // reports.
        val workspace = root().toString()
        val id = arguments.text("id")
        // An empty or missing id lists every board; otherwise one board is loaded.
        if (id.isEmpty()) {
            val boards = board.listBoards(workspace)
            return ReadResult(boards.joinToString("\n") { "${it.id} · ${it.title} · ${it.elements} elements" }.ifEmpty { "No boards yet." }, "${boards.size} boards")
        }
        val found = board.loadBoard(workspace, id) ?: throw ToolException("There is no board $id.", "list the boards first.")
        // The reply carries the board's version so that a following rename_board call can pass it
        // back.
        return ReadResult(Json.write(mapOf("title" to found.title, "version" to found.version, "document" to found.document)), found.title)
    }
}

/** Renames a board, guarded on the version read. */
class BoardUpdateTool(private val board: BoardStore, private val root: () -> Path) : AgentTool2 {
    override val name = "rename_board"
    override val title = "Renaming a board"
    override val description = "Gives a board a new title; pass the version read_board gave."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("id", "The board's id.")
        .addStringProperty("title", "The new title, up to 200 characters.")
        .addIntegerProperty("version", "The version read_board gave.")
        .required("id", "title", "version")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val id = arguments.text("id")
        val title = arguments.text("title")
        // Checked before the board is loaded: a title that is blank after trimming, or longer than
        // 200 characters, is refused.
        if (title.isEmpty() || title.length > 200) throw ToolException("A board's title has 1 to 200 characters.")
        val found = board.loadBoard(root().toString(), id) ?: throw ToolException("There is no board $id.", "list the boards first.")
        // A missing version reads as -1, and the rename goes ahead only when the given version
        // equals the stored one.
        val version = arguments.path("version").asLong(-1)
        // The renamed copy carries the next version and the current time. For example, a board
        // read at version 4 is written as version 5, with 4 passed as the expected version.
        val renamed = found.copy(title = title, version = found.version + 1, updatedAt = System.currentTimeMillis())
        // The version check runs first, so a mismatch never reaches the store. A stale version and
        // an update the store refuses give the same error, which sends the agent to read again
        // before retrying.
        if (version != found.version || !board.updateBoardVersion(renamed, found.version)) {
            throw ToolException("The board changed since it was read.", "read it again with read_board.")
        }
        return ReadResult("Renamed to $title.", title)
    }
}

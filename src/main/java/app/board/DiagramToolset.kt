package app.board

import com.altatix.ai.session.SessionSkill
import com.altatix.client.response.ActivityDiagram
import java.nio.file.Path

/** Assembles the tool sets the agents hold, from the workspace, project, board and skill sources. */
class DiagramToolset(
    private val workspace: ChatClient,
    private val project: ProjectStore,
    private val board: BoardStore,
    private val skillProvider: () -> SkillProvider,
    private val diagramLoader: suspend (String) -> ActivityDiagram?,
) {
    /** The base reading tools, held by every tool set. */
    fun baseTools(): List<AgentTool> = listOf(
        ListFilesTool(workspace),
        ReadFileTool(workspace),
        SearchCodeTool(workspace, skillProvider),
        FindSymbolTool(workspace),
        ReadCodeTool(workspace),
        ListFoldersTool(workspace),
    )

    /** The tools a skill can add to the base tools by naming them. */
    fun diagramTools(): List<AgentTool> = listOf(
        DescribeClassTool(workspace),
        GraphTool(project),
        SkillLoaderTool(skillProvider),
        SearchSkillsTool(skillProvider),
        ReadActivityTool(diagramLoader),
        BoardUpdateTool(board) { boardWorkspacePath() },
        BoardReadTool(board) { toolWorkspacePath() },
    )

    /** The base tools plus the tools [skill] names. */
    fun toolsFor(skill: SessionSkill): List<AgentTool> =
        (baseTools() + diagramTools().filter { it.name in skill.tools })

    /** Every tool this toolset holds, with use_skill added. */
    fun allTools(): List<AgentTool> = baseTools() + diagramTools() + listOf(UseSkillTool())

    /**
     * BoardUpdateTool gets this path through a lambda, so the workspace root is read only when the
     * tool calls it, not when the toolset is built.
     */
    private fun boardWorkspacePath(): Path = workspace.rootPath()

    /** The root of the workspace the tools read. */
    fun rootPath(): Path = workspace.rootPath()
    /**
     * This resolves to the same workspace root as the board-update path. It is kept as its own
     * function because it is what BoardReadTool is handed.
     */
    private fun toolWorkspacePath(): Path = workspace.rootPath()
}

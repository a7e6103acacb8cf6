package app.board

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** A tool the model can call. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema

    suspend fun execute(call: ToolCall): ToolResult
}

/** A tool that reads its arguments and answers text; a [ToolException] is a refusal the model reads. */
interface AgentTool2 : AgentTool {
    suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult

    override suspend fun execute(call: ToolCall): ToolResult = try {
        val output = execute(call.arguments, ToolContext(AgentContext.root()))
        ToolResult(ToolStatus.DONE, output.text, output.title, listOf(ToolOutput("summary", output.title)))
    } catch (refused: ToolException) {
        ToolResult(ToolStatus.REFUSED, listOfNotNull(refused.message, refused.hint).joinToString(" "), refused.message)
    }
}

data class ReadResult(val text: String, val title: String = "", val sources: List<CodeLocation> = emptyList())

/** What a tool call runs in: the workspace root the agent reads, when there is one. */
data class ToolContext(val root: Path?)

class ToolException(override val message: String, val hint: String? = null) : Exception(message)

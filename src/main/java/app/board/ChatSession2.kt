package app.board

import com.altatix.ai.agent.ToolCall
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** One agent task: the prompt, the reader's input, how many model rounds it may take and its tools. */
data class AgentTask(
    val systemPrompt: String,
    val input: String,
    val maxSteps: Int,
    val ownTools: List<AgentTool>,
    val instructions: String,
)

/**
 * The read-rounds policy: while rounds are left, [prompt] tells the model how many it may read
 * for; on the last round only [fin] is said and no tools are offered.
 */
class ToolDefinition(
    val name: String,
    val ownerName: String,
    val fin: String,
    val prompt: (rounds: Int, tools: List<String>, finish: String) -> String,
)

/** The failure of a model call; the agent's answer so far is what remains. */
class ModelException(override val message: String) : Exception(message)

/** The tools an agent reads its evidence with. */
class EvidenceIndex(val toolList: List<AgentTool>)

/**
 * The agent loop: asks the model, runs the tools it calls side by side, hands back their
 * answers, and returns the text of the first answer that calls no tool.
 */
class ChatSession2(private val model: LlmClient, private val policy: ToolDefinition) {

    suspend fun run(task: AgentTask, onText: (String) -> Unit): String {
        val tools = task.ownTools.associateBy { it.name }
        val specs = task.ownTools.map {
            ToolSpecification.builder().name(it.name).description(it.description).parameters(it.schema).build()
        }
        val messages = mutableListOf<ChatMessage>(
            SystemMessage.from("${task.systemPrompt}\n\n${task.instructions}".trim()),
            UserMessage.from(task.input),
        )
        for (rounds in task.maxSteps.coerceAtLeast(1) downTo 1) {
            val reading = rounds > 1 && specs.isNotEmpty()
            val nudge = if (reading) policy.prompt(rounds, tools.keys.toList(), policy.fin) else policy.fin
            val request = ChatRequest.builder().messages(messages + SystemMessage.from(nudge))
            if (reading) request.toolSpecifications(specs)
            val reply = model.chat(policy.name, request.build()).aiMessage()
            if (reading && reply.hasToolExecutionRequests()) {
                messages += reply
                val answers = coroutineScope {
                    reply.toolExecutionRequests().map { async { it to callTool(tools, it) } }.awaitAll()
                }
                answers.forEach { (call, text) -> messages += ToolExecutionResultMessage.from(call, text) }
                continue
            }
            val text = reply.text().orEmpty()
            onText(text)
            return text
        }
        throw ModelException("The model gave no answer.")
    }

    private suspend fun callTool(tools: Map<String, AgentTool>, request: ToolExecutionRequest): String {
        val tool = tools[request.name()] ?: return "There is no tool named ${request.name()}; use one of ${tools.keys.joinToString()}."
        return try {
            val arguments = Json.mapper.readTree(request.arguments()?.ifBlank { null } ?: "{}")
            tool.execute(ToolCall(request.id() ?: request.name(), request.name(), arguments)).text
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            "The tool failed: ${error.message ?: error::class.simpleName}"
        }
    }
}

/** The agent run a coroutine belongs to, and the workspace root its tools read. */
class AgentContext(val root: Path?) : AbstractCoroutineContextElement(AgentContext) {
    companion object Key : CoroutineContext.Key<AgentContext> {
        /** Runs [block] as a fresh agent run, with no root until [FileReader.read] sets one. */
        suspend fun <T> run(block: suspend () -> T): T = withContext(AgentContext(null)) { block() }

        suspend fun root(): Path? = coroutineContext[AgentContext]?.root
    }
}

/** Lets the tools of [block] read the files under [root]. */
object FileReader {
    suspend fun <T> read(root: Path, block: suspend () -> T): T = withContext(AgentContext(root)) { block() }
}

/** Runs [block]; a failure other than cancellation gives null. */
suspend fun <T> runGuarded(block: suspend () -> T?): T? = try {
    block()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    null
}

/** Runs a model call; a model failure answers 502 with its message. */
suspend fun <T> callModel(block: suspend () -> T): T = try {
    block()
} catch (error: ModelException) {
    throw ApiException(502, error.message)
}

/*
 * Lets an agent choose a diagram kind by id. The schema's enum is built from SkillRegistry's skill
 * ids. Execute looks up the chosen skill and returns text naming its tools, followed by its prompt
 * and an instruction to set that layout on the board.
 */
package app.board

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Loads the drawing skill of a diagram kind: the tools to read with and the skill's prompt. */
class UseSkillTool : AgentTool2 {
    override val name = "use_skill"
    override val title = "Choosing how to draw it"
    override val description =
        "Load the drawing skill of a kind of diagram, once you know which kind explains this best: " +
            "how to read the code for it, and which tools to use."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addEnumProperty(
            "layout",
            SkillRegistry.skills.map { it.id },
            "The kind of diagram.",
        )
        .required("layout")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val layout = arguments.path("layout").asString("")
        // An unknown id fails with a hint listing every registered skill id.
        val skill = SkillRegistry.findSkill(layout)
            ?: throw ToolException(
                "There is no skill named $layout.",
                "use one of: ${SkillRegistry.skills.joinToString { it.id }}.",
            )
        // An empty tool list means the skill reads with the base tools alone.
        val readWith = if (skill.tools.isEmpty()) {
            "the base reading tools"
        } else {
            "${skill.tools.joinToString()}, with the base reading tools"
        }
        // The title swaps underscores for spaces, e.g. "flow_chart" gives "Drawing it as a flow
        // chart".
        return ReadResult(
            text = "# Drawing a $layout\nRead with: $readWith.\n\n${skill.prompt}\n\nSet \"layout\":\"$layout\" in the board.",
            title = "Drawing it as a ${layout.replace('_', ' ')}",
        )
    }
}

/*
 * Loads canvas templates from classpath JSON resources on first access, in the order set by an
 * index file. Each template must carry the id of its file name and pass its document's check.
 */
package app.board

import com.altatix.client.Json
import com.altatix.supercanvas.canvas.CanvasTemplate

object CanvasTemplates {
  /**
   * A missing or invalid file throws on first access.
   */
  val templates: List<CanvasTemplate> by lazy { load() }

  fun findById(id: String): CanvasTemplate? = templates.firstOrNull { it.id == id }

  private fun fileText(name: String): String =
    CanvasTemplates::class.java.getResourceAsStream("/supercanvas/templates/$name.json")
      ?.use { it.readAllBytes().toString(Charsets.UTF_8) }
      ?: throw IllegalArgumentException("Template file $name.json is missing.")

  @Suppress("UNCHECKED_CAST")
  private fun load(): List<CanvasTemplate> {
    // The index file lists template file names, and their order becomes the order of templates.
    val canonicalOrder = Json.mapper.readValue(fileText("index"), List::class.java) as List<String>
    return canonicalOrder.map { name ->
      val template = Json.mapper.readValue(fileText(name), CanvasTemplate::class.java)
      // Tying the id to the file name keeps findById consistent with the resource files.
      check(template.id == name) { "Template file $name.json names ${template.id}." }
      template.document.check()
      template
    }
  }
}

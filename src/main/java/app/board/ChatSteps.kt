package app.board

import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.chat.model.BoardChat

/** Folds reported board steps into a chat's steps entry. */
class ChatSteps {
	/** Replaces the step with the same id in the entry's steps, or appends it. */
	fun withStep(chat: BoardChat, entryId: Long, step: BoardStep): BoardChat =
		chat.copy(
			entries = chat.entries.map { entry ->
				if (entry.id != entryId) {
					entry
				} else {
					// With steps [a, b], a new b replaces the old b to give [a, b], while a
					// new c gives [a, b, c].
					val steps = if (entry.steps.any { prior -> prior.id == step.id }) {
						entry.steps.map { prior -> if (prior.id == step.id) step else prior }
					} else {
						entry.steps + step
					}
					entry.copy(steps = steps)
				}
			}
		)
}

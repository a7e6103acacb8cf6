package app.board

import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.chat.PageAsk
import com.altatix.supercanvas.chat.SceneAsk
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatEntry
import com.altatix.supercanvas.chat.model.ChatLive
import com.altatix.supercanvas.chat.model.ChatResult
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatState
import com.altatix.supercanvas.compose.ComposeRef
import com.altatix.supercanvas.compose.ComposeRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a board chat's agent turns in the background on its own scope, keeping one job per chat
 * until that job completes. Each turn runs its agent while a live-publisher coroutine applies every
 * queued chat update, in order, to the running chat and hands it to the store.
 */
class ChatRunner(
	private val store: BoardChatService,
	private val composer: BoardComposer,
	private val sceneAgent: SceneResponder,
	private val progressTracker: ProgressTracker,
	private val pageAgent: PageService? = null,
	private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : AutoCloseable {

	/**
	 * Holds the latest job for each chat id; an entry goes away when its own job completes.
	 */
	private val jobs = ConcurrentHashMap<String, Job>()

	/**
	 * Records the turn's entry and starts the matching agent in the background; returns the
	 * chat with the entry recorded. The agent's steps are stored as they come, the entry
	 * completes when the agent ends, and the result or the failure lands in the chat.
	 */
	suspend fun start(chatId: String, run: ChatRun): BoardChat {
		// Checks come before the store update, so a rejected turn leaves no steps entry in the
		// chat.
		if (run.agent !in ChatRun.AGENTS) {
			throw ApiException(400, "A chat's agent is the board agent, the scene agent or the explainer agent.")
		}
		if (run.agent == "page" && pageAgent?.assistant == null) {
			throw ApiException(409, "Pages to play with are not available here.")
		}
		if (run.question.isBlank() || run.question.length > SupercanvasManager.MAX_QUESTION_LENGTH) {
			throw ApiException(400, "Say what to explain, in up to 8,000 characters.")
		}
		val chat = store.updateChat(chatId) { it.markRunning(run) }
		// Started lazily so the job is in the map before it can run; a run that ended at once
		// would otherwise remove itself before being added and leave a finished job behind.
		val job = scope.launch(start = CoroutineStart.LAZY) { runChat(chat, run) }
		jobs[chatId] = job
		// The two-argument remove drops the entry only while it still maps to this job, so a later
		// run for the same chat keeps its entry.
		job.invokeOnCompletion { jobs.remove(chatId, job) }
		job.start()
		return chat
	}

	/** Cancels the chat's running agent, if any, waits for it, and returns the chat as stored. */
	suspend fun stop(chatId: String): BoardChat {
		// cancelAndJoin waits for the run's NonCancellable write, so the chat returned here
		// already has the "Stopped." note.
		jobs[chatId]?.cancelAndJoin()
		return store.getChat(chatId)
	}

	/** Cancels the chat's running agent, if any, waits for it, then deletes the chat. */
	suspend fun deleteChat(chatId: String) {
		// Joined first so the run's final write lands before the delete rather than after it.
		jobs[chatId]?.cancelAndJoin()
		store.deleteChat(chatId)
	}

	override fun close() {
		// Cancelling the scope sends each running job through its stopped path; close does not
		// wait for them.
		scope.cancel()
	}

	/** One background run of one turn; the steps entry is settled and stored when the agent ends. */
	private suspend fun runChat(chat: BoardChat, run: ChatRun) {
		// the run's own copy of the chat, replaced by the store's answer to each posted update
		var current = chat
		// true: a result landed; null: the agent only answered; false: the agent failed
		var outcome: Boolean? = false
		// markRunning appended the new steps entry last, so the last entry is this turn's.
		val stepsId = chat.entries.last().id
		// Unlimited capacity means a send never waits and only fails once the channel is closed,
		// so agent callbacks can post without suspending.
		val updates = Channel<Update>(Channel.UNLIMITED)
		try {
			coroutineScope {
				// If the store throws here, the agent call below is cancelled, and coroutineScope
				// then rethrows the store's failure, so the run ends as failed.
				launch {
					for (update in updates) {
						// Only this coroutine writes current, so each transform sees the chat the
						// store returned for the previous update, in queue order.
						current = store.touchChat(update.transform(current), update.keep)
					}
				}
				try {
					outcome =
						when (run.agent) {
							"scene" -> answerScene(chat, run, stepsId) { keep, transform -> updates.post(keep, transform) }
							"page" -> answerPage(chat, run, stepsId) { keep, transform -> updates.post(keep, transform) }
							else -> composeBoard(chat, run, stepsId) { keep, transform -> updates.post(keep, transform) }
						}
					// Closing lets the reader drain what is queued and finish, so coroutineScope
					// returns only after every update is stored.
					updates.close()
				} catch (cancelled: CancellationException) {
					updates.close(cancelled)
					throw cancelled
				} catch (error: Exception) {
					// The reader still applies the queued updates, then rethrows this error, which
					// the outer catch records as a failure.
					updates.close(error)
				}
			}
			val state =
				when (outcome) {
					true -> ChatState.DONE
					null -> ChatState.IDLE
					false -> ChatState.FAILED
				}
			// current now holds every posted update, so settling it keeps the agent's last steps
			// and result.
			store.stopChat(current.stepState(stepsId, state))
		} catch (cancelled: CancellationException) {
			// stopped or closed: settle the entry and say so in the chat before passing the cancellation on
			withContext(NonCancellable) {
				val stopped = current.stepState(stepsId, ChatState.IDLE)
				store.stopChat(stopped.copy(entries = stopped.entries + ChatEntry.newNote(stopped.nextEntry, "Stopped.")))
			}
			throw cancelled
		} catch (error: Exception) {
			// a failure while recording the failure is dropped
			withContext(NonCancellable) {
				runCatching {
					val failed = current.stepState(stepsId, ChatState.FAILED)
					store.stopChat(
						failed.copy(
							entries = failed.entries +
								ChatEntry.newNote(failed.nextEntry, error.message ?: "The agent stopped.", true)
						)
					)
				}
			}
		}
	}

	/** A board agent turn: streams the agent's steps and lands its result; true when a result landed. */
	private suspend fun composeBoard(
		chat: BoardChat,
		run: ChatRun,
		stepsId: Long,
		update: (Boolean, (BoardChat) -> BoardChat) -> Unit
	): Boolean {
		val request = ComposeRequest(
			question = run.question,
			layout = run.layout,
			refs = run.refs.map { ComposeRef(it.kind, it.path, it.symbol, it.label) },
			model = run.model,
			thinking = run.thinking,
			conversation = chat.history()
		)
		// Set by the collector when a draft event arrives; stays false if the flow completes
		// without one.
		val drawn = AtomicBoolean()
		composer.compose(request, Link.chat(chat.id)).collect(BoardEventCollector(update, stepsId, drawn, run))
		return drawn.get()
	}

	/**
	 * A scene agent turn: answers in words (null), lands a board with the scene (true), or
	 * records why it could not (false).
	 */
	private suspend fun answerScene(
		chat: BoardChat,
		run: ChatRun,
		stepsId: Long,
		update: (Boolean, (BoardChat) -> BoardChat) -> Unit
	): Boolean? {
		// Each branch below completes, fails or cancels this work item.
		val work = progressTracker.begin(
			Work("supercanvas", "Scene explaining the code", chat.workspace, Link.chat(chat.id))
		)
		val listener = SceneChatListener(update, stepsId)
		return try {
			val told = sceneAgent.answerScene(
				SceneAsk(
					goal = run.question,
					refs = run.refs.map { it.path },
					model = run.model,
					thinking = run.thinking,
					conversation = chat.history()
				),
				listener
			)
			val story = told.story
			when {
				story == null && told.answer.isNotBlank() -> {
					update(true) { it.copy(entries = it.entries + ChatEntry(it.nextEntry, "reply", told.answer)) }
					work.complete("Answered")
					null
				}
				story == null -> {
					val reason = told.summary.ifBlank { told.problems.firstOrNull() ?: "its scene did not hold together" }
					update(true) {
						it.copy(
							entries = it.entries +
								ChatEntry.newNote(it.nextEntry, "The scene agent could not finish: $reason", true)
						)
					}
					work.fail(reason)
					false
				}
				else -> {
					// The title falls back from the agent's title to the script's title to a
					// shortened question.
					val title = told.title.ifBlank { story.script.title }.ifBlank { TitleFormatter.shortenTitle(run.question) }
					val document = CanvasDocument(story = story)
					val boardId = store.createBoard(chat, title, document)
					val result = ChatResult(
						title = title,
						view = "scene",
						question = run.question,
						summary = told.summary,
						boardId = boardId
					)
					update(true) { it.copy(entries = it.entries + ChatEntry(id = it.nextEntry, kind = "result", result = result)) }
					work.complete(title)
					true
				}
			}
		} catch (cancelled: CancellationException) {
			// Rethrown so runChat settles the entry as stopped instead of failed.
			work.cancel()
			throw cancelled
		} catch (error: Exception) {
			val message = error.message ?: "The scene agent could not answer."
			update(true) { it.copy(entries = it.entries + ChatEntry.newNote(it.nextEntry, message, true)) }
			work.fail(message)
			false
		}
	}

	/**
	 * A page agent turn: the page is written and checked with its progress kept on the "page"
	 * step, then saved and linked from the chat; false when no page agent is there or it failed.
	 */
	private suspend fun answerPage(
		chat: BoardChat,
		run: ChatRun,
		stepsId: Long,
		update: (Boolean, (BoardChat) -> BoardChat) -> Unit
	): Boolean {
		val pages = pageAgent ?: return false
		val assistant = pages.assistant ?: return false

		// Every call reuses the step id "page", so each message replaces the previous one rather
		// than adding a step.
		fun progress(text: String, state: StepState = StepState.RUNNING) =
			update(true) { steps.withStep(it, stepsId, BoardStep("page", "Writing the page", text, state)) }

		progress("Written whole, then checked in a browser: a minute or two")
		return try {
			val explained = assistant.answerPage(
				PageAsk(
					goal = run.question,
					refs = run.refs.map { it.path },
					model = run.model,
					thinking = run.thinking,
					conversation = chat.history()
				),
				{ tools -> BoardStepTool.wrapAll(tools) { step -> update(true) { steps.withStep(it, stepsId, step) } } },
				{ text -> progress(text) }
			)
			val html = explained.html
			if (html == null) {
				val reason = explained.problems.firstOrNull() ?: "no page passed its checks"
				progress(reason, StepState.FAILED)
				update(true) {
					it.copy(
						entries = it.entries +
							ChatEntry.newNote(it.nextEntry, "The explainer agent could not finish: $reason", true)
					)
				}
				false
			} else {
				progress("Wrote ${explained.title.ifBlank { "the page" }}", StepState.DONE)
				val title = explained.title.ifBlank { TitleFormatter.shortenTitle(run.question) }
				val page = pages.createPage(chat.workspace, explained.copy(title = title), run.question, chat.id)
				val result = ChatResult(
					title = page.title,
					view = "page",
					question = run.question,
					summary = explained.summary,
					pageId = page.id
				)
				update(true) { it.copy(entries = it.entries + ChatEntry(id = it.nextEntry, kind = "result", result = result)) }
				true
			}
		} catch (cancelled: CancellationException) {
			// CancellationException is an Exception, so without this the catch below would turn a
			// stop into a failure note.
			throw cancelled
		} catch (error: Exception) {
			val message = error.message ?: "The explainer agent could not write the page."
			progress(message, StepState.FAILED)
			update(true) { it.copy(entries = it.entries + ChatEntry.newNote(it.nextEntry, message, true)) }
			false
		}
	}

	/** A queued chat update; [keep] is handed to the store together with the transformed chat. */
	class Update(val keep: Boolean, val transform: (BoardChat) -> BoardChat)

	private fun Channel<Update>.post(keep: Boolean, transform: (BoardChat) -> BoardChat) {
		/**
		 * The send result is ignored; once the channel is closed, later steps are dropped.
		 */
		trySend(Update(keep, transform))
	}

	/**
	 * The chat with the new turn's steps entry: earlier running entries are marked done, and the
	 * live view names the agent at work.
	 */
	private fun BoardChat.markRunning(run: ChatRun): BoardChat =
		copy(
			entries = entries.map { if (it.running == true) it.copy(running = false) else it } +
				ChatEntry(id = nextEntry, kind = "steps", steps = emptyList(), running = true),
			live = ChatLive(if (run.agent == "scene") "scene" else "sketch")
		)

	/** The chat's earlier asked turns, one line each, for the agents' prompts. */
	private fun BoardChat.history(): List<String> =
		entries.mapNotNull { it.result }.filter { it.question.isNotBlank() }.map { result ->
			val made =
				result.draft?.let { "a ${it.layout} \"${it.title}\"" }
					?: when (result.view) {
						"scene" -> "a scene \"${result.title}\""
						"page" -> "a page to play with \"${result.title}\""
						else -> "\"${result.title}\""
					}
			"Asked \"${result.question}\"; drew $made${result.summary.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}"
		}

	companion object {
		/** Folds reported board steps into a chat. */
		internal val steps = ChatSteps()

		/** Marks the entry as no longer running and sets the chat's state. */
		private fun BoardChat.stepState(entryId: Long, state: ChatState): BoardChat =
			copy(
				entries = entries.map { if (it.id == entryId) it.copy(running = false) else it },
				state = state
			)
	}
}

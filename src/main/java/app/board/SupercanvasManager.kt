/*
 * Builds explanation boards for a question over the open workspace, in two styles: agent-drawn
 * boards (compose, revise) and source-evidence boards assembled from per-kind frame readers
 * (generate). compose and revise run inside a channelFlow: they validate the request, begin a
 * tracked task, let the agent draft against a validator limited to the indexed files, then
 * complete each drafted element in parallel before sending one draft or edit event. generate reads
 * the workspace status once and treats its root and snapshot as the board's identity, re-checking
 * them after the frames are linked, inside the agent's run and before the board is returned. Every
 * tracked task is closed exactly one way: completed, cancelled or failed.
 */
package app.board

import com.altatix.ai.ModelChoice
import com.altatix.client.response.ActivityDiagram
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.model.Scene
import com.altatix.supercanvas.board.BoardEvent
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.BoardSuggestion
import com.altatix.supercanvas.board.ExplanationBoard
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.compose.BoardEdit
import com.altatix.supercanvas.compose.BoardLayout
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.DraftElement
import com.altatix.supercanvas.compose.ReviseRequest
import com.altatix.supercanvas.intent.BoardIntent
import com.altatix.supercanvas.intent.IntentRequest
import com.altatix.supercanvas.scene.BoardSceneRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Draws explanation boards: composes and revises boards with the agent, and builds
 * source-evidence boards frame by frame for a question.
 */
@Suppress("BlockingMethodInNonBlockingContext") // blocking scans run via runInterruptible
class SupercanvasManager(
    private val workspace: ChatClient,
    activityReader: suspend (String) -> ActivityDiagram,
    classIndex: ClassIndex,
    projectStore: ProjectStore,
    infrastructureIndex: InfrastructureIndex,
    llmClient: LlmClient,
    private val tasks: ProgressTracker,
    boardStore: BoardStore,
    skillProvider: () -> SkillProvider,
    private val completer: TextCompleter,
    evidenceLookup: (suspend (EvidenceRequest) -> List<LinkEvidence>)?,
) : BoardComposer {
    /** Writes the checked explanation for [generate]. */
    private val aiGate = BoardAgent(llmClient, workspace)

    /** The agent that drafts and revises boards, with the tools it reads the code through. */
    private val composer = BoardComposer2(
        client = llmClient,
        skills = DiagramToolset(
            workspace = workspace,
            project = projectStore,
            board = boardStore,
            skillProvider = skillProvider,
            diagramLoader = activityReader,
        ),
        drafter = evidenceLookup?.let { EvidenceRequester(it) },
        workspaceRoot = { workspace.rootPath() },
    )

    /** Sorts a free-text question into a structured intent. */
    private val intentParser = IntentClassifier(llmClient)

    /** Links the source frames of a board. */
    private val linker = BoardLinker(workspace)

    /** One reader per frame kind. */
    private val frameDrawers: Map<FrameKind, FrameSource> = mapOf(
        FrameKind.ACTIVITY to ActivityFrameBuilder(activityReader),
        FrameKind.CLASSES to ClassFrameLoader(classIndex),
        FrameKind.DATABASE to DatabaseFrameLoader(projectStore),
        FrameKind.INFRASTRUCTURE to TerraformFrameBuilder(infrastructureIndex),
    )

    /**
     * Has the agent draw a whole board from the code, streaming its steps and sketches
     * as it grows. The draft is checked against the indexed files before it is sent.
     */
    override fun compose(request: ComposeRequest, link: Link?): Flow<BoardEvent> = channelFlow<BoardEvent> {
        // An empty root means no indexed folder. These checks run before a task is begun, so a
        // rejected request leaves no task open; the thrown ApiException reaches the catch operator
        // on the flow.
        val root = workspace.status().root
        if (root.isBlank()) throw ApiException(409, "Open and index a folder first.")
        // The limit is inclusive: an 8,000-character question passes and one of 8,001 is rejected.
        if (request.question.isBlank() || request.question.length > MAX_QUESTION_LENGTH) {
            throw ApiException(400, "Say what the board should explain, in up to 8,000 characters.")
        }
        // wanted stays null when no layout is requested; an unknown id is rejected rather than
        // ignored.
        val wanted = request.layout?.let {
            BoardLayout.findById(it) ?: throw ApiException(400, "There is no layout named $it.")
        }
        // Availability is checked after the input checks, so a bad question is reported before a
        // missing agent.
        if (!composer.isAvailable) throw ApiException(409, "Turn on AI to draw a board from the code, or start one by hand.")

        // From here on every exit must close this task: complete on success, cancel on
        // cancellation, fail on any other exception.
        val context = tasks.begin(Work("supercanvas", "Board explaining the code", root = root, link = link))
        try {
            send(BoardEvent.stepEvent(BoardStep("context", "Reading what you pointed at", state = StepState.RUNNING)))
            val pageContext = BoardPromptBuilder.buildComposePrompt(workspace, request, wanted)
            // The set of indexed paths is what the validator accepts as allowed files.
            val indexed = workspace.listFiles().files.toSet()
            // Each ref shows its label, or its path when the label is blank. With no refs the
            // string is empty and the step shows "The question".
            val pointedAt = request.refs.joinToString { it.label.ifBlank { it.path } }
            // Re-sends the "context" step id with its default state and a detail, replacing the
            // RUNNING entry sent above.
            send(
                BoardEvent.stepEvent(
                    BoardStep("context", "Reading what you pointed at", pointedAt.ifBlank { "The question" }),
                )
            )

            send(
                BoardEvent.stepEvent(
                    BoardStep(
                        "compose",
                        "Drawing the board from the code",
                        wanted?.title.orEmpty(),
                        StepState.RUNNING,
                    )
                )
            )
            // A fresh map per request, shared with CountLinesTask, which the validator reaches
            // through readFile. Nothing read in one request carries into another.
            val inspected = HashMap<String, Int?>()
            val checker = BoardDraftValidator(
                allowedFiles = indexed,
                readFile = CountLinesTask(inspected, this, this@SupercanvasManager)::countLines,
                preferredLayout = wanted,
            )
            // The callbacks are not suspending, so they use trySend. The buffer(Channel.UNLIMITED)
            // after channelFlow fuses into its channel, so these sends are not dropped for lack of
            // room.
            val composed = composer.compose(
                request = request,
                input = pageContext,
                validator = checker,
                onStep = { trySend(BoardEvent.stepEvent(it)) },
                onSketch = { trySend(BoardEvent.sketchEvent(it)) },
            )
            // composed is kept whole because its unconfirmed list is read below, besides the
            // destructured draft and notes.
            val (draft, notes) = composed
            // A null draft means the agent's board did not pass validation. The FAILED step is
            // sent before the exception, so the stream shows which step failed, and the notes are
            // joined with spaces into the 422 message.
            if (draft == null) {
                send(
                    BoardEvent.stepEvent(
                        BoardStep("compose", "Drawing the board from the code", "The board did not hold up", StepState.FAILED)
                    )
                )
                throw ApiException(422, "The agent's board did not hold up: ${notes.joinToString(" ")}")
            }
            // Assumes the draft names a known layout id; an unknown one makes this throw, and the
            // generic catch below fails the task.
            val layout = BoardLayout.findById(draft.layout)!!
            // For example, 5 parts, 3 connections and 2 unconfirmed calls give "title · 5 parts, 3
            // connections · 2 calls the index does not confirm".
            send(
                BoardEvent.stepEvent(
                    BoardStep(
                        "compose",
                        "Drawing the board from the code",
                        "${layout.title} \u00b7 ${draft.elements.size} parts, ${draft.connections.size} connections" +
                            unconfirmedNote(composed.unconfirmed.size),
                    )
                )
            )

            // This sentence is the context each element is completed in.
            val page = "On a board titled \"${draft.title}\" (${layout.title}) about: ${request.question.trim()}"
            // Only the elements are replaced; the title, layout and connections of the draft go
            // out unchanged.
            val elements = collectElements(draft.elements, page) { trySend(BoardEvent.stepEvent(it)) }
            send(
                BoardEvent.draftEvent(
                    draft.copy(elements = elements),
                )
            )
            // Completed only after the draft event is sent, so a failure while sending still fails
            // the task.
            context.complete("${layout.title}: ${draft.title}")
        } catch (error: CancellationException) {
            context.cancel()
            throw error
        } catch (error: Exception) {
            // The error is rethrown after the task is failed, so the flow's catch operator can
            // emit it to the caller.
            context.fail(ErrorMapper.map(error, "The board could not be drawn. Try again."))
            throw error
        }
    }.buffer(Channel.UNLIMITED).catch { ExplainErrorHandler().emitFailure(this, it) }

    /**
     * Answers one chat message on a board: either a plain answer or a checked
     * [BoardEdit] whose additions are completed before it is sent.
     */
    fun revise(request: ReviseRequest): Flow<BoardEvent> = channelFlow<BoardEvent> {
        val root = workspace.status().root
        if (root.isBlank()) throw ApiException(409, "Open and index a folder first.")
        if (request.instruction.isBlank() || request.instruction.length > MAX_QUESTION_LENGTH) {
            throw ApiException(400, "Say what to change or ask, in up to 8,000 characters.")
        }
        // There is no layout check here; a revision keeps the board's own layout.
        if (!composer.isAvailable) throw ApiException(409, "Turn on AI to change the board from its chat.")

        // Unlike compose, this task carries no link.
        val context = tasks.begin(Work("supercanvas", "Changing a board", root = root))
        try {
            send(BoardEvent.stepEvent(BoardStep("revise", "Changing the board", state = StepState.RUNNING)))
            val pageContext = BoardPromptBuilder.buildRevisePrompt(workspace, request)
            val indexed = workspace.listFiles().files.toSet()
            val inspected = HashMap<String, Int?>()
            // maxElements is lifted so an edit's additions are not capped, whereas compose uses
            // the validator's default cap.
            val sources = BoardDraftValidator(
                allowedFiles = indexed,
                readFile = CountLinesTask(inspected, this, this@SupercanvasManager)::countLines,
                maxElements = Int.MAX_VALUE,
            )
            // The edit is checked against the current board, with the sources validator vetting
            // any new elements.
            val checker = BoardEditChecker(request.board, sources)
            val composed = composer.revise(
                request = request,
                input = pageContext,
                checker = checker,
                onStep = { trySend(BoardEvent.stepEvent(it)) },
            )
            // A null edit is handled just like a null draft in compose: a FAILED step, then a 422
            // carrying the agent's notes.
            val (edit, notes) = composed
            if (edit == null) {
                send(
                    BoardEvent.stepEvent(
                        BoardStep("revise", "Changing the board", "The change did not hold up", StepState.FAILED)
                    )
                )
                throw ApiException(422, "The agent's change did not hold up: ${notes.joinToString(" ")}")
            }
            // An edit that changes nothing is reported as "Answered". With one unconfirmed call
            // the summary ends in " · 1 call the index does not confirm".
            val summary = (if (edit.changes) edit.summary else "Answered") + unconfirmedNote(composed.unconfirmed.size)
            send(BoardEvent.stepEvent(BoardStep("revise", "Changing the board", summary)))

            val page = "Added to a board in its chat, asked: ${request.instruction.trim()}"
            // Only added elements are completed; the edit's other parts go out as the agent
            // returned them.
            val add = edit.add
            val elements = collectElements(add.elements, page) { trySend(BoardEvent.stepEvent(it)) }
            send(BoardEvent.editEvent(edit.copy(add = add.copy(elements = elements))))
            context.complete(summary)
        } catch (error: CancellationException) {
            context.cancel()
            throw error
        } catch (error: Exception) {
            context.fail(ErrorMapper.map(error, "The board could not be changed. Try again."))
            throw error
        }
    }.buffer(Channel.UNLIMITED).catch { ChangeErrorHandler().emitFailure(this, it) }

    /**
     * Returns an empty string at zero, so callers can always append it. It begins with a middle
     * dot to separate it from the text before it. A count of 1 uses "call", any other count uses
     * "calls".
     */
    private fun unconfirmedNote(count: Int): String =
        if (count == 0) "" else " \u00b7 $count ${if (count == 1) "call" else "calls"} the index does not confirm"

    /** Completes each drafted element in parallel, with [page] as the context it sits in. */
    private suspend fun collectElements(
        elements: List<DraftElement>,
        page: String,
        onStep: (BoardStep) -> Unit,
    ): List<DraftElement> = coroutineScope {
        // coroutineScope returns only when every coroutine started in this scope has finished, and
        // a failure in one cancels the rest before the error propagates.
        ExplainerPagesWriter(elements, onStep, this@SupercanvasManager, page).runPagesWrite(this)
    }

    /** Maps the chat panel's free text to a structured board intent. */
    suspend fun parseIntent(request: IntentRequest): BoardIntent {
        // Uses the same inclusive 8,000-character bound as the other entry points; nothing is
        // classified when the message is blank or too long.
        if (request.message.isBlank() || request.message.length > MAX_QUESTION_LENGTH) {
            throw ApiException(400, "Say something, in up to 8,000 characters.")
        }
        return intentParser.classify(request)
    }

    /** The layouts a board can be composed in, as id, title and purpose. */
    fun layoutOptions(): List<Map<String, String>> = BoardLayout.entries.map {
        // Each map has exactly the keys id, title and purpose, one per BoardLayout entry in
        // declaration order.
        mapOf("id" to it.id, "title" to it.title, "purpose" to it.purpose)
    }

    // The suggestion may block, so it runs off the caller's thread.
    suspend fun suggest(question: String): BoardSuggestion =
        runInterruptible(Dispatchers.IO) { BoardSuggester.suggest(workspace, question) }

    /** Streams each step of [generate] as it happens, followed by the checked board. */
    fun explainStream(request: BoardRequest): Flow<BoardEvent> = channelFlow<BoardEvent> {
        // generate's steps are forwarded with trySend, and the finished board is always the last
        // event. Any thrown error goes to the catch operator instead.
        val board = generate(request) { trySend(BoardEvent.stepEvent(it)) }
        send(BoardEvent.boardEvent(board))
    }.buffer(Channel.UNLIMITED).catch { ExplainerFailureHandler.emitFailure(this, it) }

    /** Turns a board scene request into a Scene on the default dispatcher. */
    suspend fun buildScene(request: BoardSceneRequest): Scene =
        withContext(Dispatchers.Default) { SceneLoader(request).loadScene() }

    /**
     * Builds a source-evidence board for [request], reporting each step to [onStep];
     * the agent writes the explanation when AI is asked for.
     */
    suspend fun generate(request: BoardRequest, onStep: (BoardStep) -> Unit = {}): ExplanationBoard {
        // Read once; this root and snapshot are both the reference for checkSnapshot and the
        // identity stored on the finished board.
        val status = workspace.status()

        // Throws when the workspace moved on since the status above was read.
        fun checkSnapshot() {
            val current = workspace.status()
            // A change in either the root or the snapshot alone is enough to reject the board.
            if (status.root != current.root || status.snapshot != current.snapshot) {
                throw ApiException(409, "The workspace changed. Generate the board again.")
            }
        }

        if (status.root.isBlank()) throw ApiException(409, "Open and index a folder first.")
        // At least one frame kind must be requested; the kinds list is the set of views to draw.
        if (request.question.isBlank() || request.kinds.isEmpty()) {
            throw ApiException(400, "Enter a question and choose at least one view.")
        }
        if (request.question.length > MAX_QUESTION_LENGTH) {
            throw ApiException(400, "The question exceeds the 8,000-character input limit.")
        }
        // A follow-up must target the exact workspace and snapshot of the board it came from.
        request.focus?.also {
            if (it.workspace != status.root || it.snapshot != status.snapshot) {
                throw ApiException(409, "The board is stale. Generate it again.")
            }
            // The kinds must equal exactly one entry, the focused kind, so [CLASSES, CLASSES] or a
            // different single kind is rejected.
            if (it.question.isBlank() || it.question.length > MAX_QUESTION_LENGTH || request.kinds != listOf(it.kind)) {
                throw ApiException(400, "A follow-up needs one frame and a question of up to 8,000 characters.")
            }
        }
        val context = tasks.begin(Work("supercanvas", "Explanation board", root = status.root))
        try {
            onStep(BoardStep("subjects", "Finding what the question is about", state = StepState.RUNNING))
            // The scoped search may block, so it runs on the IO dispatcher and is interrupted if
            // the coroutine is cancelled.
            val subject = runInterruptible(Dispatchers.IO) { ScopedSearchResult.from(workspace, request) }
            // listOfNotNull drops a missing node label or symbol name, but the file count always
            // appears, for example "Order · 4 files".
            onStep(
                BoardStep(
                    "subjects",
                    "Finding what the question is about",
                    listOfNotNull(
                        subject.node?.label,
                        subject.symbol?.name,
                        "${subject.files.size} files",
                    ).joinToString(" \u00b7 "),
                )
            )

            // Each pair holds a frame or a note; coroutineScope waits for every frame before
            // linking starts.
            val built = coroutineScope { FrameBuildAll(request, this@SupercanvasManager, subject, onStep).buildFrames(this) }
            val notes = built.mapNotNull { it.second }
            // Frames that are null or have no items are dropped, while their notes are kept.
            val frames = built.mapNotNull { it.first }.filter { it.items.isNotEmpty() }

            val linkedFrames = linker.linkDeclaration(frames)
            // Checked before the emptiness test, so a moved workspace is reported as 409 rather
            // than a misleading 404.
            checkSnapshot()
            if (linkedFrames.isEmpty()) {
                throw ApiException(404, "No diagram evidence in this scope for the selected views. Try another file, folder or view.")
            }
            // A follow-up may speak only to a frame and item the user pointed at.
            val task = request.focus?.let { focus ->
                val frame = linkedFrames.singleOrNull { it.kind == focus.kind && it.subject == focus.subject }
                // singleOrNull returns null for zero or for several matching frames; both cases,
                // and a missing item, are rejected as changed.
                if (frame == null || frame.items.none { it.id == focus.item }) {
                    throw ApiException(409, "This item changed. Generate the board again.")
                }
                "Original question: ${request.question}\nFollow-up on ${frame.kind.id} item ${focus.item}: ${focus.question}"
            } ?: request.question
            // Holds the agent's summary and its explained frames; it stays null when AI is off or
            // the agent returns nothing checked.
            var ai: Pair<String, List<BoardFrame>>? = null
            if (request.useAi) {
                onStep(BoardStep("agent", "Writing the explanation", state = StepState.RUNNING))
                // checkSnapshot is passed in so the agent can reject a moved workspace while it
                // works.
                ai = aiGate.ask(task, linkedFrames, ::checkSnapshot, ModelChoice(request.model, request.thinking), onStep)
                // The step ends DONE with a frame count when an answer came back, otherwise FAILED
                // with a fallback message.
                onStep(
                    BoardStep(
                        "agent",
                        "Writing the explanation",
                        ai?.let { "${it.second.size} frames explained" } ?: "No checked explanation; showing the source evidence",
                        ai?.let { StepState.DONE } ?: StepState.FAILED,
                    )
                )
            }

            // An explicit follow-up exists only as its checked answer; never pass off source evidence as one.
            if (request.focus != null && ai == null) {
                throw ApiException(422, "The agent could not produce a checked explanation for this item.")
            }

            // The finished board must still belong to the workspace it was computed for.
            checkSnapshot()
            // The agent's frames replace the linked source frames whenever an answer exists.
            val explained = ai?.second ?: linkedFrames
            // A link survives only when it names no target frame or its target kind is on the
            // board.
            val shownKinds = explained.map(BoardFrame::kind).toSet()
            // Links to frames that are not on the board are dropped.
            val shown = explained.map { frame ->
                frame.copy(
                    links = frame.links.filter { it.toFrame == null || it.toFrame in shownKinds },
                )
            }
            // Notices keep a fixed order: the AI fallback, then missing kinds, then per-frame
            // failure notes.
            val notices = buildList {
                if (request.useAi && ai == null) add("Showing source evidence. An AI explanation was unavailable.")
                // Duplicated kinds are collapsed first. If ACTIVITY and DATABASE were asked for
                // and only ACTIVITY produced a frame, only DATABASE's id is listed.
                val missing = request.kinds.distinct() - linkedFrames.map(BoardFrame::kind).toSet()
                if (missing.isNotEmpty()) add("No source frame for ${missing.joinToString { it.id }} in this scope.")
                addAll(notes)
            }

            val board = ExplanationBoard(
                question = request.question,
                scope = request.scope,
                workspace = status.root,
                snapshot = status.snapshot,
                frames = shown,
                summary = ai?.first.orEmpty(),
                ai = ai != null,
                notes = notices,
            )
            // Reports the number of frames actually shown, after empty frames were dropped.
            context.complete("${shown.size} source frames")
            return board
        } catch (error: CancellationException) {
            context.cancel()
            throw error
        } catch (error: Exception) {
            context.fail(ErrorMapper.map(error, "It could not be made. Try again."))
            throw error
        }
    }

    /** Draws one frame of [kind]; a failure becomes a note instead of failing the board. */
    internal suspend fun drawFrame(
        kind: FrameKind,
        subject: ScopedSearchResult,
        onStep: (BoardStep) -> Unit,
    ): Pair<BoardFrame?, String?> {
        // Every outcome is reported under the kind's id: first RUNNING, then a detail, or FAILED.
        val label = "Drawing the ${kind.label}"
        onStep(BoardStep(kind.id, label, state = StepState.RUNNING))
        return try {
            // getValue throws for a kind without a reader, and that becomes a note below. A reader
            // that returns null skips trimming and yields "Nothing in this scope".
            val frame = frameDrawers.getValue(kind).readFrame(subject)?.let { FrameTrimmer.trimFrame(it, subject) }
            onStep(
                BoardStep(
                    kind.id,
                    label,
                    frame?.let { drawing -> "${drawing.items.size} items \u00b7 ${drawing.title}" }
                        ?: "Nothing in this scope",
                )
            )
            frame to null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onStep(BoardStep(kind.id, label, error.message ?: "Failed", StepState.FAILED))
            // Falls back to the exception's class name when it has no message.
            null to "Could not draw the ${kind.label}: ${error.message ?: error::class.simpleName}"
        }
    }

    /** The code index this manager reads. */
    internal fun workspaceOf(): ChatClient = workspace

    /**
     * Internal, so that helpers in the same module can reach the manager's private completer.
     */
    internal companion object {
        /** The completer that writes the explainer parts of [manager]'s boards. */
        fun completerOf(manager: SupercanvasManager): TextCompleter = manager.completer

        /**
         * Shared by compose, revise, parseIntent and generate, whose messages spell out 8,000, so
         * the text must change along with this value.
         */
        const val MAX_QUESTION_LENGTH = 8000
    }
}

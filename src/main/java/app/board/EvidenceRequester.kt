package app.board

import com.altatix.diagram.DiagramSource
import com.altatix.scene.evidence.EvidenceBlock
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.EvidenceLink
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.supercanvas.compose.BoardDraft

/**
 * Checks the calls a board's connections claim against the evidence source.
 *
 * The elements are sent with the line ranges they cite, the claimed
 * connections only with their endpoints. A claim the evidence answers as
 * inferred cannot stand; neither can one the evidence does not answer.
 */
class EvidenceRequester(
    private val evidenceSource: suspend (EvidenceRequest) -> List<LinkEvidence>,
) {

    /** The claims that must not stand, each as the line a reader sees. */
    suspend fun findClaimProblems(draft: BoardDraft): List<String> {
        // Indexed before filtering, so each claim keeps its position among all connections: with
        // claims at positions 1 and 3 the ids are c1 and c3.
        val claims = draft.connections.withIndex()
            .filter { it.value.claimsCall }
        // With no claims, the evidence source is not called.
        if (claims.isEmpty()) return emptyList()
        val elementsById = draft.elements.associateBy { it.id }
        // associateBy keeps the last answer when a link is answered twice.
        val evidence = evidenceSource(
            EvidenceRequest(
                blocks = draft.elements.map { element ->
                    EvidenceBlock(
                        id = element.id,
                        label = element.label,
                        source = element.source?.let {
                            DiagramSource(it.file, it.line, it.last)
                        },
                    )
                },
                links = claims.map { (index, connection) ->
                    EvidenceLink(linkId(index), connection.from, connection.to)
                },
            ),
        ).associateBy { it.link }
        return claims.mapNotNull { (index, connection) ->
            val subject = "Connection ${connection.from} → ${connection.to}"
            // A missing answer falls through to the checks below.
            val answer = evidence[linkId(index)]
            val bare = listOf(connection.from, connection.to)
                .filter { elementsById[it]?.source == null }
            when {
                answer?.kind == EvidenceKind.INFERRED ->
                    "$subject: ${answer.why}"

                // Any answer other than INFERRED lets the claim stand.
                answer != null -> null

                // An endpoint that cites no lines, or names no element,
                // leaves the evidence nothing to stand on.
                bare.isNotEmpty() ->
                    "$subject claims a call, but ${bare.joinToString(" and ")} " +
                        "${if (bare.size == 1) "cites" else "cite"} no lines: " +
                        "cite the function's lines, or take the claim off."

                else ->
                    "$subject claims a call, but the lines its two parts cite " +
                        "hold no two functions that could call each other: " +
                        "cite each function's own lines, or take the claim off."
            }
        }
    }

    /**
     * Used both to send links and to look up their answers; the two must match.
     */
    private fun linkId(index: Int) = "c$index"
}

// Stand-in for the app's scene library: asking the index whether claimed calls stand.
package com.altatix.scene.evidence

import com.altatix.diagram.DiagramSource

data class EvidenceBlock(val id: String, val label: String, val source: DiagramSource?)

data class EvidenceLink(val id: String, val from: String, val to: String)

data class EvidenceRequest(val blocks: List<EvidenceBlock>, val links: List<EvidenceLink>)

enum class EvidenceKind { CONFIRMED, INFERRED }

data class LinkEvidence(val link: String, val kind: EvidenceKind, val why: String = "")

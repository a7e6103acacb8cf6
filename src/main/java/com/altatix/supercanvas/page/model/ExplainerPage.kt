package com.altatix.supercanvas.page.model

/**
 * One explainer page: its HTML, a title and summary describing it, and its
 * draft history in [versions].
 */
data class ExplainerPage(
    val id: String,
    val workspace: String,
    val title: String,
    val html: String,
    val summary: String = "",
    val goal: String = "",
    val chat: String? = null,
    val versions: List<PageVersion> = emptyList(),
    val version: Long = 1,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)

/*
 * Describes a page briefly, with its creation and update times kept as Long values.
 */
package com.altatix.supercanvas.page.model

data class PageSummary(
    val id: String,
    val title: String,
    val summary: String,
    val createdAt: Long,
    val updatedAt: Long,
)

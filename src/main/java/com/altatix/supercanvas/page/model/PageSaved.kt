/*
 * Pairs a saved page with a list of notes, which is empty unless given.
 */
package com.altatix.supercanvas.page.model

data class PageSaved(
    val page: ExplainerPage,
    val notes: List<String> = emptyList(),
)

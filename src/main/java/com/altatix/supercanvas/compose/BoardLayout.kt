/*
 * Lists the board layouts, each with an id, a title, a purpose and a guide. Because of @JsonValue
 * on id, Jackson writes each layout as its id string, such as "data_model", and not as the
 * constant name. findById turns such a string back into a layout.
 */
package com.altatix.supercanvas.compose

import com.fasterxml.jackson.annotation.JsonValue

/**
 * Layouts a board can take. Each one carries a short purpose and a guide to what its
 * sections, elements and connections mean.
 */
enum class BoardLayout(
    @get:JsonValue val id: String,
    val title: String,
    val purpose: String,
    val guide: String,
) {
    /**
     * Arguments follow the constructor order: id, title, purpose, guide.
     */
    ARCHITECTURE(
        "architecture", "Architecture", "parts and the layers or containers they sit in",
        "Sections are layers or deployable units; components, stores, externals and actors inside them; connections are calls and data."
    ),
    FLOWCHART(
        "flowchart", "Flowchart", "a process with decisions",
        "One start, steps, decisions (label the yes/no connections), one or more ends. No sections unless phases help."
    ),
    SWIMLANE(
        "swimlane", "Swimlane", "a process that crosses several parts or actors",
        "Each section is a lane (an actor or part). Every step and decision sits in its lane and has an order (1, 2, 3…) along the process."
    ),
    SEQUENCE(
        "sequence", "Sequence", "messages between parts over time",
        "Each section is a participant. Each step is a message received by its section's participant, with an order; connect the sender's previous step to it, labelled with the call."
    ),
    /**
     * The id "mind_map" differs from the constant name MIND_MAP, so lookups by string must go
     * through findById and not valueOf.
     */
    MIND_MAP(
        "mind_map", "Mind map", "a concept and the ideas around it",
        "Exactly one topic in the middle; components, notes and ideas branch from it through connections, a few levels deep."
    ),
    HIERARCHY(
        "hierarchy", "Hierarchy", "what contains what: modules, packages, classes",
        "A tree: connect each parent to its children (label 'contains' or 'extends'). No sections."
    ),
    /**
     * The guide asks for key columns in detail, one per line, so any code reading a table's
     * columns would split detail on line breaks.
     */
    DATA_MODEL(
        "data_model", "Data model", "tables or records and how they refer to each other",
        "Tables (detail lists the key columns, one per line); connections are references, labelled with the column."
    ),
    SCREENS(
        "screens", "Screens", "the screens a user moves through in UI code",
        "Each section is a screen; ui parts inside it are what the screen shows (lists, forms, buttons); connections between ui parts are navigation."
    ),
    COLUMNS(
        "columns", "Columns", "groups side by side: what each part owns, the states something moves through, things by kind",
        "Each section is a column (a group, a state or a kind); the parts and notes inside it are its cards, in reading order. Connections only where they add something."
    ),
    TIMELINE(
        "timeline", "Timeline", "what happens over time: the phases of a request, a job or a release, a history",
        "Each section is a track (a part or an actor); every step and decision sits on its track with its order in time (1, 2, 3…)."
    );

    companion object {
        /**
         * Matches the id exactly and is case-sensitive: "mind_map" gives MIND_MAP, but "MIND_MAP",
         * "Mind_map", an unknown id or null all give null.
         */
        fun findById(id: String?): BoardLayout? = entries.firstOrNull { it.id == id }
    }
}

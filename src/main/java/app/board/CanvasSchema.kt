/*
 * Declares schema version 3, named supercanvas, listing four tables.
 */
package app.board

import com.altatix.sqlite.SqliteDatabase

object CanvasSchema {
    val schema = SqliteDatabase.Schema(
        version = 3,
        tables = listOf(
            BoardTable,
            BoardAssetsTable,
            BoardChatTable,
            PagesTable,
        ),
        name = "supercanvas",
    )
}

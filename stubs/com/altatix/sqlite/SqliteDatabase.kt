// Stand-in for the app's SQLite library: one database file, its schema's tables created on open,
// and read and write transactions over Exposed and sqlite-jdbc.
package com.altatix.sqlite

import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class SqliteDatabase(file: Path, schema: Schema) : AutoCloseable {

    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    private val database: Database = Database.connect("jdbc:sqlite:${file.toAbsolutePath()}", driver = "org.sqlite.JDBC")

    /** SQLite takes one writer at a time, so every transaction goes through this lock. */
    private val lock = Any()

    init {
        writeTransaction {
            exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            SchemaUtils.create(*schema.tables.toTypedArray())
        }
    }

    fun <T> readTransaction(block: JdbcTransaction.() -> T): T =
        synchronized(lock) { transaction(database) { block() } }

    fun <T> writeTransaction(block: JdbcTransaction.() -> T): T =
        synchronized(lock) { transaction(database) { block() } }

    override fun close() {
        TransactionManager.closeAndUnregister(database)
    }
}

/*
 * Builds a version 1 database file by hand with raw SQLite, then opens it through Room with the
 * whole migration chain from 1 to 11 and checks the data that later versions derive. The file name
 * matches the one given to Room.databaseBuilder, so Room upgrades this same file instead of making
 * a new one. Only the conversations and messages tables and three rows are written, and the
 * assertions read the migrated sync state, delivery mode and outbox through ChatDao.
 */
package com.telvania.chat.data.local

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseMigrationTest {

    @Test
    fun aVersionOneDatabaseMigratesToTheSchemaRoomExpects() {
        val context = RuntimeEnvironment.getApplication()
        // getDatabasePath only gives the path, so the parent directory is created for
        // openOrCreateDatabase to be able to write the file.
        val file = context.getDatabasePath("ysm-chat.db").apply { parentFile?.mkdirs() }
        // Version 1: the two tables that the migrations alter, with the columns they don't add.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE conversations (id TEXT NOT NULL, type TEXT NOT NULL, title TEXT, avatarUrl TEXT, " +
                    "lastSeq INTEGER NOT NULL, lastMessageText TEXT, lastMessageType TEXT, unreadCount INTEGER NOT NULL, " +
                    "membersJson TEXT NOT NULL, createdAt TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(id))",
            )
            // Like conversations, this table is given only the columns that exist before any
            // migration runs.
            db.execSQL(
                "CREATE TABLE messages (id TEXT NOT NULL, conversationId TEXT NOT NULL, seq INTEGER NOT NULL, " +
                    "clientMsgId TEXT NOT NULL, senderId TEXT NOT NULL, senderName TEXT NOT NULL, " +
                    "senderDisplayName TEXT NOT NULL, type TEXT NOT NULL, text TEXT, attachmentId TEXT, fileName TEXT, " +
                    "mimeType TEXT, size INTEGER NOT NULL, width INTEGER, height INTEGER, downloadUrl TEXT, " +
                    "createdAt TEXT NOT NULL, status TEXT NOT NULL, localUri TEXT, PRIMARY KEY(id))",
            )
            // lastSeq is 15, above any seq stored in messages, so the sync state can tell what was
            // seen from what was stored.
            db.execSQL("INSERT INTO conversations VALUES ('c1', 'GROUP', 'g', NULL, 15, 'hi', 'TEXT', 0, '[]', '2024-01-01', '2024-01-02')")
            db.execSQL("INSERT INTO messages VALUES ('m12', 'c1', 12, 'k12', 'u', 'u', 'U', 'TEXT', 'hi', NULL, NULL, NULL, 0, NULL, NULL, NULL, '2024-01-02', 'SENT', NULL)")
            // The local_ id, seq 0 and QUEUED status make this the one unsent row, and it is the
            // only one pendingOutbox returns after the migrations.
            db.execSQL("INSERT INTO messages VALUES ('local_k', 'c1', 0, 'k', 'u', 'u', 'U', 'TEXT', 'yo', NULL, NULL, NULL, 0, NULL, NULL, NULL, '2024-01-03', 'QUEUED', NULL)")
            // db.version writes SQLite's user_version, which Room reads to pick the first
            // migration to run.
            db.version = 1
        }
        val database = Room.databaseBuilder(context, AppDatabase::class.java, "ysm-chat.db")
            .addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
            )
            .build()
        try {
            // Opening runs the chain and Room's check that the result equals its own schema.
            val dao = database.chatDao()
            runBlocking {
                // 8 -> 9 seeds the sync state from the highest SENT seq and the conversation's lastSeq.
                assertEquals(MegaSyncStateEntity("c1", syncedSeq = 12, observedLatestSeq = 15, sampleVersion = 1), dao.megaSyncStateNow("c1"))
                // Version 1 has no deliveryMode column, so RELIABLE is the value the migrations
                // give the existing row.
                assertEquals("RELIABLE", dao.conversationNow("c1")?.deliveryMode)
                assertEquals(listOf("k"), dao.pendingOutbox().map { it.clientMsgId })
            }
        } finally {
            // Closing in finally releases the file even when an assertion fails.
            database.close()
        }
    }
}

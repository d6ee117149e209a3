/*
 * Defines the Room database at schema version 11 over six entity tables, reached through a single
 * DAO, plus one Migration object for each step from version 1 to 11. Room chains migrations by
 * their start and end versions when it opens an older file, so each step must leave the tables
 * exactly as the next step and the current entity classes expect. The migrations are declared out
 * of version order, which does not matter because selection goes by version numbers, not by
 * position. With exportSchema false, no schema JSON is written at build time.
 */
package com.telvania.chat.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the end version of the newest migration; raising it needs a matching new
 * Migration, or opening an older file fails.
 */
@Database(
    entities = [
        ConversationEntity::class,
        MessageEntity::class,
        EventCursorEntity::class,
        EventReceiptEntity::class,
        DeliveryAckEntity::class,
        MegaSyncStateEntity::class,
    ],
    version = 11,
    exportSchema = false,
)
/**
 * Abstract so that Room generates the implementation, including the body of chatDao.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
}

/**
 * Adds reply, forward, mention, reaction, edit and revoke columns, then creates the cursor and
 * receipt tables. All of these must match the entity definitions, or Room's schema check fails
 * when the database opens.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages ADD COLUMN durationMs INTEGER")
        database.execSQL("ALTER TABLE messages ADD COLUMN replyToId TEXT")
        database.execSQL("ALTER TABLE messages ADD COLUMN replyToJson TEXT")
        database.execSQL("ALTER TABLE messages ADD COLUMN forwardedFromJson TEXT")
        // SQLite refuses to add a NOT NULL column to existing rows without a default, so the JSON
        // list columns start as an empty array '[]'.
        database.execSQL("ALTER TABLE messages ADD COLUMN mentionUserIdsJson TEXT NOT NULL DEFAULT '[]'")
        database.execSQL("ALTER TABLE messages ADD COLUMN reactionsJson TEXT NOT NULL DEFAULT '[]'")
        database.execSQL("ALTER TABLE messages ADD COLUMN editedAt TEXT")
        database.execSQL("ALTER TABLE messages ADD COLUMN revokedAt TEXT")
        database.execSQL("ALTER TABLE conversations ADD COLUMN announcement TEXT")
        database.execSQL("ALTER TABLE conversations ADD COLUMN announcementUpdatedAt TEXT")
        database.execSQL("ALTER TABLE conversations ADD COLUMN lastMessageRevokedAt TEXT")
        // Both new tables are keyed by a single text column, so each key or event id holds at most
        // one row.
        database.execSQL("CREATE TABLE IF NOT EXISTS event_cursor (key TEXT NOT NULL, afterId TEXT, PRIMARY KEY(key))")
        database.execSQL("CREATE TABLE IF NOT EXISTS event_receipts (eventId TEXT NOT NULL, receivedAt INTEGER NOT NULL, PRIMARY KEY(eventId))")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages ADD COLUMN expiresAt TEXT")
        database.execSQL("ALTER TABLE conversations ADD COLUMN autoDeleteAfterSeconds INTEGER")
        // The flag is stored as INTEGER 0/1; existing conversations start as not overridden.
        database.execSQL("ALTER TABLE conversations ADD COLUMN autoDeleteOverridden INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE conversations ADD COLUMN pinnedAt TEXT")
        // Existing conversations start with do-not-disturb off; the nullable timestamp columns
        // start as NULL.
        database.execSQL("ALTER TABLE conversations ADD COLUMN doNotDisturb INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE conversations ADD COLUMN hiddenAt TEXT")
        database.execSQL("ALTER TABLE conversations ADD COLUMN archivedAt TEXT")
        database.execSQL("ALTER TABLE conversations ADD COLUMN deletedAt TEXT")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // For these nullable columns, DEFAULT NULL gives existing rows the same NULL they would
        // get with no default clause.
        database.execSQL("ALTER TABLE messages ADD COLUMN contactCardJson TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE messages ADD COLUMN linkCardJson TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE messages ADD COLUMN redPacketJson TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE messages ADD COLUMN deliveredAt TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE messages ADD COLUMN deliveryStatus TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE messages ADD COLUMN readCount INTEGER DEFAULT NULL")
        database.execSQL("ALTER TABLE conversations ADD COLUMN dissolvedAt TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE conversations ADD COLUMN dissolvedById TEXT DEFAULT NULL")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Keying on messageId keeps at most one pending acknowledgement per message.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS delivery_acks (messageId TEXT NOT NULL, enqueuedAt INTEGER NOT NULL, PRIMARY KEY(messageId))",
        )
    }
}

// v6 -> v7: conversations.localPrunedSeq. Defaults to 0 (nothing pruned) for
// every existing row.
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "ALTER TABLE conversations ADD COLUMN localPrunedSeq INTEGER NOT NULL DEFAULT 0",
        )
    }
}

// v7 -> v8: messages.moderatedAt and conversations.lastMessageModeratedAt.
// Both default NULL (not currently moderated) for every existing row.
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages ADD COLUMN moderatedAt TEXT DEFAULT NULL")
        database.execSQL(
            "ALTER TABLE conversations ADD COLUMN lastMessageModeratedAt TEXT DEFAULT NULL",
        )
    }
}

// v10 -> v11: sender verification type / verified enterprise name. Both
// default NULL for every existing row.
val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages ADD COLUMN senderVerificationType TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE messages ADD COLUMN senderVerifiedEnterpriseName TEXT DEFAULT NULL")
    }
}

// v9 -> v10: per-group policy stored as JSON; defaults to "{}" for every
// existing group.
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // '{}' is an empty JSON object, so existing groups read back as having no policy settings
        // rather than a missing value.
        database.execSQL(
            "ALTER TABLE conversations ADD COLUMN groupPolicyJson TEXT NOT NULL DEFAULT '{}'",
        )
    }
}

// v8 -> v9: Mega delivery/sampling columns plus the mega_sync_state table,
// seeded from each conversation's highest sent message seq.
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages ADD COLUMN sampled INTEGER NOT NULL DEFAULT 0")
        // Existing rows get the 'RELIABLE' mode, slow mode 0, admin exemption and anti-abuse
        // turned on (1), sample version 1 and sample rate 1.
        database.execSQL("ALTER TABLE conversations ADD COLUMN deliveryMode TEXT NOT NULL DEFAULT 'RELIABLE'")
        database.execSQL("ALTER TABLE conversations ADD COLUMN slowModeSeconds INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE conversations ADD COLUMN slowModeExemptAdmins INTEGER NOT NULL DEFAULT 1")
        database.execSQL("ALTER TABLE conversations ADD COLUMN capacity INTEGER DEFAULT NULL")
        database.execSQL("ALTER TABLE conversations ADD COLUMN antiAbuseEnabled INTEGER NOT NULL DEFAULT 1")
        database.execSQL("ALTER TABLE conversations ADD COLUMN sampleVersion INTEGER NOT NULL DEFAULT 1")
        database.execSQL("ALTER TABLE conversations ADD COLUMN sampleRate REAL NOT NULL DEFAULT 1")
        // The table must exist before the INSERT below fills it.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS mega_sync_state (" +
                "conversationId TEXT NOT NULL, syncedSeq INTEGER NOT NULL DEFAULT 0, " +
                "observedLatestSeq INTEGER NOT NULL DEFAULT 0, sampleVersion INTEGER NOT NULL DEFAULT 1, " +
                "PRIMARY KEY(conversationId))",
        )
        // Adds one row per conversation. syncedSeq is the highest seq among its SENT messages, or
        // 0 if it has none. observedLatestSeq is the larger of that and lastSeq, using SQLite's
        // two-argument MAX. Example: SENT seqs 3 and 7, a pending seq 9 and lastSeq 5 give
        // syncedSeq 7 and observedLatestSeq 7. No SENT messages with lastSeq 4 gives 0 and 4. With
        // no conversations, nothing is inserted.
        database.execSQL(
            """
            INSERT INTO mega_sync_state (conversationId, syncedSeq, observedLatestSeq, sampleVersion)
            SELECT conversations.id,
                COALESCE((SELECT MAX(seq) FROM messages WHERE messages.conversationId = conversations.id AND messages.status = 'SENT'), 0),
                MAX(conversations.lastSeq, COALESCE((SELECT MAX(seq) FROM messages WHERE messages.conversationId = conversations.id AND messages.status = 'SENT'), 0)),
                1
            FROM conversations
            """.trimIndent(),
        )
    }
}

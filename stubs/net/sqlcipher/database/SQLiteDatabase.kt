/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native libraries do not load on the JVM.
 * It hands every call on to android.database.sqlite, so it opens plain SQLite files only: it cannot
 * apply the key or the cipher pragmas to them. The password is accepted and not applied, and
 * rawExecSQL of "PRAGMA cipher_*" / "PRAGMA kdf_iter" statements is a no-op (plain SQLite has no
 * such pragmas). Written from what this app calls; not the library's source.
 */
package net.sqlcipher.database

import android.content.Context
import android.database.CursorWrapper
import net.sqlcipher.Cursor

/** An open database: a plain android.database.sqlite.SQLiteDatabase underneath. */
class SQLiteDatabase private constructor(private val db: android.database.sqlite.SQLiteDatabase) {

    /** Placeholder for the factory argument; this app always passes null. */
    interface CursorFactory

    private class PlainCursor(cursor: android.database.Cursor) : CursorWrapper(cursor), Cursor

    fun rawQuery(sql: String, selectionArgs: Array<out String?>?): Cursor {
        return PlainCursor(db.rawQuery(sql, selectionArgs))
    }

    /** Runs [sql], except the SQLCipher pragmas, which plain SQLite does not have. */
    fun rawExecSQL(sql: String) {
        if (CIPHER_PRAGMA.containsMatchIn(sql)) return
        db.execSQL(sql)
    }

    fun close() {
        db.close()
    }

    companion object {
        const val OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY

        private val CIPHER_PRAGMA = Regex("^\\s*PRAGMA\\s+(cipher_\\w+|kdf_iter)\\b", RegexOption.IGNORE_CASE)

        /** Nothing to load: no native library is used. */
        @JvmStatic
        fun loadLibs(context: Context) {
        }

        @JvmStatic
        fun openDatabase(path: String, password: String, factory: CursorFactory?, flags: Int): SQLiteDatabase =
            openDatabase(path, password, factory, flags, null)

        /**
         * Opens [path] as plain SQLite with [flags]. The [password] is not applied (see the top of
         * this file); [hook] still gets preKey and postKey with the open database.
         */
        @JvmStatic
        fun openDatabase(
            path: String, password: String, factory: CursorFactory?, flags: Int, hook: SQLiteDatabaseHook?
        ): SQLiteDatabase {
            val database = SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags))
            hook?.preKey(database)
            hook?.postKey(database)
            return database
        }
    }
}

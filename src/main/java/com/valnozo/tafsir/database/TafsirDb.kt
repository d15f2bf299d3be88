/*
 * Opens one tafsir database file read-only through SQLCipher, with TafsirDbHook applying cipher
 * settings around keying. getDbName builds the file name, e.g. id "7" gives "tafsir.7.db".
 */
package com.valnozo.tafsir.database

import android.content.Context
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

class TafsirDb {
    fun getDatabase(context: Context, colorx: String, dbName: String): SQLiteDatabase {
        val hook: SQLiteDatabaseHook = TafsirDbHook()
        val filePathTafsirDb: String = Utils.getFilePathTafsirDb(context, dbName)

        val database: SQLiteDatabase
        try {
            // If this keyed open throws, the error is logged and the same path is opened once more
            // without the hook; an exception there reaches the caller.
            database = SQLiteDatabase.openDatabase(filePathTafsirDb, colorx, null, SQLiteDatabase.OPEN_READONLY, hook)
        } catch (e: Exception) {
            LogUtil.loge("database open error")
            return SQLiteDatabase.openDatabase(filePathTafsirDb, "", null, SQLiteDatabase.OPEN_READONLY)
        }

        return database
    }

    companion object {
        fun getDbName(id: String): String {
            return "tafsir.$id.db"
        }
    }
}

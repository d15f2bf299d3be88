/*
 * Opens one downloaded hadith collection database read-only through SQLCipher, with the same
 * cipher settings as the tafsir databases. getDbName builds the file name, which is also the last
 * part of the download URL, e.g. id "bukhari" gives "sunnah.bukhari.db".
 */
package com.valnozo.hadith.database

import android.content.Context
import com.valnozo.constants.Constants
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

class HadithDb {
    fun getDatabase(context: Context, colorx: String, dbName: String): SQLiteDatabase {
        val filePathSunnahDb: String = Utils.getFilePathSunnahDb(context, dbName)

        return try {
            SQLiteDatabase.openDatabase(filePathSunnahDb, colorx, null, SQLiteDatabase.OPEN_READONLY, hook)
        } catch (e: Exception) {
            // As TafsirDb does: a failed keyed open is logged and the file is opened once more
            // without key and hook; an exception there reaches the caller.
            LogUtil.loge("database open error")
            SQLiteDatabase.openDatabase(filePathSunnahDb, "", null, SQLiteDatabase.OPEN_READONLY)
        }
    }

    companion object {
        /**
         * Iterations and page size before keying, Constants.cipherCompatibility after it; shared
         * by the collection databases and the index database.
         */
        val hook: SQLiteDatabaseHook = object : SQLiteDatabaseHook {
            override fun preKey(database: SQLiteDatabase) {
                database.rawExecSQL("PRAGMA kdf_iter=64000;")
                database.rawExecSQL("PRAGMA cipher_default_kdf_iter=64000;")
                database.rawExecSQL("PRAGMA cipher_page_size = 1024;")
            }

            override fun postKey(database: SQLiteDatabase) {
                database.rawExecSQL("PRAGMA cipher_compatibility=" + Constants.cipherCompatibility + ";")
            }
        }

        fun getDbName(id_col: String): String {
            return "sunnah.$id_col.db"
        }
    }
}

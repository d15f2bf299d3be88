/*
 * Opens one downloaded hadith collection database read-only through SQLCipher, with the same
 * cipher settings as the tafsir databases. getDbName builds the file name, which is also the last
 * part of the download URL, e.g. id "bukhari" gives "sunnah.bukhari.db".
 */
package com.valnozo.hadith.database

import android.content.Context
import com.valnozo.util.LogUtil
import com.valnozo.tafsir.database.TafsirDbHook
import com.valnozo.util.Utils
import net.sqlcipher.database.SQLiteDatabase

class HadithDb {
    fun getDatabase(context: Context, colorx: String, dbName: String): SQLiteDatabase {
        val filePathSunnahDb: String = Utils.getFilePathSunnahDb(context, dbName)

        return try {
            SQLiteDatabase.openDatabase(filePathSunnahDb, colorx, null, SQLiteDatabase.OPEN_READONLY, TafsirDbHook())
        } catch (e: Exception) {
            // As TafsirDb does: a failed keyed open is logged and the file is opened once more
            // without key and hook; an exception there reaches the caller.
            LogUtil.loge("database open error")
            SQLiteDatabase.openDatabase(filePathSunnahDb, "", null, SQLiteDatabase.OPEN_READONLY)
        }
    }

    companion object {
        fun getDbName(id_col: String): String {
            return "sunnah.$id_col.db"
        }
    }
}

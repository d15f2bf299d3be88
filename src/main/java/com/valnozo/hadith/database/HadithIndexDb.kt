/*
 * Keeps the read-only hadith index database (collections and books) in the app's database folder.
 * Like TafsirIndexDb and DreamsDb it copies the bundled asset when the file is absent, empty, or
 * of another version than SettingsStore records, and records the version after a copy.
 */
package com.valnozo.hadith.database

import android.content.Context
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.tafsir.database.TafsirDbHook
import com.valnozo.util.LogUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

class HadithIndexDb(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        LogUtil.loge("database onCreate")
    }

    /**
     * Overwrites the file with the bundled copy instead of migrating it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.loge("database onUpgrade")
        copyDatabase(context)
    }

    fun getDatabase(colorx: String): SQLiteDatabase {
        if (!isDatabaseExist(context)) {
            copyDatabase(context)
        } else if (SettingsStore.getSunnahIndexDbVersion(context) != DATABASE_VERSION) {
            copyDatabase(context)
        }

        return SQLiteDatabase.openDatabase(
            context.getDatabasePath(DATABASE_NAME).absolutePath, colorx, null,
            SQLiteDatabase.OPEN_READONLY, TafsirDbHook()
        )
    }

    companion object {
        /** Raise this when a new assets/<DATABASES>/sunnah.index.db ships, so it is copied again. */
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "sunnah.index.db"

        /**
         * A zero-length file counts as missing.
         */
        @JvmStatic
        fun isDatabaseExist(context: Context): Boolean {
            val dbFile = context.getDatabasePath(DATABASE_NAME)
            LogUtil.loge("db path: " + dbFile.absolutePath)
            return dbFile.exists() && dbFile.length() > 0
        }

        @JvmStatic
        fun copyDatabase(context: Context) {
            LogUtil.loge("copyDatabase")
            try {
                val dbFile = context.getDatabasePath(DATABASE_NAME)
                dbFile.parentFile?.let { if (!it.exists()) it.mkdirs() }

                context.assets.open(Constants.DATABASES + File.separator + DATABASE_NAME).use { input ->
                    FileOutputStream(dbFile).use { output ->
                        input.copyTo(output)
                    }
                }
                SettingsStore.setSunnahIndexDbVersion(context, DATABASE_VERSION)
            } catch (e: IOException) {
                e.printStackTrace()
                LogUtil.loge("HadithIndexDb: unable to copy database")
            }
        }
    }
}

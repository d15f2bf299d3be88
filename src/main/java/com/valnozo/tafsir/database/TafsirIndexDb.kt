/*
 * Keeps a read-only, SQLCipher-encrypted index database in the app's database folder. It copies
 * the file from the bundled assets when the file is absent, empty, or of a different version than
 * the one SettingsStore records. getDatabase runs this check and then opens the file with the
 * given key and TafsirIndexDbHook. DATABASE_VERSION comes from Constants and also drives the
 * helper's onUpgrade, which copies the asset again.
 */
package com.valnozo.tafsir.database

import android.content.Context
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.jvm.JvmStatic
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteOpenHelper

class TafsirIndexDb(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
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

        //copy from assets if missing or outdated
        if (!isDatabaseExist(context)) {
            copyDatabase(context)
        } else if (SettingsStore.getTafsirIndexDbVersion(context) != DATABASE_VERSION) {
            copyDatabase(context)
        }

        val hook: SQLiteDatabaseHook = TafsirIndexDbHook()

        return SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).absolutePath, colorx, null, SQLiteDatabase.OPEN_READONLY, hook)
    }

    private fun isDatabaseExist(context: Context): Boolean {
        val dbFilePath = context.getDatabasePath(DATABASE_NAME)
        val isExist = dbFilePath.exists()

        LogUtil.loge("db path: " + context.getDatabasePath(DATABASE_NAME).absolutePath)
        LogUtil.loge("isDatabaseExist: $isExist")

        // Only a zero-length file counts as missing. The size string is "0.0mb" only when length
        // is 0, while even 1 byte gives about 9.5E-7mb.
        if (isExist) {
            val f = File(context.getDatabasePath(DATABASE_NAME).absolutePath)
            if (f.exists()) {
                val length = f.length()
                val length_mb = length.toDouble() / (1024 * 1024)
                val size = "${length_mb}mb"
                LogUtil.loge("database size: $size")
                if (size == "0.0mb") return false
            }
        }
        return isExist
    }

    companion object {
        private var DATABASE_VERSION: Int = 1
        private var DATABASE_NAME: String = "tafsir.index.db"

        @JvmStatic
        fun copyDatabase(context: Context) {
            LogUtil.loge("copyDatabase")
            try {

                //create db folder
                val dbFile = File(context.getDatabasePath(DATABASE_NAME).path)
                val dbFolder = dbFile.parentFile
                if (!dbFolder.exists()) {
                    dbFolder.mkdirs()
                }

                //copy from asset to folder
                val output: OutputStream = FileOutputStream(context.getDatabasePath(DATABASE_NAME))
                val buffer = ByteArray(1024 * 6)
                val assetDir = Constants.DATABASES + File.separator + DATABASE_NAME
                val input = context.assets.open(assetDir)
                var length = input.read(buffer)
                while (length > 0) {
                    output.write(buffer, 0, length)
                    length = input.read(buffer)
                }
                input.close()
                output.flush()
                output.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

        /**
         * Runs when the class is first loaded, before any instance exists, so the helper's
         * constructor already sees the version from Constants rather than 1.
         */
        init {
            DATABASE_VERSION = Constants.tafsir_index_db_version
            DATABASE_NAME = "tafsir.index.db"
        }
    }
}

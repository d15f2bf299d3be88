/*
 * Opens the read-only, SQLCipher-encrypted azkar database. It first copies the file from the app's
 * assets into the databases directory when the file is missing, empty or of a different version
 * than the one in Constants. The copied version is kept in SettingsStore: copyDatabase writes it
 * after a successful copy, and getDatabase compares it on every call, so changing the constant
 * forces a fresh copy. The open-helper callbacks only log, except onUpgrade, which also copies the
 * file again.
 */
package com.valnozo.Azkar.database

import android.content.Context

import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteOpenHelper

class AzkarDb(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        LogUtil.loge("database onCreate")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.loge("database onUpgrade")
        copyDatabase(context)
    }

    /**
     * The copy check runs before the open so the file on disk matches the current version. If the
     * open with the given password fails, it retries once read-only without the hook, and any
     * error from that second open reaches the caller.
     */
    fun getDatabase(password: String): SQLiteDatabase {
        if (!isDatabaseExist(context)) {
            copyDatabase(context)
        } else {
            if (SettingsStore.getAzkarDbVersion(context) != DATABASE_VERSION) {
                copyDatabase(context)
            }
        }

        val hook = object : SQLiteDatabaseHook {
            // preKey runs before the key is applied and sets the key-derivation iterations and
            // page size; postKey runs afterwards and sets the compatibility mode from Constants.
            override fun preKey(database: SQLiteDatabase) {
                database.rawExecSQL("PRAGMA kdf_iter=64000;")
                database.rawExecSQL("PRAGMA cipher_default_kdf_iter=64000;")
                database.rawExecSQL("PRAGMA cipher_page_size = 1024;")
            }

            override fun postKey(database: SQLiteDatabase) {
                database.rawExecSQL("PRAGMA cipher_compatibility=" + Constants.cipherCompatibility + ";")
            }
        }

        val db: SQLiteDatabase
        val databasePath: File = context.getDatabasePath(DATABASE_NAME)

        db = try {
            SQLiteDatabase.openDatabase(
                databasePath.absolutePath, password, null, SQLiteDatabase.OPEN_READONLY, hook
            )
        } catch (e: Exception) {
            LogUtil.loge("database open error")
            SQLiteDatabase.openDatabase(
                databasePath.absolutePath,
                "",
                null,
                SQLiteDatabase.OPEN_READONLY
            )
        }

        return db
    }

    companion object {
        private var DATABASE_NAME = "azkar.db"
        /**
         * Read by the open helper and by getDatabase; only the companion's init changes it,
         * setting it to Constants.azkar_db_version.
         */
        var DATABASE_VERSION = 1
            private set

        init {
            DATABASE_VERSION = Constants.azkar_db_version
            DATABASE_NAME = "azkar.db"
        }

        @JvmStatic
        fun isDatabaseExist(context: Context): Boolean {
            val dbfile = context.getDatabasePath(DATABASE_NAME)
            val exists = dbfile.exists()
            LogUtil.loge("db path: "+ dbfile.absolutePath)
            LogUtil.loge("isDatabaseExist: "+ exists)

            if (exists) {
                val path = context.getDatabasePath(DATABASE_NAME).absolutePath
                val file = File(path)

                if (file.exists()) {
                    // The size is only logged and compared as text; a 1-byte file gives
                    // "9.5367431640625E-7mb", so only a zero-length file matches.
                    val size = (file.length().toDouble() / 1024.0 / 1024.0).toString() + "mb"
                    LogUtil.loge("database size: " + size)
                    // an empty file counts as a missing database
                    if (size == "0.0mb") {
                        return false
                    }
                }
            }

            return exists
        }

        @JvmStatic
        fun copyDatabase(context: Context) {
            LogUtil.loge("copyDatabase")
            try {
                val path = context.getDatabasePath(DATABASE_NAME).path
                val file = File(path)
                if (!file.parentFile.exists()) file.parentFile.mkdirs()
                val databasePath: File = context.getDatabasePath(DATABASE_NAME)
                // Opening this stream truncates any existing file, so the asset fully replaces the
                // old copy.
                val fos = FileOutputStream(databasePath)
                // This is a 6144-byte buffer; the loop writes exactly the count that each read
                // returns and stops once read reports no more data.
                val buffer = ByteArray(16384 - 10240)
                val inputStream =
                    context.assets.open(Constants.DATABASES + File.separator + DATABASE_NAME)
                var length: Int
                while (inputStream.read(buffer).also { length = it } > 0) {
                    fos.write(buffer, 0, length)
                }
                inputStream.close()
                fos.flush()
                fos.close()

                // This is recorded only after the whole copy succeeds; an IOException skips it, so
                // the next getDatabase call tries the copy again.
                SettingsStore.setAzkarDbVersion(context,DATABASE_VERSION)

            } catch (e: IOException) {
                e.printStackTrace()
                LogUtil.loge("Azkar: unable to copy database")
            }
        }
    }
}

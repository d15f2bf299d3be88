package com.valnozo.Audio.database

import android.content.Context
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteOpenHelper

class AudioDb(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * The same name is used for the asset under Constants.DATABASES and for the target file in
         * the app's database directory.
         */
        private var DATABASE_NAME = "reciters.db"
        /**
         * Passed to SQLiteOpenHelper and compared with the stored version, so raising it in
         * Constants forces a fresh copy on the next getDatabase.
         */
        var DATABASE_VERSION = Constants.reciters_db_version
            private set

        @JvmStatic
        fun copyDatabase(context: Context) {
            LogUtil.loge("copyDatabase")
            try {
                val dbPath = context.getDatabasePath(DATABASE_NAME)
                val outFile = File(dbPath.path)
                if (!outFile.parentFile.exists()) {
                    outFile.parentFile.mkdirs()
                }

                // Any existing file at the database path is overwritten, so a stale copy is
                // replaced in full.
                val fos: OutputStream = FileOutputStream(context.getDatabasePath(DATABASE_NAME))
                val buf = ByteArray(6 * 1024)
                var len: Int
                // use closes both streams, also when the open, a read or a write throws.
                fos.use {
                    val asset: InputStream = context.assets.open(Constants.DATABASES + File.separator + DATABASE_NAME)
                    asset.use {
                        // Copies in 6 KiB chunks; read returns -1 at end of stream, which ends the
                        // loop.
                        while (asset.read(buf).also { len = it } > 0) {
                            fos.write(buf, 0, len)
                        }
                    }
                    fos.flush()
                }

                // Reached only when no IOException was thrown, so after a failed copy the old
                // version stays stored and the next getDatabase tries the copy again.
                SettingsStore.setRecitersDbVersion(context, DATABASE_VERSION)
            } catch (e: IOException) {
                e.printStackTrace()
                LogUtil.loge("Audio: unable to copy database")
            }
        }

        @JvmStatic
        fun isDatabaseExist(context: Context): Boolean {
            val result = context.getDatabasePath(DATABASE_NAME).exists()
            LogUtil.loge("db path: ${context.getDatabasePath(DATABASE_NAME).absolutePath}")
            LogUtil.loge("isDatabaseExist: $result")
            if (result) {
                // an empty database file counts as missing
                val dbFile = File(context.getDatabasePath(DATABASE_NAME).absolutePath)
                if (dbFile.exists()) {
                    // Only an exactly zero-length file gives "0.0mb": 0 bytes gives 0.0, while
                    // even 1 byte gives 9.5367431640625E-7 and counts as present.
                    val fileSizeInKB = dbFile.length().toDouble() / 1024
                    val fileSizeInMB = fileSizeInKB / 1024
                    val size = "${fileSizeInMB}mb"
                    LogUtil.loge("database size: $size")
                    if (size == "0.0mb") return false
                }
            }
            return result
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        LogUtil.loge("database onCreate")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.loge("database onUpgrade")
        // Replaces the file with the asset copy rather than migrating rows.
        copyDatabase(context)
    }

    fun getDatabase(password: String): SQLiteDatabase {
        // The file must be in place and current before openDatabase, because a read-only open
        // cannot create or fill it.
        if (!isDatabaseExist(context)) {
            copyDatabase(context)
        } else {
            // check if db version is the same
            val version = SettingsStore.getRecitersDbVersion(context)
            if (version != DATABASE_VERSION) {
                copyDatabase(context)
            }
        }
        var db: SQLiteDatabase
        val databaseFile = context.getDatabasePath(DATABASE_NAME)
        try {
            db = SQLiteDatabase.openDatabase(
                databaseFile.absolutePath, password, null,
                SQLiteDatabase.OPEN_READONLY,
                object : SQLiteDatabaseHook {
                    override fun preKey(database: SQLiteDatabase) {
                        // key derivation and page settings applied before keying
                        database.rawExecSQL("PRAGMA kdf_iter=64000;")
                        database.rawExecSQL("PRAGMA cipher_default_kdf_iter=64000;")
                        database.rawExecSQL("PRAGMA cipher_page_size = 1024;")
                    }

                    override fun postKey(database: SQLiteDatabase) {
                        // Runs after the key is applied and sets compatibility from
                        // Constants.cipherCompatibility.
                        database.rawExecSQL("PRAGMA cipher_compatibility=" + Constants.cipherCompatibility + ";")
                    }
                })
        } catch(e: Exception) {
            // Any exception from the first open leads to a second read-only open with a different
            // password and no hook; an exception there goes up to the caller.
            LogUtil.loge("database open error")
            db = SQLiteDatabase.openDatabase(
                databaseFile.absolutePath, "", null,
                SQLiteDatabase.OPEN_READONLY)
        }
        return db
    }
}

package com.valnozo.dreams.database

import android.content.Context
import com.valnozo.constants.Constants
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteOpenHelper

class DreamsDb(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private var DATABASE_NAME = "dreams.db"
        var DATABASE_VERSION = Constants.dreams_db_version
            private set

        @JvmStatic
        fun isDatabaseExist(context: Context): Boolean {
            val dbFile = context.getDatabasePath(DATABASE_NAME)
            val exists = dbFile.exists()

            LogUtil.loge("db path: ${context.getDatabasePath(DATABASE_NAME).absolutePath}")
            LogUtil.loge("isDatabaseExist: $exists")

            // IF DATABASE SIZE IS 0 MB then return false
            if (exists) {
                val file = File(context.getDatabasePath(DATABASE_NAME).absolutePath)
                if (file.exists()) {
                    val fileSize = (file.length()
                        .toDouble() / (1024 * 1024).toDouble()).toString() + "mb"
                    LogUtil.loge("database size: $fileSize")
                    if (fileSize.equals("0.0mb")) return false
                }
            }

            return exists
        }

        @JvmStatic
        fun copyDatabase(context: Context) {
            LogUtil.loge("copyDatabase")
            try {
                val outFileName = context.getDatabasePath(DATABASE_NAME).path
                val outFile = File(outFileName)
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs()
                }
                val myOutput: OutputStream =
                    FileOutputStream(context.getDatabasePath(DATABASE_NAME))

                val buffer = ByteArray(2048 * 3)
                var length: Int
                val myInput = context.getAssets().open(Constants.DATABASES + File.separator + DATABASE_NAME)
                while (myInput.read(buffer).also { length = it } > 0) {
                    myOutput.write(buffer, 0, length)
                }

                myInput.close()
                myOutput.flush()
                myOutput.close()

                SettingsStore.setDreamsDbVersion(context, DATABASE_VERSION)
            } catch (e: IOException) {
                e.printStackTrace()
                LogUtil.loge("DreamsDb: unable to copy database")
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        LogUtil.loge("database onCreate")
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        LogUtil.loge("database onUpgrade")
        copyDatabase(context)
    }

    /**
     * colorx is passed to SQLCipher as the passphrase. The file is recopied first when it is
     * missing or empty, or when the stored version differs from DATABASE_VERSION (stored 3 vs
     * current 4, say), and it is then opened read-only.
     */
    fun getDatabase(colorx: String): SQLiteDatabase {
        if (!isDatabaseExist(context)) {
            copyDatabase(context)
        } else if (SettingsStore.getDreamsDbVersion(context) != DATABASE_VERSION) {
            copyDatabase(context)
        }

        // Used For Cipher
        val hook: SQLiteDatabaseHook = object : SQLiteDatabaseHook {
            // preKey runs before the key is applied, so these KDF iteration and page size settings
            // must match the ones the asset was built with, or it cannot be decrypted.
            override fun preKey(database: SQLiteDatabase) {
                database.rawExecSQL("PRAGMA kdf_iter=64000;")
                database.rawExecSQL("PRAGMA cipher_default_kdf_iter=64000;")
                database.rawExecSQL("PRAGMA cipher_page_size = 1024;")
            }

            override fun postKey(database: SQLiteDatabase) {
                database.rawExecSQL("PRAGMA cipher_compatibility=" + Constants.cipherCompatibility + ";")
            }
        }

        return SQLiteDatabase.openDatabase(
            context.getDatabasePath(DATABASE_NAME).absolutePath,
            colorx,
            null,
            SQLiteDatabase.OPEN_READONLY,
            hook
        )
    }
}

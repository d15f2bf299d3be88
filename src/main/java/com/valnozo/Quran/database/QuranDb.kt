/*
 * Keeps an encrypted SQLCipher copy of the bundled quran.db asset in the app's databases folder
 * and opens it read-only. Before opening, getDatabase checks isDatabaseExist and the version saved
 * in SettingsStore. If the local file is missing, empty or from another DATABASE_VERSION,
 * copyDatabase overwrites it from assets. copyDatabase saves the version only after a full copy,
 * so a failed copy is tried again on the next open. onUpgrade also recopies the asset, and
 * onCreate does nothing.
 */
package com.valnozo.Quran.database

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

class QuranDb(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){

    override fun onCreate(db: SQLiteDatabase) {
        // the database is copied from assets, nothing to create here
        LogUtil.loge("database onCreate")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.loge("database onUpgrade")
        // The shipped file replaces the local one outright, so no schema migration is done here.
        copyDatabase(context)
    }

    fun getDatabase(key: String): SQLiteDatabase {
        if(!isDatabaseExist(context)){
            copyDatabase(context)
        }else{
            // A saved version that differs from DATABASE_VERSION forces a fresh copy over a file
            // that is already present.
            if(SettingsStore.getQuranDbVersion(context) != DATABASE_VERSION){
                copyDatabase(context)
            }
        }

        val dbFile = context.getDatabasePath(DATABASE_NAME)
        var db: SQLiteDatabase
        try{
            // preKey sets the key derivation iterations and page size before the key is applied,
            // and postKey then sets cipher_compatibility from Constants.
            db = SQLiteDatabase.openDatabase(dbFile.absolutePath, key, null, SQLiteDatabase.OPEN_READONLY,
                    object : SQLiteDatabaseHook {
                        override fun preKey(database: SQLiteDatabase) {
                            database.rawExecSQL("PRAGMA kdf_iter=64000;")
                            database.rawExecSQL("PRAGMA cipher_default_kdf_iter=64000;")
                            database.rawExecSQL("PRAGMA cipher_page_size = 1024;")
                        }

                        override fun postKey(database: SQLiteDatabase) {
                            database.rawExecSQL("PRAGMA cipher_compatibility=" + Constants.cipherCompatibility + ";")
                        }
                    })
        }
        catch (e: Exception){
            LogUtil.loge("database open error")
            // Any exception from the keyed open is logged, and the file is opened once more
            // read-only without the hook. An exception from this second open is not caught and
            // reaches the caller.
            db = SQLiteDatabase.openDatabase(dbFile.absolutePath, "", null, SQLiteDatabase.OPEN_READONLY)
        }

        return db
    }

    companion object {

        // use Constants for database version, for saving to shared preferences and for copying database
        private const val DATABASE_NAME = "quran.db"
        val DATABASE_VERSION = Constants.quran_db_version

        @JvmStatic
        fun isDatabaseExist(context: Context): Boolean {
            val dbFile = context.getDatabasePath(DATABASE_NAME)
            val exists = dbFile.exists()
            LogUtil.loge("db path: " + context.getDatabasePath(DATABASE_NAME).absolutePath)
            LogUtil.loge("isDatabaseExist: $exists")
            if (exists) {
                val path = context.getDatabasePath(DATABASE_NAME).absolutePath
                val file = File(path)
                if (file.exists()) {
                    val fileSizeInBytes = file.length().toDouble()
                    //convert the bytes to kilobytes (divide by 1024) or megabyte (divide by 1024 times 1024)
                    val fileSizeInKB = fileSizeInBytes / 1024
                    val fileSizeInMB = fileSizeInKB / 1024
                    val size = fileSizeInMB.toString() + "mb"
                    LogUtil.loge("database size: $size")
                    // Only an exactly empty file matches. A 0-byte file gives 0.0 / 1024 / 1024 =
                    // 0.0, so "0.0mb" and false. A 512-byte file gives 0.00048828125mb and still
                    // counts as existing.
                    if (size == "0.0mb") {
                        return false
                    }
                }
            }
            // Here the plain existence check decides.
            return exists
        }

        // this is to copy database from assets to databases
        @JvmStatic
        fun copyDatabase(context: Context) {
            LogUtil.loge("copyDatabase")
            try {


                val dbFile = context.getDatabasePath(DATABASE_NAME)

                val file = File(dbFile.path)
                val directory = file.parentFile
                // FileOutputStream does not create missing parent folders, so they are made first.
                if (!directory.exists()) {
                    directory.mkdirs()
                }

                // Opening the stream truncates any existing file, so a copy that fails midway
                // leaves a partial file behind.
                val outputStream: OutputStream = FileOutputStream(context.getDatabasePath(DATABASE_NAME))

                val buffer = ByteArray(1024 * 6)
                var length: Int

                // use closes both streams, also when the open, a read or a write throws.
                outputStream.use {
                    val inputStream: InputStream = context.assets.open(Constants.DATABASES + File.separator + DATABASE_NAME)
                    inputStream.use {
                        length = inputStream.read(buffer)
                        // read returns -1 at the end of the asset, which ends the loop. Each pass
                        // writes only the bytes actually read into the 6144-byte buffer.
                        while (length > 0) {
                            outputStream.write(buffer, 0, length)
                            length = inputStream.read(buffer)
                        }
                    }

                    outputStream.flush()
                }


                // This is reached only when the copy finished without an IOException. A failed
                // copy keeps the old version value, so getDatabase copies again next time.
                SettingsStore.setQuranDbVersion(context, DATABASE_VERSION)
            } catch (e: IOException) {
                e.printStackTrace()
                LogUtil.loge("Quran: unable to copy database")
            }

        }

    }
}

/*
 * Applies the same SQLCipher settings as TafsirDbHook to the index database: iteration count and
 * page size before keying, and Constants.cipherCompatibility after it.
 */
package com.valnozo.tafsir.database

import com.valnozo.constants.Constants
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

class TafsirIndexDbHook : SQLiteDatabaseHook {
    override fun preKey(database: SQLiteDatabase) {
        database.rawExecSQL("PRAGMA kdf_iter=64000;")
        database.rawExecSQL("PRAGMA cipher_default_kdf_iter=64000;")
        database.rawExecSQL("PRAGMA cipher_page_size = 1024;")
    }

    override fun postKey(database: SQLiteDatabase) {
        database.rawExecSQL("PRAGMA cipher_compatibility=" + Constants.cipherCompatibility + ";")
    }
}

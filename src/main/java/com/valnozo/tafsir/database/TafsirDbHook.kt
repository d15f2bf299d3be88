/*
 * Sets the SQLCipher key-derivation iterations and page size before the key is applied, then the
 * compatibility mode from Constants.cipherCompatibility after it, so the file is read with the
 * settings it expects.
 */
package com.valnozo.tafsir.database

import com.valnozo.constants.Constants
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

class TafsirDbHook : SQLiteDatabaseHook {
    override fun preKey(database: SQLiteDatabase) {
        database.rawExecSQL("PRAGMA kdf_iter=64000;")
        database.rawExecSQL("PRAGMA cipher_default_kdf_iter=64000;")
        database.rawExecSQL("PRAGMA cipher_page_size = 1024;")
    }

    override fun postKey(database: SQLiteDatabase) {
        database.rawExecSQL("PRAGMA cipher_compatibility=" + Constants.cipherCompatibility + ";")
    }
}

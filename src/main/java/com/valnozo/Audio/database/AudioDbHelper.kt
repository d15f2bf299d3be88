/*
 * Wraps AudioDb to read reciter rows for a single language. The constructor opens the database at
 * once with the key from Utils.clx(), and every query runs on that one connection until close is
 * called. Each query first maps the requested language through getLanguage and builds ReciterModel
 * objects from columns 2 to 7 of the reciters table.
 */
package com.valnozo.Audio.database

import android.content.Context
import com.valnozo.Audio.model.ReciterModel
import com.valnozo.constants.Constants
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import net.sqlcipher.database.SQLiteDatabase

class AudioDbHelper(context: Context) {
    private val openHelper = AudioDb(context)
    /**
     * Set in init; the queries dereference it with !! and so rely on open having returned a
     * database.
     */
    private var database: SQLiteDatabase? = null

    init {
        open()
    }

    private fun open() {
        database = openHelper.getDatabase(Utils.clx())
    }

    fun close() {
        database?.close()
    }

    fun getLanguage(lang: String): String {
        // A language not listed in Constants.recitersDbLocales falls back to Constants.en, so the
        // queries never filter on an unsupported language.
        return if (Constants.recitersDbLocales.contains(lang)) lang else Constants.en
    }

    /**
     * Returns every row for the language in cursor order; with no matching rows moveToFirst leaves
     * isAfterLast true and the list comes back empty.
     */
    fun getAllReciters(lang: String): ArrayList<ReciterModel> {
        val reciters = ArrayList<ReciterModel>()
        val language = getLanguage(lang)
        val selectQuery = "SELECT * FROM reciters WHERE lang = '$language'"
        val cursor = database!!.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // Columns are read by position: 2 name, 3 rewayat, 4 letter, 5 folder, 6 surahs count,
            // 7 surahs; this depends on the table's column order.
            val name = cursor.getString(2)
            val rewayat = cursor.getString(3)
            val letter = cursor.getString(4)
            val folder = cursor.getString(5)
            val surahsCount = cursor.getInt(6)
            val surahs = cursor.getString(7)
            val reciterModel = ReciterModel(name, rewayat, letter, folder, surahsCount, surahs, false)
            reciters.add(reciterModel)
            cursor.moveToNext()
        }
        cursor.close()

        return reciters
    }

    fun getReciter(lang: String, reciterFolder: String): ReciterModel? {
        val language = getLanguage(lang)
        val selectQuery = "SELECT * FROM reciters WHERE lang = ? AND folder = ?"
        // Language and folder are passed as bound arguments rather than written into the SQL text.
        val cursor = database!!.rawQuery(selectQuery, arrayOf(language, reciterFolder))
        try {
            cursor.moveToFirst()
            // Only the first matching row is read, because the loop returns on its first pass.
            while (!cursor.isAfterLast) {
                val name = cursor.getString(2)
                val rewayat = cursor.getString(3)
                val letter = cursor.getString(4)
                val folder = cursor.getString(5)
                val surahsCount = cursor.getInt(6)
                val surahs = cursor.getString(7)
                val reciterModel = ReciterModel(name, rewayat, letter, folder, surahsCount, surahs, false)
                cursor.close()
                return reciterModel
            }
        } catch(e: Exception) {
            // An error while reading is logged and treated like no match, so the method returns
            // null.
            LogUtil.loge("error: ${e.message}")
        }

        cursor.close()
        return null
    }

    /**
     * Looks up the reciter whose folder is 'basit' in the chosen language and returns null when
     * that row is absent.
     */
    fun getDefaultReciter(lang: String): ReciterModel? {
        val language = getLanguage(lang)
        val selectQuery = "SELECT * FROM reciters WHERE lang = '$language' AND folder = 'basit'"
        val cursor = database!!.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val name = cursor.getString(2)
            val rewayat = cursor.getString(3)
            val letter = cursor.getString(4)
            val folder = cursor.getString(5)
            val surahsCount = cursor.getInt(6)
            val surahs = cursor.getString(7)
            val reciterModel = ReciterModel(name, rewayat, letter, folder, surahsCount, surahs, false)
            cursor.close()
            return reciterModel
        }
        cursor.close()
        return null
    }
}

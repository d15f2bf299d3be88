/*
 * Reads the tafsir index tables (mazhab, tafsir list, surah) from an SQLCipher database and turns
 * each row into a model object. Construction opens the database at once, and every query method
 * uses that one open handle, so callers create the helper, run queries, then call close(). Each
 * query passes the requested language through getLanguage first.
 */
package com.valnozo.tafsir.database

import android.content.Context

import com.valnozo.constants.Constants
import com.valnozo.tafsir.model.TafsirListModel
import com.valnozo.tafsir.model.TafsirMazhabModel
import com.valnozo.tafsir.model.TafsirSurahModel
import com.valnozo.util.Utils

import java.util.ArrayList

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class TafsirIndexDbHelper(context: Context) {
    private val openHelper: TafsirIndexDb
    /**
     * Starts null and is then set by init, which runs after this initializer because it comes
     * later in the class body; the query methods assert it non-null with !!.
     */
    private var database: SQLiteDatabase? = null

    private fun open() {
        database = openHelper.getDatabase(Utils.clx())
    }

    fun close() {
        database?.close()
    }

    /**
     * Any language not in Constants.tafsirDbLocales is replaced by Constants.en, so the queries
     * filter either on a listed locale or on Constants.en.
     */
    fun getLanguage(lang: String): String {
        if (!Constants.tafsirDbLocales.contains(lang)) {
            return Constants.en
        } else {
            return lang
        }
    }

    fun getMazhabList(lang: String): ArrayList<TafsirMazhabModel> {
        val results = ArrayList<TafsirMazhabModel>()
        val query =
            "SELECT * FROM tafsir_mazhab WHERE lang='" + getLanguage(lang) + "' ORDER BY sort ASC"
        val cursor = database!!.rawQuery(query, null)
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned; columns are read by position as id, name, lang,
        // count, sort.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val id = cursor.getInt(0)
            val name = cursor.getString(1)
            val mazhabLang = cursor.getString(2)
            val count = cursor.getInt(3)
            val sort = cursor.getInt(4)
            val model = TafsirMazhabModel(id, name, mazhabLang, count, sort)
            results.add(model)
            cursor.moveToNext()
        }
        cursor.close()
        return results
    }

    fun getTafsirList(lang: String, mazhab: Int): ArrayList<TafsirListModel> {
        val selectedLang = getLanguage(lang)
        val results = ArrayList<TafsirListModel>()
        val cursor: Cursor
        // A mazhab of 0 drops the mazhab filter and returns every tafsir for the language; any
        // other value, e.g. 3, adds mazhab='3' to the filter.
        if (mazhab == 0) {
            val query = "SELECT * FROM tafsir_list WHERE lang='" + selectedLang + "' ORDER BY sort ASC"
            cursor = database!!.rawQuery(query, null)
        } else {
            val query =
                "SELECT * FROM tafsir_list WHERE mazhab='" + mazhab + "' AND lang='" + selectedLang + "' ORDER BY sort ASC"
            cursor = database!!.rawQuery(query, null)
        }
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val id = cursor.getInt(0)
            val mazhabId = cursor.getInt(1)
            val tafsirName = cursor.getString(2)
            val dod = cursor.getString(3)
            val tafsirLang = cursor.getString(4)
            val sort = cursor.getInt(5)
            val model =
                TafsirListModel(id, mazhabId, tafsirName, dod, tafsirLang, sort)
            results.add(model)
            cursor.moveToNext()
        }
        cursor.close()
        return results
    }

    fun getSurahList(lang: String): ArrayList<TafsirSurahModel> {
        val results = ArrayList<TafsirSurahModel>()
        // This query has no ORDER BY, so surahs come back in the order the database yields them.
        val query = "SELECT * FROM surah WHERE lang='" + getLanguage(lang) + "'"
        val cursor = database!!.rawQuery(query, null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val id = cursor.getInt(0)
            val surahLang = cursor.getString(1)
            val name = cursor.getString(2)
            val ayahCount = cursor.getInt(3)
            val model = TafsirSurahModel(id, surahLang, name, ayahCount)
            results.add(model)
            cursor.moveToNext()
        }
        cursor.close()
        return results
    }

    init {
        openHelper = TafsirIndexDb(context)
        open()
    }
}

/*
 * Runs read queries over the bundled dreams database: titles by first letter, a keyword search
 * over titles and interpretation text, and every book's entry for one title. The database is
 * opened in the constructor through DreamsDb and stays open until close is called. Each query
 * filters by a caller-supplied book list and by a language resolved through getLanguage. It then
 * maps cursor rows to DreamModel objects, returning an empty list when nothing matches.
 */
package com.valnozo.dreams.database

import android.content.Context
import com.valnozo.constants.Constants
import com.valnozo.dreams.model.DreamModel
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import net.sqlcipher.database.SQLiteDatabase

class DreamsDbHelper(context: Context) {

    private var database: SQLiteDatabase? = null
    private val openHelper: DreamsDb = DreamsDb(context)

    init {
        open()
    }

    private fun open() {
        database = openHelper.getDatabase(Utils.clx())
    }

    fun close() {
        database?.close()
    }

    /**
     * Unsupported locales fall back to Constants.en, so the language written into the SQL text is
     * one of the listed locales or English.
     */
    fun getLanguage(lang: String) : String {
        return if(Constants.dreamsDbLocales.contains(lang)) lang else Constants.en
    }

    // SEARCH ----------------------------------------------------------------------------------------------------------

    fun getDreamsByLetter(books: String, letter: String, lang: String) : ArrayList<DreamModel> {
        val language = getLanguage(lang)
        val dreams = ArrayList<DreamModel>()
        // books goes verbatim into IN(...), so callers pass a comma-separated id list such as
        // "1,2". Grouping by dream returns each title once even when several books share it,
        // capped at Constants.dreams_query_limit rows.
        val cursor = database!!.rawQuery("SELECT MIN(id) as id, dream FROM dreams WHERE book IN($books) AND letter=? AND lang='$language' GROUP BY dream ORDER BY dream, book LIMIT ${Constants.dreams_query_limit}", arrayOf(letter))
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val dream: String = cursor.getString(cursor.getColumnIndex("dream"))
            // Only the title is read, so the other fields hold placeholders.
            val dreamModel = DreamModel(0,0,"","", dream,"","",0)
            LogUtil.loge(dreamModel.toString())
            dreams.add(dreamModel)
            cursor.moveToNext()
        }
        cursor.close()

        return dreams
    }

    fun getDreamsByTitle(books: String, keyword: String, lang: String) : ArrayList<DreamModel> {
        val language = getLanguage(lang)
        // Wraps the keyword for substring matching, e.g. "fish" becomes "%fish%".
        val pattern = "%$keyword%"
        val dreams = ArrayList<DreamModel>()
        // The CASE ranks title matches ahead of matches found only in the tafsir text, then sorts
        // alphabetically within each rank; the pattern is bound once per placeholder.
        val cursor = database!!.rawQuery("SELECT MIN(id) as id, dream FROM dreams WHERE book IN($books) AND (dream LIKE ? OR tafsir LIKE ?) AND lang='$language' GROUP BY dream ORDER BY CASE WHEN dream LIKE ? THEN 1 WHEN tafsir LIKE ? THEN 2 END, dream LIMIT ${Constants.dreams_query_limit}", arrayOf(pattern, pattern, pattern, pattern))
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val dream: String = cursor.getString(cursor.getColumnIndex("dream"))
            val dreamModel = DreamModel(0,0,"","", dream,"","",0)
            LogUtil.loge(dreamModel.toString())
            dreams.add(dreamModel)
            cursor.moveToNext()
        }
        cursor.close()

        return dreams
    }

    fun getDreamTafsirs(books: String, dream: String, lang: String) : ArrayList<DreamModel> {
        val language = getLanguage(lang)
        val records = ArrayList<DreamModel>()
        // No grouping here: every row with exactly this title in the chosen books comes back with
        // all columns, ordered by book.
        val cursor = database!!.rawQuery("SELECT * FROM dreams WHERE book IN($books) AND dream=? AND lang='$language' ORDER BY book", arrayOf(dream))
        // On an empty result the cursor is already past the end, so the loop is skipped and an
        // empty list is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val id: Int = cursor.getInt(cursor.getColumnIndex("id"))
            val book: Int = cursor.getInt(cursor.getColumnIndex("book"))
            val letter: String = cursor.getString(cursor.getColumnIndex("letter"))
            val chapter: String = cursor.getString(cursor.getColumnIndex("chapter"))
            val dreamName: String = cursor.getString(cursor.getColumnIndex("dream"))
            val tafsir: String = cursor.getString(cursor.getColumnIndex("tafsir"))
            val recordLang: String = cursor.getString(cursor.getColumnIndex("lang"))
            val sort: Int = cursor.getInt(cursor.getColumnIndex("sort"))
            val record = DreamModel(id, book, letter, chapter, dreamName, tafsir, recordLang, sort)
            LogUtil.loge(record.toString())
            records.add(record)
            cursor.moveToNext()
        }
        cursor.close()
        return records
    }
}

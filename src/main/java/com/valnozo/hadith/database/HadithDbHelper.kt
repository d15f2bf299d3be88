/*
 * Opens one downloaded hadith collection database (file name from HadithDb.getDbName) as soon as
 * the helper is built. Tables: hadith (one row per hadith) and chapter. close should be called
 * when the caller is done.
 */
package com.valnozo.hadith.database

import android.content.Context
import com.valnozo.hadith.model.DbChapterModel
import com.valnozo.hadith.model.DbHadithModel
import com.valnozo.util.Utils
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class HadithDbHelper(context: Context, dbName: String) {
    private val openHelper: HadithDb = HadithDb()
    private var database: SQLiteDatabase? = null

    init {
        database = openHelper.getDatabase(context, Utils.clx(), dbName)
    }

    fun close() {
        database?.close()
    }

    /**
     * Every hadith of one book in order; id_book 0 stands for the whole collection (the
     * collections that open without a book list).
     */
    fun getAllHadith(id_col: String, id_book: Int): ArrayList<DbHadithModel> {
        val cursor = if (id_book == 0) {
            database!!.rawQuery("SELECT * FROM hadith WHERE id_col=? ORDER BY id_hadith", arrayOf(id_col))
        } else {
            database!!.rawQuery(
                "SELECT * FROM hadith WHERE id_col=? AND id_book=? ORDER BY id_hadith",
                arrayOf(id_col, id_book.toString())
            )
        }
        val results = ArrayList<DbHadithModel>()
        while (cursor.moveToNext()) {
            results.add(readHadith(cursor))
        }
        cursor.close()
        return results
    }

    /**
     * Hadiths whose Arabic text (compared without diacritics and markup) or English text
     * (compared ignoring case) contains the keyword. The diacritics are stripped here, so a
     * keyword typed with harakat finds the same hadiths as one without.
     */
    fun getSearchHadith(keyword: String): ArrayList<DbHadithModel> {
        val results = ArrayList<DbHadithModel>()
        val term = Utils.getArabicWithoutDiacritics(keyword).trim()
        if (term.isEmpty()) return results

        val cursor = database!!.rawQuery("SELECT * FROM hadith ORDER BY id_hadith", null)
        while (cursor.moveToNext()) {
            val model = readHadith(cursor)
            val arabic = Utils.getArabicWithoutDiacritics(stripTags(model.hadith_ar ?: ""))
            val english = stripTags(model.hadith_en ?: "")
            if (arabic.contains(term) || english.contains(term, ignoreCase = true)) {
                results.add(model)
            }
        }
        cursor.close()
        return results
    }

    /**
     * The chapter a hadith belongs to, or null when the hadith has none.
     */
    fun getChapter(id_chap: Int, id_book: Int): DbChapterModel? {
        val cursor = database!!.rawQuery(
            "SELECT * FROM chapter WHERE id_chap=? AND id_book=?",
            arrayOf(id_chap.toString(), id_book.toString())
        )
        var model: DbChapterModel? = null
        if (cursor.moveToFirst()) {
            model = DbChapterModel(
                cursor.getInt(cursor.getColumnIndex("id_chap")),
                cursor.getInt(cursor.getColumnIndex("id_book")),
                // Callers read chap_num with !!, so a missing number shows as empty.
                cursor.getString(cursor.getColumnIndex("chap_num")) ?: "",
                cursor.getString(cursor.getColumnIndex("name_ar")),
                cursor.getString(cursor.getColumnIndex("name_en")),
                cursor.getString(cursor.getColumnIndex("details_ar")),
                cursor.getString(cursor.getColumnIndex("details_en"))
            )
        }
        cursor.close()
        return model
    }

    private fun readHadith(cursor: Cursor): DbHadithModel {
        return DbHadithModel(
            cursor.getInt(cursor.getColumnIndex("id_hadith")),
            cursor.getString(cursor.getColumnIndex("id_col")) ?: "",
            cursor.getInt(cursor.getColumnIndex("id_book")),
            cursor.getInt(cursor.getColumnIndex("id_chap")),
            // Both texts go to Html.fromHtml, so NULL is read as empty.
            cursor.getString(cursor.getColumnIndex("hadith_ar")) ?: "",
            cursor.getString(cursor.getColumnIndex("hadith_en")) ?: "",
            cursor.getString(cursor.getColumnIndex("reff"))
        )
    }

    private fun stripTags(html: String): String {
        return html.replace(Regex("<[^>]*>"), " ")
    }
}

/*
 * Opens the bundled hadith index database (see HadithIndexDb) once in init. Tables: collection
 * and book. close should be called when the caller is done.
 */
package com.valnozo.hadith.database

import android.content.Context
import com.valnozo.hadith.model.DbBookModel
import com.valnozo.hadith.model.DbCollectionModel
import com.valnozo.util.Utils
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class HadithIndexDbHelper(context: Context) {
    private val openHelper: HadithIndexDb = HadithIndexDb(context)
    /**
     * Nullable only because it is assigned in init; every query dereferences it with !!, so a null
     * here would throw NullPointerException at the first query rather than at construction.
     */
    private var database: SQLiteDatabase? = null

    init {
        // The handle is obtained once per instance, and every query on this helper shares it until
        // close is called.
        database = openHelper.getDatabase(Utils.clx())
    }

    fun close() {
        // The ?. skips the call when no handle was ever set; the reference is kept after closing,
        // so later queries still reach the closed handle.
        database?.close()
    }

    /**
     * Every collection in display order.
     */
    val collections: ArrayList<DbCollectionModel>
        get() {
            val results = ArrayList<DbCollectionModel>()
            // The getter runs a fresh query on each read, so every access returns a new list;
            // reading it in a loop repeats the query each time.
            val cursor = database!!.rawQuery("SELECT * FROM collection ORDER BY sort ASC", null)
            while (cursor.moveToNext()) {
                results.add(readCollection(cursor))
            }
            cursor.close()
            return results
        }

    fun getCollection(id_col: String): DbCollectionModel? {
        val cursor = database!!.rawQuery("SELECT * FROM collection WHERE id_col=?", arrayOf(id_col))
        // moveToFirst is false when no row matches, which yields null; if several rows share the
        // id, only the first is read.
        val model = if (cursor.moveToFirst()) readCollection(cursor) else null
        cursor.close()
        return model
    }

    /**
     * The books of one collection in book order.
     */
    fun getCollectionBooks(id_col: String): ArrayList<DbBookModel> {
        val results = ArrayList<DbBookModel>()
        // An unknown id_col gives an empty list, not null.
        val cursor = database!!.rawQuery("SELECT * FROM book WHERE id_col=? ORDER BY id_book", arrayOf(id_col))
        while (cursor.moveToNext()) {
            results.add(readBook(cursor))
        }
        cursor.close()
        return results
    }

    fun getBook(id_col: String, id_book: Int): DbBookModel? {
        // Bind arguments are strings, so id_book is converted first, for example 7 becomes "7".
        val cursor = database!!.rawQuery(
            "SELECT * FROM book WHERE id_col=? AND id_book=?",
            arrayOf(id_col, id_book.toString())
        )
        val model = if (cursor.moveToFirst()) readBook(cursor) else null
        cursor.close()
        return model
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * onto a row. Columns are found by name, so their order in the table does not matter. A NULL
     * id_col becomes "", while the names and about texts are passed through as read.
     */
    private fun readCollection(cursor: Cursor): DbCollectionModel {
        return DbCollectionModel(
            cursor.getString(cursor.getColumnIndex("id_col")) ?: "",
            cursor.getString(cursor.getColumnIndex("name_ar")),
            cursor.getString(cursor.getColumnIndex("name_en")),
            cursor.getInt(cursor.getColumnIndex("sort")),
            cursor.getInt(cursor.getColumnIndex("dob_ad")),
            cursor.getInt(cursor.getColumnIndex("dob_ah")),
            cursor.getInt(cursor.getColumnIndex("dod_ad")),
            cursor.getInt(cursor.getColumnIndex("dod_ah")),
            cursor.getInt(cursor.getColumnIndex("age")),
            cursor.getInt(cursor.getColumnIndex("hadith_count")),
            cursor.getInt(cursor.getColumnIndex("book_count")),
            cursor.getInt(cursor.getColumnIndex("chapter_count")),
            cursor.getString(cursor.getColumnIndex("about_ar")),
            cursor.getString(cursor.getColumnIndex("about_en"))
        )
    }

    /**
     * Uses the same lookup by name. id_col, book_num, hadith_from and hadith_to fall back to "" on
     * NULL, while both names are passed through unchanged.
     */
    private fun readBook(cursor: Cursor): DbBookModel {
        return DbBookModel(
            cursor.getInt(cursor.getColumnIndex("id_book")),
            cursor.getString(cursor.getColumnIndex("id_col")) ?: "",
            cursor.getString(cursor.getColumnIndex("book_num")) ?: "",
            cursor.getString(cursor.getColumnIndex("name_ar")),
            cursor.getString(cursor.getColumnIndex("name_en")),
            cursor.getString(cursor.getColumnIndex("hadith_from")) ?: "",
            cursor.getString(cursor.getColumnIndex("hadith_to")) ?: ""
        )
    }
}

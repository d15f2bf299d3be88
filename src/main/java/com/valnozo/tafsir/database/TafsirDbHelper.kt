/*
 * Opens a tafsir database as soon as the helper is built and reads the commentary for one ayah in
 * two steps. tafsir_index maps tafsir, surah and ayah to a page number, and tafsir_page holds that
 * page's text. close should be called when the caller is done.
 */
package com.valnozo.tafsir.database

import android.content.Context
import com.valnozo.tafsir.model.TafsirPageModel
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class TafsirDbHelper(context: Context, dbName: String) {
    private val openHelper: TafsirDb
    private var database: SQLiteDatabase? = null

    init {
        openHelper = TafsirDb()
        open(context, dbName)
    }

    private fun open(context: Context, dbName: String) {
        database = openHelper.getDatabase(context, Utils.clx(), dbName)
    }

    fun close() {
        if (database != null) {
            database!!.close()
        }
    }

    fun getTafsir(tafsirId: Int, surahNo: Int, ayahNo: Int): ArrayList<TafsirPageModel> {
        val results = ArrayList<TafsirPageModel>()

        //tafsir index
        var cursor: Cursor = database!!.rawQuery("SELECT * FROM tafsir_index WHERE tafsir = '" + tafsirId + "' AND surah = '" + surahNo + "' AND ayah = '" + ayahNo + "'", null)
        cursor.moveToFirst()

        if (!cursor.isAfterLast) {

            val page = cursor.getInt(3)
            LogUtil.loge("page: $page")

            //tafsir page
            var pageCursor: Cursor = database!!.rawQuery("SELECT * FROM tafsir_page WHERE page = '" + page + "'", null)
            pageCursor.moveToFirst()

            // If there is no index row or no page row, the result stays empty.
            if (!pageCursor.isAfterLast) {
                val content = pageCursor.getString(1)
                LogUtil.loge("content: $content")

                //split into list items
                val arr = content.split("<br><br>").toTypedArray()

                //add to results
                for (s in arr) {
                    val model = TafsirPageModel(page, surahNo.toString(), ayahNo.toString(), s)
                    results.add(model)
                }
            }

            pageCursor.close()
        }

        cursor.close()

        LogUtil.loge("tafsir pages: " + results.size)

        return results
    }
}

/*
 * Reads surah names and ayah texts from the Quran database. The constructor opens the database at
 * once through QuranDb.getDatabase, passing the result of Utils.clx() as the key. All queries
 * share that handle until close is called. Surah queries pick the language through getLanguage and
 * fall back to Constants.en, while ayah queries filter by the lower-cased reading name.
 * getSurahAyahs hands its list to a DiacriticsResult callback, either directly or after the
 * RemoveDiacritics AsyncTask strips diacritics. Single-ayah and bismillah lookups strip diacritics
 * in place instead.
 */
package com.valnozo.Quran.database

import android.content.Context
import android.os.AsyncTask
import com.valnozo.Quran.model.AyahModel
import com.valnozo.Quran.model.SurahModel
import com.valnozo.constants.Constants
import com.valnozo.interface_.DiacriticsResult
import com.valnozo.settings.SettingsStore
import com.valnozo.util.LogUtil
import com.valnozo.util.Utils
import net.sqlcipher.database.SQLiteDatabase

class QuranDbHelper(private var context: Context) {
    private var database: SQLiteDatabase? = null
    private val openHelper: QuranDb = QuranDb(context)

    init {
        // Because the open happens in init, the constructor may do a full asset copy on the
        // calling thread when the local file is missing or out of date.
        open()
    }

    private fun open() {
        database = openHelper.getDatabase(Utils.clx())
    }

    fun close(){database?.close()}

    fun getLanguage(lang: String): String {
        // For example, a lang not listed in Constants.quranDbLocales yields Constants.en, so surah
        // titles are always queried with a listed locale or the fallback.
        return if (Constants.quranDbLocales.contains(lang)) //if database locale includes in the array
            lang
        else
            Constants.en
    }

    fun getSurahNames(context: Context, lang: String): ArrayList<SurahModel> {
        val models = ArrayList<SurahModel>()
        val usableLang = getLanguage(lang)

        val cursor = database!!.rawQuery("SELECT * FROM surah WHERE lang = '$usableLang'", null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // Column 0 holds the surah number and, as a string, is also the favourite key. Column
            // 2 holds the title.
            val surahNo = cursor.getInt(0)
            val title = cursor.getString(2)
            val isFav = SettingsStore.isFavorite(context, cursor.getInt(0).toString())
            models.add(SurahModel(surahNo, title, isFav))
            cursor.moveToNext()
        }
        cursor.close()

        return models
    }

    fun getSurahName(lang: String, surahNo: Int): SurahModel? {
        var model: SurahModel? = null
        val usableLang = getLanguage(lang)

        val cursor = database!!.rawQuery("SELECT * FROM surah WHERE lang = '$usableLang'", null)
        // Rows are counted rather than matched on a column. With surahNo 3, the title comes from
        // the third row of a query that has no ORDER BY. A surahNo of 0, a negative number or one
        // beyond the row count returns null.
        var i = 1
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            if (i == surahNo) {
                val title = cursor.getString(2)
                model = SurahModel(surahNo, title)
                break
            }
            cursor.moveToNext()
            i++
        }
        cursor.close()

        return model
    }

    fun getSurahAyahs(reading: String, diacritics: Boolean, surahNo: Int, checkDiacritics: DiacriticsResult) {
        LogUtil.loge("reading: $reading")
        LogUtil.loge("diacritics: $diacritics")
        val models = ArrayList<AyahModel>()
        val name = reading.toLowerCase()
        val cursor = database!!
                .rawQuery("SELECT * FROM quran WHERE surah = '$surahNo' AND name=? ORDER BY ayah ASC", arrayOf(name))
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val rowSurahNo = cursor.getInt(2)
            val ayahNo = cursor.getInt(3)
            val quran = cursor.getString(4)
            models.add(AyahModel(rowSurahNo, ayahNo, quran))
            cursor.moveToNext()
        }
        cursor.close()

        // When diacritics are kept, the callback runs synchronously before this method returns.
        // Otherwise it runs later, after the background stripping finishes.
        if (diacritics) {
            checkDiacritics.diacriticsResult(models)
        } else {
            RemoveDiacritics(models, checkDiacritics).execute()
        }
    }

    fun getSurahAyah(reading: String, diacritics: Boolean, surahNo: Int, ayahNo: Int): AyahModel? {
        var model: AyahModel? = null
        val name = reading.toLowerCase()
        val cursor = database!!.rawQuery("SELECT * FROM quran WHERE surah = '$surahNo' AND ayah='$ayahNo' AND name=? ORDER BY ayah ASC", arrayOf(name))
        // The loop body breaks after the first row, so at most one ayah is returned, and null
        // means no row matched.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val quran: String
            quran = if (diacritics) {
                cursor.getString(4)
            } else {
                Utils.getArabicWithoutDiacritics(cursor.getString(4))
            }

            val rowSurahNo = cursor.getInt(2)
            val rowAyahNo = cursor.getInt(3)
            model = AyahModel(rowSurahNo, rowAyahNo, quran)
            break
        }
        cursor.close()
        return model
    }

    fun getBismillah(reading: String, diacritics: Boolean): String {
        val name = reading.toLowerCase()
        // Surah 1, ayah 1 of the chosen reading is used as the bismillah text.
        val cursor = database!!.rawQuery("SELECT * FROM quran WHERE surah = '1' AND ayah='1' AND name=?", arrayOf(name))
        cursor.moveToFirst()
        var quran: String = cursor.getString(4)

        cursor.close()

        if (!diacritics) {
            quran = Utils.getArabicWithoutDiacritics(quran)
        }

        return quran
    }

    /**
     * Being an inner class, each task keeps a reference to its QuranDbHelper until it finishes.
     */
    internal inner class RemoveDiacritics(internal var models: ArrayList<AyahModel>, internal var checkDiacritics: DiacriticsResult) : AsyncTask<String, ArrayList<AyahModel>, ArrayList<AyahModel>>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg strings: String): ArrayList<AyahModel> {
            LogUtil.loge("RemoveDiacritics")
            val strippedModels = ArrayList<AyahModel>()

            for (m in models) {
                // New AyahModel objects are built, so the list passed to the task is left
                // unchanged.
                strippedModels.add(AyahModel(m.surahNo, m.ayahNo, Utils.getArabicWithoutDiacritics(m.quran)))
            }
            return strippedModels
        }

        override fun onPostExecute(models: ArrayList<AyahModel>) {
            super.onPostExecute(models)
            // AsyncTask runs onPostExecute on the main thread, so the callback receives the
            // stripped list there.
            checkDiacritics.diacriticsResult(models)
        }
    }
}

/*
 * Reads azkar categories, the entries in a category and each entry's text from an encrypted
 * SQLCipher database, turning each cursor row into a model object. The constructor opens the
 * database through AzkarDb with the key from Utils.clx(), and every query uses that shared handle.
 * Once close() runs, open() must be called again before any further query. Each query steps its
 * cursor from the first row until it is past the last, reads columns by position and closes the
 * cursor before returning.
 */
package com.valnozo.Azkar.database

import android.content.Context

import com.valnozo.model.AzkarCatModel
import com.valnozo.model.AzkarDataModel
import com.valnozo.model.AzkarModel
import com.valnozo.settings.SettingsStore
import com.valnozo.util.Utils

import java.util.ArrayList

import net.sqlcipher.database.SQLiteDatabase

class AzkarDbHelper(private var context: Context) {
    /**
     * Assigned by open() during construction; every query dereferences it with !!.
     */
    private var database: SQLiteDatabase? = null
    private val openHelper: AzkarDb = AzkarDb(this.context)

    init {
        open()
    }

    fun open() {
        database = openHelper.getDatabase(Utils.clx())
    }

    fun close() {
        database?.close()
    }

    val categoryNamesMain: ArrayList<AzkarCatModel>
        get() {
            val categories = ArrayList<AzkarCatModel>()
            // LIMIT 6 keeps only the first six categories by sort order. Column 4 is skipped, and
            // columns 5 and 6 are read as strings.
            val cursor = database!!.rawQuery("SELECT * FROM azkar_cat ORDER BY sort ASC LIMIT 6", null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                categories.add(
                    AzkarCatModel(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getString(5),
                        cursor.getString(6)
                    )
                )
                cursor.moveToNext()
            }
            cursor.close()
            return categories
        }

    /**
     * Maps rows the same way as categoryNamesMain but without the limit. It adds a favorite flag
     * from SettingsStore, keyed by the first column as text, so id 3 becomes the key "3".
     */
    fun getCategoryNamesAll(context: Context): ArrayList<AzkarCatModel> {
        val categories = ArrayList<AzkarCatModel>()
        val cursor = database!!.rawQuery("SELECT * FROM azkar_cat ORDER BY sort ASC", null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            categories.add(
                AzkarCatModel(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getString(5),
                    cursor.getString(6),
                    SettingsStore.isFavoriteZekr(context, cursor.getInt(0).toString())
                )
            )
            cursor.moveToNext()
        }
        cursor.close()
        return categories
    }

    fun getCategoryName(catId: Int): String {
        val cursor = database!!.rawQuery("SELECT * FROM azkar_cat WHERE cat = '$catId'", null)
        cursor.moveToFirst()
        // Expects a matching row; with none, the cursor has no current row and getString throws
        // instead of returning a name.
        val catName = cursor.getString(cursor.getColumnIndex("name"))
        cursor.close()
        return catName
    }

    fun getCategoryAzkars(catId: Int): ArrayList<AzkarModel> {
        val azkars = ArrayList<AzkarModel>()
        val cursor = database!!.rawQuery(
            "SELECT * FROM azkar WHERE cat = '$catId' ORDER BY sort ASC",
            null
        )
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // Reads only the first four columns, and the fifth argument is always 0 here.
            azkars.add(
                AzkarModel(
                    cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
                    0
                )
            )
            cursor.moveToNext()
        }
        cursor.close()
        return azkars
    }

    fun getZekrData(id: Int): AzkarDataModel {
        // Fallback returned when no row matches the id
        var result = AzkarDataModel(0,"blessing", "help", "zekr")
        val cursor = database!!.rawQuery("SELECT * FROM azkar_data WHERE id = '$id'", null)
        cursor.moveToFirst()
        // Only the first matching row is used, and column 1 is skipped.
        if (!cursor.isAfterLast) {
            result = AzkarDataModel(
                cursor.getInt(0),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4)
            )
        }
        cursor.close()
        return result
    }
}

package com.valnozo.hadith

import android.database.sqlite.SQLiteDatabase
import com.valnozo.AppTestRunner
import com.valnozo.hadith.database.HadithDbHelper
import com.valnozo.hadith.database.HadithIndexDbHelper
import com.valnozo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The hadith database helpers on a small collection database and on the bundled index. */
@RunWith(AppTestRunner::class)
class HadithDbHelpersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun smallCollection(name: String) {
        val file = ctx.getDatabasePath(name).also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE hadith (id_hadith INTEGER PRIMARY KEY, id_col TEXT, id_book INTEGER, id_chap INTEGER, hadith_ar TEXT, hadith_en TEXT, reff TEXT)")
            db.execSQL("CREATE TABLE chapter (id_chap INTEGER, id_book INTEGER, chap_num TEXT, name_ar TEXT, name_en TEXT, details_ar TEXT, details_en TEXT)")
            db.execSQL("INSERT INTO hadith VALUES (3, 'tst', 2, 1, 'قَالَ <b>الصَّلَاةُ</b> نُورٌ', 'Prayer is light', 'T 3')")
            db.execSQL("INSERT INTO hadith VALUES (1, 'tst', 1, 1, 'إنما الأعمال بالنيات', '<span class=\"prayer\">Deeds</span> are by intentions', 'T 1')")
            db.execSQL("INSERT INTO hadith VALUES (2, 'tst', 2, 0, 'الصلاة عماد الدين', 'The PRAYER is the pillar', 'T 2')")
            db.execSQL("INSERT INTO chapter VALUES (1, 1, '1', 'باب النية', 'Intention', NULL, NULL)")
        }
    }

    @Test
    fun collectionHelperReadsBooksSearchesAndChapters() {
        smallCollection("sunnah.tst.db")
        val helper = HadithDbHelper(ctx, "sunnah.tst.db")
        // Book 0 is the whole collection, in reading order; another book only its own hadiths.
        assertEquals(listOf(1, 2, 3), helper.getAllHadith("tst", 0).map { it.id_hadith })
        assertEquals(listOf(2, 3), helper.getAllHadith("tst", 2).map { it.id_hadith })
        assertEquals(0, helper.getAllHadith("other", 0).size)
        // Arabic compared without diacritics and tags, on both sides; English ignoring case, not inside tags.
        assertEquals(listOf(2, 3), helper.getSearchHadith("الصَّلاة").map { it.id_hadith })
        assertEquals(listOf(2, 3), helper.getSearchHadith("prayer").map { it.id_hadith })
        assertEquals(0, helper.getSearchHadith("  ").size)
        // A chapter is found only under its own book.
        assertEquals("Intention", helper.getChapter(1, 1)!!.name_en)
        assertNull(helper.getChapter(1, 2))
        assertNull(helper.getChapter(0, 2))
        helper.close()
    }

    @Test
    fun indexHelperCopiesTheAssetAndListsInOrder() {
        val index = HadithIndexDbHelper(ctx)
        val cols = index.collections
        assertEquals(13, cols.size)
        assertEquals("bukhari", cols[0].id_col)
        // The two collections HadithHome opens directly sit at positions 11 and 12 and have no books.
        assertEquals(listOf("nawawi40", "qudsi40"), listOf(cols[11].id_col, cols[12].id_col))
        assertTrue(index.getCollectionBooks("nawawi40").isEmpty())
        assertEquals(listOf(1, 2), index.getCollectionBooks("bukhari").map { it.id_book })
        assertEquals("Sahih Muslim", index.getCollection("muslim")!!.name_en)
        assertNull(index.getCollection("none"))
        assertNull(index.getBook("bukhari", 9))
        index.close()

        // A stored copy of the current version is kept as it is ...
        val file = ctx.getDatabasePath("sunnah.index.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db -> db.execSQL("DELETE FROM collection WHERE sort > 1") }
        HadithIndexDbHelper(ctx).run { assertEquals(1, collections.size); close() }
        // ... and one of another version is replaced by the bundled one.
        SettingsStore.setSunnahIndexDbVersion(ctx, 0)
        HadithIndexDbHelper(ctx).run { assertEquals(13, collections.size); close() }
        assertEquals(1, SettingsStore.getSunnahIndexDbVersion(ctx))
    }
}

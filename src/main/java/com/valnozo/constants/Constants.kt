/*
 * Holds the fixed values the rest of the app reads by name: server addresses built from one system
 * property, database version numbers and locales, resource-id tables that pair by index with
 * string arrays, prayer-calculation keys, request codes, and preference and extra keys. The object
 * is initialized on first access, so server and every address derived from it are read from the
 * system property once and then stay fixed for the life of the process. The val arrays fix only
 * their references, not their elements, so code that writes into one changes it for every reader.
 */
package com.valnozo.constants

import com.valnozo.R

/**
 * App-wide constants: server addresses, database versions, request codes, lookup tables and the
 * SharedPreferences keys. Arrays here pair by index with the string arrays in res/values/arrays.xml.
 */
object Constants {

    // ---- Server -------------------------------------------------------------------------------

    /** The one setting every server address comes from; ends with '/'. */
    val server: String = System.getProperty("valnozo.server") ?: "http://127.0.0.1:8765/"

    /** Recitations: audioBase + "<reciter folder>/NNN.mp3". */
    val audioBase: String = server + "audio/"

    /** Azan catalogue (azan.en.json, azan.ar.json) and its mp3 files. */
    val azanAudioUrl: String = server + "azan/"

    /** Downloadable hadith collections, named by HadithDb.getDbName. */
    val sunnahDbUrl: String = server + "sunnah/"

    /** Downloadable tafsir databases, named by TafsirDb.getDbName. */
    val tafsirDbUrl: String = server + "tafsir/"

    /**
     * Time-zone lookup. The caller appends "lat=..&lng=..&username=.."; the JSON answer carries
     * "timezoneId" and "countryCode".
     */
    val timeZone: String = server + "timezone?"

    /**
     * These three are complete addresses of their own and do not start from server, so setting the
     * valnozo.server system property leaves them unchanged.
     */
    const val website = "https://www.example.com/"
    const val contactUs = "https://www.example.com/contact"
    const val storeLink = "https://www.example.com/app"

    // ---- Keys and ids for outside services (placeholders; ads are off) ---------------------------

    const val enableAds = false
    /**
     * Being const, these strings and the enableAds flag above are copied into each place that
     * reads them when that code is compiled; a change here takes effect only in code compiled
     * against the new value.
     */
    const val apiKey = "places-api-key-placeholder"
    const val admobAppId = "ca-app-pub-0000000000000000~0000000000"
    const val admobAdUnitId = "ca-app-pub-0000000000000000/0000000000"

    /**
     * Also const, so any check on it is fixed when the calling code is compiled rather than read
     * from settings at run time.
     */
    const val showReleaseNotes = true

    // ---- Storage and databases ------------------------------------------------------------------

    /** Folder under external storage for downloaded recitations. */
    const val filesDirName = "Valnozo"

    /** Assets sub-folder holding the bundled .db files. */
    const val DATABASES = "databases"

    const val cipherCompatibility = 3

    /**
     * One version number per bundled database. The prefs_*_db_version keys further down use the
     * same stems (azkar, quran, reciters, dreams, sunnah, tafsir), plus separate tafsirindex and
     * sunnahindex keys.
     */
    const val azkar_db_version = 1
    const val quran_db_version = 1
    const val reciters_db_version = 1
    const val tafsir_index_db_version = 1
    const val tafsir_db_version = 1
    const val sunnah_db_version = 1
    const val dreams_db_version = 1

    /**
     * With these values dreams_query_limit spans exactly 1000 / 20 = 50 pages of dreams_page_limit
     * rows each.
     */
    const val dreams_page_limit = 20
    const val dreams_query_limit = 1000

    /**
     * These arrays list ar before en, the reverse of locales, so a position in locales does not
     * carry over: en is index 0 in locales but index 1 here. A language is found in them by value.
     */
    val quranDbLocales = arrayOf("ar", "en")
    val recitersDbLocales = arrayOf("ar", "en")
    val tafsirDbLocales = arrayOf("ar", "en")
    val dreamsDbLocales = arrayOf("ar", "en")

    // ---- Languages ------------------------------------------------------------------------------

    const val en = "en"
    const val ar = "ar"

    /** Same order as R.array.languages. */
    val locales = arrayOf(en, ar)
    /**
     * Holds ar only; a right-to-left language added to locales is treated as left-to-right by any
     * check against this array until it is listed here too.
     */
    val rtlLocales = arrayOf(ar)

    // ---- Themes, fonts, sounds --------------------------------------------------------------------

    /** Theme colours; the last one is the dark theme. */
    val themes: Array<Int> = arrayOf(
        R.color.theme_0, R.color.theme_1, R.color.theme_2, R.color.theme_3, R.color.theme_4,
        R.color.theme_5, R.color.theme_6, R.color.theme_7, R.color.theme_8, R.color.theme_9
    )

    /** One style per entry of [themes]. */
    val themeStyles: Array<Int> = arrayOf(
        R.style.Theme_0, R.style.Theme_1, R.style.Theme_2, R.style.Theme_3, R.style.Theme_4,
        R.style.Theme_5, R.style.Theme_6, R.style.Theme_7, R.style.Theme_8, R.style.Theme_dark
    )

    /** Quran fonts by stored font number (R.array.fontNames); 0 is the system default. */
    val fonts = arrayOf(
        "",
        "fonts/bazzi.otf",
        "fonts/doori.otf",
        "fonts/Hafs.ttf",
        "fonts/Nastaleeq.ttf",
        "fonts/qaloon.otf",
        "fonts/qumbul.otf",
        "fonts/Shouba.ttf",
        "fonts/soosi.otf",
        "fonts/warsh.otf",
        "fonts/Naskh.ttf",
        "fonts/Tajweed.ttf"
    )

    /** Text fonts for azkar, hadith, tafsir and dreams (R.array.fontNamesTafsir); 0 is the default. */
    val fontsTafsir = arrayOf(
        "",
        "fonts/Naskh.ttf",
        "fonts/Hafs.ttf",
        "fonts/Nastaleeq.ttf",
        "fonts/Kufi.ttf"
    )

    /** Same order as R.array.azan_sounds. */
    val azanSounds: Array<Int> = arrayOf(R.raw.azan_fajr, R.raw.makkah_3, R.raw.azan_madinah)

    /** Same order as R.array.alert_sounds. */
    val alertSounds: Array<Int> = arrayOf(R.raw.alert_beep, R.raw.alert_chime)

    // ---- Quran ----------------------------------------------------------------------------------

    /** Readings by stored Quran version (R.array.quranTypes); lower-cased they are quran.name. */
    val quranTypes = arrayOf(
        "Bazzi", "Doori", "Qaloon", "Qumbul", "Hafs", "Nastaleeq", "Shouba", "Soosi", "Warsh", "Tajweed"
    )

    /** Readings offered in the tafsir screen (R.array.quranTypesTafsir). */
    val quranTypesTafsir = arrayOf("Tajweed", "Warsh", "Hafs", "Nastaleeq", "Shouba")

    /** Ayahs per surah, indexed by surah number (slot 0 unused); the Kufan count, 6236 in all. */
    val ayahCounts = intArrayOf(
        0,
        7, 286, 200, 176, 120, 165, 206, 75, 129, 109,
        123, 111, 43, 52, 99, 128, 111, 110, 98, 135,
        112, 78, 118, 64, 77, 227, 93, 88, 69, 60,
        34, 30, 73, 54, 45, 83, 182, 88, 75, 85,
        54, 53, 89, 59, 37, 35, 38, 29, 18, 45,
        60, 49, 62, 55, 78, 96, 29, 22, 24, 13,
        14, 11, 11, 18, 12, 12, 30, 52, 52, 44,
        28, 28, 20, 56, 40, 31, 50, 40, 46, 42,
        29, 19, 36, 25, 22, 17, 19, 26, 30, 20,
        15, 21, 11, 8, 8, 19, 5, 8, 8, 11,
        11, 8, 3, 9, 5, 4, 7, 3, 6, 3,
        5, 4, 5, 6
    )

    /**
     * Ayah counts per surah for a reading name from [quranTypes] or [quranTypesTafsir]. The bundled
     * text numbers every reading by the Kufan count, so all readings share [ayahCounts].
     */
    fun getAyahs(type: String): IntArray {
        // The type parameter is not read, so every name, even one found in neither reading list,
        // gets the Kufan counts; for example getAyahs("Warsh")[2] and getAyahs("Hafs")[2] are both
        // 286. The array returned is ayahCounts itself, not a copy, so writing into it changes the
        // counts for every caller.
        return ayahCounts
    }

    // ---- Prayer-time calculation (keys understood by TimePrayer) -------------------------------

    const val MWL = "MWL"

    /** Method keys in the order of R.array.calc_methods. */
    val calcMethods = arrayOf(
        MWL, "ISNA", "Egypt", "Makkah", "Karachi", "Tehran", "Jafari",
        "Gulf", "Kuwait", "Qatar", "Singapore", "France", "Turkey", "Russia"
    )

    /** Country code (ISO 3166, upper case) to the method usual there; others fall back to MWL. */
    val calcMap: Map<String, String> = mapOf(
        "SA" to "Makkah", "YE" to "Makkah",
        "AE" to "Gulf", "OM" to "Gulf", "BH" to "Gulf",
        "KW" to "Kuwait", "QA" to "Qatar",
        "EG" to "Egypt", "SD" to "Egypt", "LY" to "Egypt", "SY" to "Egypt", "LB" to "Egypt",
        "JO" to "Egypt", "PS" to "Egypt", "IQ" to "Egypt",
        "US" to "ISNA", "CA" to "ISNA",
        "PK" to "Karachi", "IN" to "Karachi", "BD" to "Karachi", "AF" to "Karachi",
        "IR" to "Tehran",
        "MY" to "Singapore", "SG" to "Singapore", "ID" to "Singapore", "BN" to "Singapore",
        "FR" to "France", "TR" to "Turkey", "RU" to "Russia"
    )

    /** Countries where the Hanafi Asr is usual. */
    val hanafiCountries = arrayOf(
        "AF", "BD", "IN", "PK", "TR", "UZ", "TJ", "KZ", "KG", "TM", "BA", "AL", "XK", "MK"
    )

    /**
     * Asr juristic keys. A country code found in hanafiCountries, such as "PK", goes with hanafi;
     * one not in that list, such as "SA", goes with standard.
     */
    const val standard = "Standard"
    const val hanafi = "Hanafi"

    /** High-latitude rules, in the order of R.array.highlats. */
    const val none = "None"
    /**
     * With none as entry 0, the order of R.array.highlats gives nightMiddle 1, oneSeventh 2 and
     * angleBased 3, so a list position maps to these keys by that index.
     */
    const val nightMiddle = "NightMiddle"
    const val oneSeventh = "OneSeventh"
    const val angleBased = "AngleBased"

    /** Date pattern; [time_format] is this, a space and the "h:mm am" time TimePrayer returns. */
    const val date_format = "dd-MM-yyyy"
    /**
     * Written as a separate literal, so a change to date_format needs the same change here. hh is
     * the 12-hour field and a the AM/PM marker, so a time string is read back correctly only when
     * it has both.
     */
    const val time_format = "dd-MM-yyyy hh:mm a"

    /**
     * Islamic events as "month,day" or "month,start-end" with a 0-based Hijri month, paired by
     * index with R.array.islamicEvents and R.array.islamicEventsDates.
     */
    val islamicEventsArray = arrayOf(
        "0,1",      // Islamic New Year
        "0,10",     // Ashura
        "2,12",     // Mawlid
        "6,27",     // Isra and Mi'raj
        "7,15",     // Mid-Sha'ban
        "8,1",      // First day of Ramadan
        "8,27",     // Laylat al-Qadr
        "9,1-3",    // Eid al-Fitr
        "11,9",     // Day of Arafah
        "11,10-13"  // Eid al-Adha
    )

    // ---- Request codes and notification ids (all distinct, non-zero) ----------------------------

    const val REQ_FAJR = 101
    /**
     * The hundreds digit gives the kind of alarm (1 at the prayer, 2 before it, 3 after it) and
     * the units digit gives the prayer, from Fajr 1 through Isha 6; for example, the alarm before
     * Asr is 200 + 4 = 204.
     */
    const val REQ_SUNRISE = 102
    const val REQ_DHUR = 103
    const val REQ_ASR = 104
    const val REQ_MAGRIB = 105
    const val REQ_ISHA = 106

    /**
     * Before-prayer codes: 200 plus the same units digit as the matching code above, so
     * REQ_BEFORE_DHUR minus REQ_DHUR is 203 - 103 = 100.
     */
    const val REQ_BEFORE_FAJR = 201
    const val REQ_BEFORE_SUNRISE = 202
    const val REQ_BEFORE_DHUR = 203
    const val REQ_BEFORE_ASR = 204
    const val REQ_BEFORE_MAGRIB = 205
    const val REQ_BEFORE_ISHA = 206

    /**
     * After-prayer codes: 300 plus the prayer digit, for example REQ_AFTER_MAGRIB = 300 + 5 = 305.
     */
    const val REQ_AFTER_FAJR = 301
    const val REQ_AFTER_SUNRISE = 302
    const val REQ_AFTER_DHUR = 303
    const val REQ_AFTER_ASR = 304
    const val REQ_AFTER_MAGRIB = 305
    const val REQ_AFTER_ISHA = 306

    /**
     * The 400s hold notification and service ids and 501 the widget; none of them falls inside
     * 101–106, 201–206 or 301–306.
     */
    const val REQ_NOTIFICATION = 401
    const val REQ_NOTIFICATION_ALERT = 402
    const val audioService = 403
    const val downloadService = 404
    const val widgetCode = 501

    // ---- Intent extras and saved-state keys -----------------------------------------------------

    const val key_azan_alarm_code = "key_azan_alarm_code"
    /**
     * Each extra key equals its constant name. The azan alarm and the alert alarm use separate
     * code and time keys, so their values never overwrite each other when both sit in one Bundle.
     */
    const val key_azan_alarm_time = "key_azan_alarm_time"
    const val key_alert_alarm_code = "key_alert_alarm_code"
    const val key_alert_type = "key_alert_type"
    const val key_alert_min = "key_alert_min"
    const val key_alert_time = "key_alert_time"
    const val catIndex = "catIndex"
    const val catId = "catId"
    const val catName = "catName"
    const val index = "index"
    const val top = "top"

    // ---- SharedPreferences keys -----------------------------------------------------------------

    const val prefs_alert_audio = "prefs_alert_audio"
    /**
     * Every value equals its constant name, and the list is in alphabetical order.
     * SharedPreferences finds a value by this exact string, so changing a value leaves whatever
     * was already saved under the old string unread.
     */
    const val prefs_alert_audio2 = "prefs_alert_audio2"
    /**
     * Each of fajr, dhur, asr, magrib and isha has the same set of keys: allow flags for azan,
     * alert and alert2; offset, alert_offset and alert_offset2; volumes for azan, alert and
     * alert2; and audio_cat and audio_path.
     */
    const val prefs_allow_asr_alert = "prefs_allow_asr_alert"
    const val prefs_allow_asr_alert2 = "prefs_allow_asr_alert2"
    const val prefs_allow_asr_azan = "prefs_allow_asr_azan"
    const val prefs_allow_dhur_alert = "prefs_allow_dhur_alert"
    const val prefs_allow_dhur_alert2 = "prefs_allow_dhur_alert2"
    const val prefs_allow_dhur_azan = "prefs_allow_dhur_azan"
    const val prefs_allow_fajr_alert = "prefs_allow_fajr_alert"
    const val prefs_allow_fajr_alert2 = "prefs_allow_fajr_alert2"
    const val prefs_allow_fajr_azan = "prefs_allow_fajr_azan"
    const val prefs_allow_isha_alert = "prefs_allow_isha_alert"
    const val prefs_allow_isha_alert2 = "prefs_allow_isha_alert2"
    const val prefs_allow_isha_azan = "prefs_allow_isha_azan"
    const val prefs_allow_magrib_alert = "prefs_allow_magrib_alert"
    const val prefs_allow_magrib_alert2 = "prefs_allow_magrib_alert2"
    const val prefs_allow_magrib_azan = "prefs_allow_magrib_azan"
    const val prefs_allow_notifications = "prefs_allow_notifications"
    /**
     * Sunrise has allow, alert and alert2 flags but no azan flag, offset or audio keys, and its
     * volume keys below use the stem shrouq instead of sunrise. Code that builds a key from a
     * prayer name therefore needs both stems for sunrise.
     */
    const val prefs_allow_sunrise = "prefs_allow_sunrise"
    const val prefs_allow_sunrise_alert = "prefs_allow_sunrise_alert"
    const val prefs_allow_sunrise_alert2 = "prefs_allow_sunrise_alert2"
    const val prefs_allow_vibrate = "prefs_allow_vibrate"
    const val prefs_allow_widget = "prefs_allow_widget"
    const val prefs_asr_alert2_vol = "prefs_asr_alert2_vol"
    const val prefs_asr_alert_offset = "prefs_asr_alert_offset"
    const val prefs_asr_alert_offset2 = "prefs_asr_alert_offset2"
    const val prefs_asr_alert_vol = "prefs_asr_alert_vol"
    const val prefs_asr_audio_cat = "prefs_asr_audio_cat"
    const val prefs_asr_audio_path = "prefs_asr_audio_path"
    const val prefs_asr_azan_vol = "prefs_asr_azan_vol"
    const val prefs_asr_offset = "prefs_asr_offset"
    const val prefs_audio_favorite_reciter = "prefs_audio_favorite_reciter"
    const val prefs_audio_favorite_surah = "prefs_audio_favorite_surah"
    const val prefs_auto_night_mode = "prefs_auto_night_mode"
    const val prefs_azan_audio = "prefs_azan_audio"
    /**
     * Each recorded database version has its own key, one per stem of the *_db_version constants
     * above, so storing one database's version never overwrites another's.
     */
    const val prefs_azkar_db_version = "prefs_azkar_db_version"
    const val prefs_azkar_home_font_size = "prefs_azkar_home_font_size"
    const val prefs_bookmark_surah_no = "prefs_bookmark_surah_no"
    const val prefs_bookmark_surah_scrolly = "prefs_bookmark_surah_scrolly"
    const val prefs_calculation_method = "prefs_calculation_method"
    const val prefs_current_location = "prefs_current_location"
    const val prefs_current_location_coordinates = "prefs_current_location_coordinates"
    const val prefs_daylight_saving_time = "prefs_daylight_saving_time"
    const val prefs_default_vol = "prefs_default_vol"
    const val prefs_dhur_alert2_vol = "prefs_dhur_alert2_vol"
    const val prefs_dhur_alert_offset = "prefs_dhur_alert_offset"
    const val prefs_dhur_alert_offset2 = "prefs_dhur_alert_offset2"
    const val prefs_dhur_alert_vol = "prefs_dhur_alert_vol"
    const val prefs_dhur_audio_cat = "prefs_dhur_audio_cat"
    const val prefs_dhur_audio_path = "prefs_dhur_audio_path"
    const val prefs_dhur_azan_vol = "prefs_dhur_azan_vol"
    const val prefs_dhur_offset = "prefs_dhur_offset"
    const val prefs_dreams_db_version = "prefs_dreams_db_version"
    /**
     * Dreams keys come in pairs, with and without a trailing 1 (english_numbers, font_bold,
     * font_name, font_size), and each key of a pair is a different stored value. Line spacing
     * exists only in the form with 1.
     */
    const val prefs_dreams_english_numbers = "prefs_dreams_english_numbers"
    const val prefs_dreams_english_numbers1 = "prefs_dreams_english_numbers1"
    const val prefs_dreams_font_bold = "prefs_dreams_font_bold"
    const val prefs_dreams_font_bold1 = "prefs_dreams_font_bold1"
    const val prefs_dreams_font_name = "prefs_dreams_font_name"
    const val prefs_dreams_font_name1 = "prefs_dreams_font_name1"
    const val prefs_dreams_font_size = "prefs_dreams_font_size"
    const val prefs_dreams_font_size1 = "prefs_dreams_font_size1"
    const val prefs_dreams_line_spacing1 = "prefs_dreams_line_spacing1"
    const val prefs_fajr_alert2_vol = "prefs_fajr_alert2_vol"
    const val prefs_fajr_alert_offset = "prefs_fajr_alert_offset"
    const val prefs_fajr_alert_offset2 = "prefs_fajr_alert_offset2"
    const val prefs_fajr_alert_vol = "prefs_fajr_alert_vol"
    const val prefs_fajr_audio_cat = "prefs_fajr_audio_cat"
    const val prefs_fajr_audio_path = "prefs_fajr_audio_path"
    const val prefs_fajr_azan_vol = "prefs_fajr_azan_vol"
    const val prefs_fajr_offset = "prefs_fajr_offset"
    const val prefs_format = "prefs_format"
    /**
     * Hadith keys also come in pairs, with and without a trailing 1, and here the pairs include
     * line spacing, so the two sets of hadith text settings are stored apart.
     */
    const val prefs_hadith_eng_trans = "prefs_hadith_eng_trans"
    const val prefs_hadith_eng_trans1 = "prefs_hadith_eng_trans1"
    const val prefs_hadith_font_bold = "prefs_hadith_font_bold"
    const val prefs_hadith_font_bold1 = "prefs_hadith_font_bold1"
    const val prefs_hadith_font_diacritics = "prefs_hadith_font_diacritics"
    const val prefs_hadith_font_diacritics1 = "prefs_hadith_font_diacritics1"
    const val prefs_hadith_font_name = "prefs_hadith_font_name"
    const val prefs_hadith_font_name1 = "prefs_hadith_font_name1"
    const val prefs_hadith_font_size = "prefs_hadith_font_size"
    const val prefs_hadith_font_size1 = "prefs_hadith_font_size1"
    const val prefs_hadith_line_spacing = "prefs_hadith_line_spacing"
    const val prefs_hadith_line_spacing1 = "prefs_hadith_line_spacing1"
    const val prefs_highlats = "prefs_highlats"
    const val prefs_hijri_offset = "prefs_hijri_offset"
    const val prefs_isha_alert2_vol = "prefs_isha_alert2_vol"
    const val prefs_isha_alert_offset = "prefs_isha_alert_offset"
    const val prefs_isha_alert_offset2 = "prefs_isha_alert_offset2"
    const val prefs_isha_alert_vol = "prefs_isha_alert_vol"
    const val prefs_isha_audio_cat = "prefs_isha_audio_cat"
    const val prefs_isha_audio_path = "prefs_isha_audio_path"
    const val prefs_isha_azan_vol = "prefs_isha_azan_vol"
    const val prefs_isha_offset = "prefs_isha_offset"
    const val prefs_juristic_method = "prefs_juristic_method"
    const val prefs_language = "prefs_language"
    const val prefs_last_played_reciter = "prefs_last_played_reciter"
    const val prefs_last_played_surah = "prefs_last_played_surah"
    const val prefs_line_spacing = "prefs_line_spacing"
    const val prefs_line_spacing_azkar = "prefs_line_spacing_azkar"
    const val prefs_local_azan_paths = "prefs_local_azan_paths"
    const val prefs_location_auto = "prefs_location_auto"
    const val prefs_location_permission_declined = "prefs_location_permission_declined"
    const val prefs_magrib_alert2_vol = "prefs_magrib_alert2_vol"
    const val prefs_magrib_alert_offset = "prefs_magrib_alert_offset"
    const val prefs_magrib_alert_offset2 = "prefs_magrib_alert_offset2"
    const val prefs_magrib_alert_vol = "prefs_magrib_alert_vol"
    const val prefs_magrib_audio_cat = "prefs_magrib_audio_cat"
    const val prefs_magrib_audio_path = "prefs_magrib_audio_path"
    const val prefs_magrib_azan_vol = "prefs_magrib_azan_vol"
    const val prefs_magrib_offset = "prefs_magrib_offset"
    const val prefs_night_mode = "prefs_night_mode"
    const val prefs_online_azan_paths = "prefs_online_azan_paths"
    const val prefs_prayer_times_expand = "prefs_prayer_times_expand"
    const val prefs_quran_db_version = "prefs_quran_db_version"
    const val prefs_quran_favorite_surahs = "prefs_quran_favorite_surahs"
    const val prefs_quran_font_arabic_numbers = "prefs_quran_font_arabic_numbers"
    const val prefs_quran_font_bold = "prefs_quran_font_bold"
    const val prefs_quran_font_diacritics = "prefs_quran_font_diacritics"
    const val prefs_quran_font_name = "prefs_quran_font_name"
    const val prefs_quran_font_size = "prefs_quran_font_size"
    const val prefs_quran_name = "prefs_quran_name"
    const val prefs_reciters_db_version = "prefs_reciters_db_version"
    const val prefs_release_notes_dismissed = "prefs_release_notes_dismissed"
    const val prefs_release_notes_version = "prefs_release_notes_version"
    const val prefs_selected_theme = "prefs_selected_theme"
    /**
     * These are the sunrise volume keys, under the stem shrouq, to go with the prefs_allow_sunrise
     * keys above.
     */
    const val prefs_shrouq_alert2_vol = "prefs_shrouq_alert2_vol"
    const val prefs_shrouq_alert_vol = "prefs_shrouq_alert_vol"
    const val prefs_shrouq_azan_vol = "prefs_shrouq_azan_vol"
    const val prefs_stop_azan_on_flip = "prefs_stop_azan_on_flip"
    const val prefs_sunnah_db_version = "prefs_sunnah_db_version"
    /**
     * This key is separate from prefs_sunnah_db_version, so the index database's version and the
     * collections' version are stored apart and neither overwrites the other.
     */
    const val prefs_sunnahindex_db_version = "prefs_sunnahindex_db_version"
    const val prefs_tafsir_db_version = "prefs_tafsir_db_version"
    const val prefs_tafsir_font_arabic_numbers = "prefs_tafsir_font_arabic_numbers"
    const val prefs_tafsir_font_bold = "prefs_tafsir_font_bold"
    const val prefs_tafsir_font_diacritics = "prefs_tafsir_font_diacritics"
    const val prefs_tafsir_font_name = "prefs_tafsir_font_name"
    const val prefs_tafsir_font_size = "prefs_tafsir_font_size"
    const val prefs_tafsir_line_spacing = "prefs_tafsir_line_spacing"
    const val prefs_tafsir_quran_version = "prefs_tafsir_quran_version"
    /**
     * Likewise kept apart from prefs_tafsir_db_version, so the tafsir index version is stored
     * apart from the tafsir databases' version.
     */
    const val prefs_tafsirindex_db_version = "prefs_tafsirindex_db_version"
    const val prefs_time_zone = "prefs_time_zone"
    const val prefs_time_zone_id = "prefs_time_zone_id"
    const val prefs_zekr_favorites = "prefs_zekr_favorites"
    const val prefs_zekr_font_bold = "prefs_zekr_font_bold"
    const val prefs_zekr_font_diacritics = "prefs_zekr_font_diacritics"
    const val prefs_zekr_font_name = "prefs_zekr_font_name"
    const val prefs_zekr_font_size = "prefs_zekr_font_size"
}

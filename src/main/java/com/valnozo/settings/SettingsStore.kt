/*
 * Persists the app's user settings and bookkeeping values in one private SharedPreferences file,
 * with a getter and a setter for each setting. Every method takes a Context, fetches that file
 * through getSharedPrefs, and either reads a key with a built-in default or writes a key and
 * commits it with apply(), so a getter reports its default until its setter has run, and again
 * after clearAllPrefs or removeValue drops the key. Lists such as favourites and stored azan paths
 * are kept as single comma-joined strings and checked by splitting on commas, while per-item
 * values use keys built by joining a prefix, an id and an underscore. A few getters do more than
 * read: the coordinate getters parse numbers out of a stored string, the volume getters fall back
 * to the live music-stream volume, and four sets of font-name getters write "1" back when the
 * stored index reaches the size of Constants.fontsTafsir.
 */
package com.valnozo.settings

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager

import com.valnozo.R
import com.valnozo.constants.Constants
import com.valnozo.library.TimePrayer

import java.util.TimeZone

/**
 * A Kotlin object, so there is one instance per process; its only properties are vals, and every
 * setting lives in the preferences file, so all callers read and write the same stored data.
 */
object SettingsStore {

    /**
     * File name passed to getSharedPreferences; changing it points every method at a different
     * file, where nothing is stored yet and every getter returns its default.
     */
    val name = "prayerTimes"


    /**
     * Comma-separated coordinates: getCurrentLocationLatitude parses piece 0 (26.115504) and
     * getCurrentLocationLongitude parses piece 1 (29.7977753); the third piece is never read in
     * this object.
     */
    val defaultLocation = "26.115504,29.7977753,0"
    /**
     * Default for getCalculationMethod, and also the argument to the TimePrayer that
     * getJuristicMethod builds for its own default, so changing it shifts both defaults together.
     */
    val defaultCalcMethod = Constants.MWL
    val defaultFormat = "12h"
    /**
     * Shared default for seven font-size getters (Quran, zekr, hadith, hadith 1, tafsir, dreams,
     * dreams 1); sizes are kept as strings, so callers must parse them.
     */
    val defaultFontSize = "30"
    val defaultAzkarHomeFontSize = "110"

    /**
     * Opens the file in MODE_PRIVATE; Android returns the same cached instance for a given name
     * within a process, so a value written with apply() is seen by the next read even before it
     * reaches disk.
     */
    fun getSharedPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * Removes every key, including the first-launch flag, database versions, read counts and
     * favourites, so isFirstLaunch reports true again and every getter falls back to its default.
     */
    fun clearAllPrefs(context: Context): Boolean {
        // apply() writes to disk asynchronously, so true means the clear was made in memory and
        // queued, not that the file was already rewritten; false is returned only when getting or
        // editing the preferences throws.
        try {
            getSharedPrefs(context).edit().clear().apply()
        } catch (ignored: Exception) {
            ignored.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Deletes one key, after which its getter returns its default; the key must be the exact
     * string the setter used, including composed keys such as "count_3_7" from setZekrReadCount.
     */
    fun removeValue(context: Context, key: String) {
        val editor = getSharedPrefs(context).edit()
        val clearedPreferences = editor.remove(key)
        clearedPreferences.apply()
    }


    /**
     * Private key for the first-launch flag; because isFirstLaunch defaults to true, any change to
     * this string makes every existing install read as a first launch again.
     */
    private val firstLaunch = "FirstLanuch3"


    fun setFirstLaunch(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(firstLaunch, b).apply()
    }

    fun isFirstLaunch(context: Context): Boolean {
        // When no value is stored this returns true, so it stays true until setFirstLaunch(false)
        // is called.
        return getSharedPrefs(context).getBoolean(firstLaunch, true)
    }


    /**
     * The notification, vibrate and widget flags all default to true, so a fresh install reads all
     * three as on until a setter stores false.
     */
    fun setAllowNotifications(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_notifications, b).apply()
    }

    fun isAllowNotifications(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_notifications, true)
    }

    fun setVibrate(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_vibrate, b).apply()
    }

    fun isVibrate(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_vibrate, true)
    }

    fun setAllowWidget(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_widget, b).apply()
    }

    fun isAllowWidget(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_widget, true)
    }

    /**
     * The stored string must hold latitude first and longitude second, separated by commas, each
     * in a form Double.parseDouble accepts, because the two parsing getters split it with no
     * checks.
     */
    fun setCurrentLocationCoordinates(context: Context, loc: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_current_location_coordinates, loc).apply()
    }

    /**
     * Returns defaultLocation when nothing has been stored under this key.
     */
    fun getCurrentLocationCoordinates(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_current_location_coordinates, defaultLocation)!!
    }

    /**
     * Re-reads and re-splits the whole string on each call; with the default, splitting gives
     * ["26.115504", "29.7977753", "0"] and piece 0 parses to 26.115504. Text that is not a number
     * makes parseDouble throw NumberFormatException, which is not caught here.
     */
    fun getCurrentLocationLatitude(context: Context): Double {
        val str = getCurrentLocationCoordinates(context).split(",").toTypedArray()
        return java.lang.Double.parseDouble(str[0])

    }

    /**
     * Takes piece 1, giving 29.7977753 for the default; a stored value with no comma, such as
     * "12.5", splits into one piece, and reading index 1 throws ArrayIndexOutOfBoundsException.
     */
    fun getCurrentLocationLongitude(context: Context): Double {
        val str = getCurrentLocationCoordinates(context).split(",").toTypedArray()
        return java.lang.Double.parseDouble(str[1])
    }


    /**
     * Stored under its own key, separate from the coordinates; setting one never updates the
     * other, so callers that change the location must set both.
     */
    fun setCurrentLocation(context: Context, loc: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_current_location, loc).apply()
    }

    /**
     * Returns the empty string when no location name has been stored.
     */
    fun getCurrentLocation(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_current_location, "")!!
    }

    fun setCalculationMethod(context: Context, method: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_calculation_method, method).apply()
    }

    /**
     * Returns defaultCalcMethod until a method has been stored.
     */
    fun getCalculationMethod(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_calculation_method, defaultCalcMethod)!!
    }

    /**
     * Per-prayer azan values are plain ints that this object stores without checking their range;
     * the Fajr, Dhur, Asr, Magrib and Isha getters default to 1, while getSunrise defaults to 0.
     */
    fun setFajrAzan(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_allow_fajr_azan, b).apply()
    }

    fun getFajrAzan(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_allow_fajr_azan, 1)
    }

    fun setSunrise(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_allow_sunrise, b).apply()
    }

    /**
     * Defaults to 0, unlike the five prayer getters around it, which default to 1.
     */
    fun getSunrise(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_allow_sunrise, 0)
    }

    fun setDhurAzan(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_allow_dhur_azan, b).apply()
    }

    fun getDhurAzan(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_allow_dhur_azan, 1)
    }

    fun setAsrAzan(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_allow_asr_azan, b).apply()
    }

    fun getAsrAzan(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_allow_asr_azan, 1)
    }

    fun setMagribAzan(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_allow_magrib_azan, b).apply()
    }

    fun getMagribAzan(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_allow_magrib_azan, 1)
    }

    fun setIshaAzan(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_allow_isha_azan, b).apply()
    }

    fun getIshaAzan(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_allow_isha_azan, 1)
    }


    /**
     * First set of per-prayer alert flags, all six defaulting to true.
     */
    fun setAllowFajrAlert(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_fajr_alert, b).apply()
    }

    fun isAllowFajrAlert(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_fajr_alert, true)
    }

    fun setAllowSunriseAlert(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_sunrise_alert, b).apply()
    }

    fun isAllowSunriseAlert(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_sunrise_alert, true)
    }

    fun setAllowDhurAlert(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_dhur_alert, b).apply()
    }

    fun isAllowDhurAlert(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_dhur_alert, true)
    }

    fun setAllowAsrAlert(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_asr_alert, b).apply()
    }

    fun isAllowAsrAlert(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_asr_alert, true)
    }

    fun setAllowMagribAlert(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_magrib_alert, b).apply()
    }

    fun isAllowMagribAlert(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_magrib_alert, true)
    }

    fun setAllowIshaAlert(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_isha_alert, b).apply()
    }

    fun isAllowIshaAlert(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_isha_alert, true)
    }


    /**
     * Second set of alert flags, stored under keys separate from the first set; every one defaults
     * to true except the sunrise flag, which defaults to false.
     */
    fun setAllowFajrAlert2(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_fajr_alert2, b).apply()
    }

    fun isAllowFajrAlert2(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_fajr_alert2, true)
    }

    fun setAllowSunriseAlert2(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_sunrise_alert2, b).apply()
    }

    fun isAllowSunriseAlert2(context: Context): Boolean {
        // Defaults to false, so the second sunrise alert is off until enabled, while the other
        // second alerts are on.
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_sunrise_alert2, false)
    }

    fun setAllowDhurAlert2(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_dhur_alert2, b).apply()
    }

    fun isAllowDhurAlert2(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_dhur_alert2, true)
    }

    fun setAllowAsrAlert2(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_asr_alert2, b).apply()
    }

    fun isAllowAsrAlert2(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_asr_alert2, true)
    }

    fun setAllowMagribAlert2(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_magrib_alert2, b).apply()
    }

    fun isAllowMagribAlert2(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_magrib_alert2, true)
    }

    fun setAllowIshaAlert2(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_allow_isha_alert2, b).apply()
    }

    fun isAllowIshaAlert2(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_allow_isha_alert2, true)
    }


    fun setLanguage(context: Context, lang: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_language, lang).apply()
    }

    fun getLanguage(context: Context): String {
        // Returns Constants.en when no language has been stored.
        return getSharedPrefs(context).getString(Constants.prefs_language, Constants.en)!!
    }


    fun setJuristicMethod(context: Context, s: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_juristic_method, s).apply()
    }

    /**
     * Kotlin evaluates the default argument before getString runs, so a new TimePrayer is built on
     * every call, even when a juristic method is already stored; its asrJuristicStandard is used
     * only when the key is absent.
     */
    fun getJuristicMethod(context: Context): String {

        return getSharedPrefs(context).getString(Constants.prefs_juristic_method, TimePrayer(defaultCalcMethod).asrJuristicStandard)!!
    }


    fun setHighLats(context: Context, s: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_highlats, s).apply()
    }

    fun getHighLats(context: Context): String {
        // Returns Constants.none when no high-latitude setting has been stored.
        return getSharedPrefs(context).getString(Constants.prefs_highlats, Constants.none)!!;
    }

    fun setFormat(context: Context, s: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_format, s).apply()
    }

    fun getFormat(context: Context): String {
        // Returns defaultFormat until a format has been stored.
        return getSharedPrefs(context).getString(Constants.prefs_format, defaultFormat)!!
    }

    /**
     * The Hijri offset is kept as text and the setter does no validation; getHijriCalOffset
     * returns "0" when unset, and callers parse it.
     */
    fun setHijriCalOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_hijri_offset, b).apply()
    }

    fun getHijriCalOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_hijri_offset, "0")!!
    }

    fun setTimeZone(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_time_zone, b).apply()
    }

    /**
     * Returns the empty string when unset, unlike getTimeZoneId, which falls back to the device
     * zone.
     */
    fun getTimeZone(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_time_zone, "")!!
    }

    fun setTimeZoneId(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_time_zone_id, b).apply()
    }

    /**
     * The default, TimeZone.getDefault().id, is read at call time, so an unset value follows the
     * device zone whenever it changes; once a value is stored, it stays fixed regardless of the
     * device.
     */
    fun getTimeZoneId(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_time_zone_id, TimeZone.getDefault().id)!!
    }

    fun setAutoLocation(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_location_auto, b).apply()
    }

    /**
     * Automatic location defaults to true, so location is treated as automatic until
     * setAutoLocation(false) is stored.
     */
    fun isAutoLocation(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_location_auto, true)
    }

    fun setDST(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_daylight_saving_time, b).apply()
    }

    /**
     * Daylight saving defaults to false.
     */
    fun isDST(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_daylight_saving_time, false)
    }

    /**
     * Per-prayer time offsets are kept as strings, one key per prayer, each defaulting to "0"; the
     * setters accept any text, so callers parse and check it.
     */
    fun setFajrOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_fajr_offset, b).apply()
    }

    fun getFajrOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_fajr_offset, "0")!!
    }

    fun setDhurOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dhur_offset, b).apply()
    }

    fun getDhurOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_dhur_offset, "0")!!
    }

    fun setAsrOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_asr_offset, b).apply()
    }

    fun getAsrOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_asr_offset, "0")!!
    }

    fun setMagribOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_magrib_offset, b).apply()
    }

    fun getMagribOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_magrib_offset, "0")!!
    }

    fun setIshaOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_isha_offset, b).apply()
    }

    fun getIshaOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_isha_offset, "0")!!
    }


    /**
     * First set of alert offsets, one string key per prayer, each defaulting to "-30"; there is no
     * sunrise key in this set.
     */
    fun setFajrAlertOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_fajr_alert_offset, b).apply()
    }

    fun getFajrAlertOffset(context: Context): String {
        // Defaults to "-30", the negative counterpart of the "30" used by the second set.
        return getSharedPrefs(context).getString(Constants.prefs_fajr_alert_offset, "-30")!!
    }

    fun setDhurAlertOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dhur_alert_offset, b).apply()
    }

    fun getDhurAlertOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_dhur_alert_offset, "-30")!!
    }

    fun setAsrAlertOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_asr_alert_offset, b).apply()
    }

    fun getAsrAlertOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_asr_alert_offset, "-30")!!
    }

    fun setMagribAlertOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_magrib_alert_offset, b).apply()
    }

    fun getMagribAlertOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_magrib_alert_offset, "-30")!!
    }

    fun setIshaAlertOffset(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_isha_alert_offset, b).apply()
    }

    fun getIshaAlertOffset(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_isha_alert_offset, "-30")!!
    }


    /**
     * Second set of alert offsets with their own keys, each defaulting to "30", positive where the
     * first set is negative; changing one set never alters the other.
     */
    fun setFajrAlertOffset2(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_fajr_alert_offset2, b).apply()
    }

    fun getFajrAlertOffset2(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_fajr_alert_offset2, "30")!!
    }

    fun setDhurAlertOffset2(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dhur_alert_offset2, b).apply()
    }

    fun getDhurAlertOffset2(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_dhur_alert_offset2, "30")!!
    }

    fun setAsrAlertOffset2(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_asr_alert_offset2, b).apply()
    }

    fun getAsrAlertOffset2(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_asr_alert_offset2, "30")!!
    }

    fun setMagribAlertOffset2(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_magrib_alert_offset2, b).apply()
    }

    fun getMagribAlertOffset2(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_magrib_alert_offset2, "30")!!
    }

    fun setIshaAlertOffset2(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_isha_alert_offset2, b).apply()
    }

    fun getIshaAlertOffset2(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_isha_alert_offset2, "30")!!
    }


    /**
     * Azan and the two alert audio choices are strings defaulting to "0", stored without checks.
     */
    fun setAzanAudio(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_azan_audio, b).apply()
    }

    fun getAzanAudio(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_azan_audio, "0")!!
    }

    fun setAlertAudio(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_alert_audio, b).apply()
    }

    fun getAlertAudio(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_alert_audio, "0")!!
    }

    fun setAlertAudio2(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_alert_audio2, b).apply()
    }

    fun getAlertAudio2(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_alert_audio2, "0")!!
    }


    /**
     * Quran reading settings; font size shares defaultFontSize with the other readers, but its key
     * is separate.
     */
    fun setQuranFontSize(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_quran_font_size, b).apply()
    }

    fun getQuranFontSize(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_quran_font_size, defaultFontSize)!!
    }

    fun setQuranFontName(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_quran_font_name, b).apply()
    }

    /**
     * Returns the stored value, default "3", without the range check against Constants.fontsTafsir
     * that the zekr, hadith, tafsir and dreams font-name getters apply.
     */
    fun getQuranFontName(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_quran_font_name, "3")!!
    }

    fun setQuranFontBold(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_quran_font_bold, b).apply()
    }

    fun getQuranFontBold(context: Context): Boolean {
        // The bold, diacritics and Arabic-numbers flags for the Quran all default to true.
        return getSharedPrefs(context).getBoolean(Constants.prefs_quran_font_bold, true)
    }

    fun setQuranFontDiacritics(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_quran_font_diacritics, b).apply()
    }

    fun getQuranFontDiacritics(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_quran_font_diacritics, true)
    }

    fun setQuranFontArabicNumbers(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_quran_font_arabic_numbers, b).apply()
    }

    fun getQuranFontArabicNumbers(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_quran_font_arabic_numbers, true)
    }

    /**
     * Replaces the whole favourite list with one comma-joined string; callers add or remove an
     * entry by rebuilding the string and storing it again.
     */
    fun setFavoriteSurahs(context: Context, s: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_quran_favorite_surahs, s).apply()
    }

    /**
     * Splits the stored list on commas and compares each piece to ref as an exact string: with the
     * default "36,18,56,67", ref "18" gives true, while "1", " 18" or "018" give false, since
     * there is no trimming or prefix matching.
     */
    fun isFavorite(context: Context, ref: String): Boolean {
        val favs = getFavoriteSurahs(context)
        for (surah in favs!!.split(",").toTypedArray()) {
            if (surah == ref) return true
        }
        return false
    }

    /**
     * Returns the four-entry default list when nothing is stored; storing "" gives one empty piece
     * after splitting, so isFavorite then matches only an empty ref.
     */
    fun getFavoriteSurahs(context: Context): String? {
        return getSharedPrefs(context).getString(Constants.prefs_quran_favorite_surahs, "36,18,56,67")
    }

    fun setQuranVersion(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_quran_name, b).apply()
    }

    fun getQuranVersion(context: Context): String {
        // Returns "4" until a Quran version has been stored.
        return getSharedPrefs(context).getString(Constants.prefs_quran_name, "4")!!
    }

    fun setLineSpacing(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_line_spacing, b).apply()
    }

    /**
     * Quran and azkar line spacing use separate keys, both defaulting to "10".
     */
    fun getLineSpacing(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_line_spacing, "10")!!
    }

    fun setAzkarLineSpacing(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_line_spacing_azkar, b).apply()
    }

    fun getAzkarLineSpacing(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_line_spacing_azkar, "10")!!
    }

    fun setAzkarHomeFontSize(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_azkar_home_font_size, b).apply()
    }

    fun getAzkarHomeFontSize(context: Context): String {
        // Uses defaultAzkarHomeFontSize ("110") rather than the "30" default of the reader font
        // sizes.
        return getSharedPrefs(context).getString(Constants.prefs_azkar_home_font_size, defaultAzkarHomeFontSize)!!
    }

    fun setZekrFontSize(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_zekr_font_size, b).apply()
    }

    fun getZekrFontSize(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_zekr_font_size, defaultFontSize)!!
    }

    fun setZekrFontName(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_zekr_font_name, b).apply()

    }

    /**
     * Reads the index as text, defaulting to "1", and parses it with toInt(), which throws
     * NumberFormatException on non-numeric text before the check runs.
     */
    fun getZekrFontName(context: Context): String {
        val zekrFontName = getSharedPrefs(context).getString(Constants.prefs_zekr_font_name, "1")!!
        // Only the upper bound is checked: if Constants.fontsTafsir had 3 entries, a stored "3" or
        // "7" is overwritten with "1" and "1" is returned, while "2" is returned unchanged; the
        // read therefore also writes.
        if (zekrFontName.toInt() >= Constants.fontsTafsir.size) {
            setZekrFontName(context, "1")
            return "1";
        }
        return zekrFontName
    }

    fun setZekrFontBold(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_zekr_font_bold, b).apply()
    }

    fun getZekrFontBold(context: Context): Boolean {
        // The zekr bold and diacritics flags both default to true.
        return getSharedPrefs(context).getBoolean(Constants.prefs_zekr_font_bold, true)
    }

    fun setZekrFontDiacritics(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_zekr_font_diacritics, b).apply()
    }

    fun getZekrFontDiacritics(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_zekr_font_diacritics, true)
    }


    /**
     * Stores the favourite azkar as one comma-joined string, replacing the earlier list.
     */
    fun setFavoriteAzkar(context: Context, s: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_zekr_favorites, s).apply()
    }

    /**
     * Uses the same exact-piece matching as isFavorite; with the default "1,2,5,12", ref "12" and
     * "2" give true, while "3" gives false even though "12" contains a 2.
     */
    fun isFavoriteZekr(context: Context, ref: String): Boolean {
        val favs = getFavoriteAzkar(context)
        for (zekr in favs!!.split(",").toTypedArray()) {
            if (zekr == ref) return true
        }
        return false
    }

    fun getFavoriteAzkar(context: Context): String? {
        return getSharedPrefs(context).getString(Constants.prefs_zekr_favorites, "1,2,5,12")
    }


    /**
     * Key is "count_" + catId + "_" + zekrId; for catId 3 and zekrId 7 that is "count_3_7", and
     * the underscore between the ids keeps catId 1/zekrId 23 ("count_1_23") apart from catId
     * 12/zekrId 3 ("count_12_3").
     */
    fun setZekrReadCount(context: Context, catId: Int, zekrId: Int, v: Int) {
        getSharedPrefs(context).edit().putInt("count_" + catId + "_" + zekrId, v).apply()
    }

    fun getZekrReadCount(context: Context, catId: Int, zekrId: Int): Int {
        // Returns 0 for any category and zekr pair that has no stored count.
        return getSharedPrefs(context).getInt("count_" + catId + "_" + zekrId, 0)
    }


    /**
     * Bookmark position as two strings: the surah number defaults to "1" and the scroll offset to
     * "0"; callers parse both.
     */
    fun setBookmarkSurahNo(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_bookmark_surah_no, b).apply()
    }

    fun getBookmarkSurahNo(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_bookmark_surah_no, "1")!!
    }

    fun setBookmarkSurahScrollY(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_bookmark_surah_scrolly, b).apply()
    }

    fun getBookmarkSurahScrollY(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_bookmark_surah_scrolly, "0")!!
    }

    /**
     * Favourite reciters are one comma-joined string of folder names, replaced as a whole on each
     * call.
     */
    fun setAudioFavoriteReciters(context: Context, reciterFolders: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_audio_favorite_reciter, reciterFolders).apply()
    }

    /**
     * Exact match against each comma piece; with the default "", the split gives one empty piece,
     * so no non-empty folder name matches.
     */
    fun isAudioFavoriteReciter(context: Context, reciterFolder: String): Boolean {
        val favs = getAudioFavoriteReciters(context)
        for (reciter in favs!!.split(",").toTypedArray()) {
            if (reciter == reciterFolder) return true
        }
        return false
    }

    fun getAudioFavoriteReciters(context: Context): String? {
        return getSharedPrefs(context).getString(Constants.prefs_audio_favorite_reciter, "")
    }


    /**
     * Key is reciterFolder + "_" + Constants.prefs_audio_favorite_surah, so each folder has its
     * own list; removing a reciter from the favourite reciters leaves this key in place.
     */
    fun setAudioFavoriteSurahs(context: Context, reciterFolder: String, surahs: String) {
        getSharedPrefs(context).edit().putString(reciterFolder + "_" + Constants.prefs_audio_favorite_surah, surahs).apply()
    }

    /**
     * Same exact-piece matching, applied to the list stored for the given folder only.
     */
    fun isAudioFavoriteSurah(context: Context, reciterFolder: String, surah: String): Boolean {
        val favs = getAudioFavoriteSurahs(context, reciterFolder)
        for (s in favs!!.split(",").toTypedArray()) {
            if (s == surah) return true
        }
        return false
    }

    fun getAudioFavoriteSurahs(context: Context, reciterFolder: String): String? {
        // Returns "" for a folder with no stored list.
        return getSharedPrefs(context).getString(reciterFolder + "_" + Constants.prefs_audio_favorite_surah, "")
    }


    fun setLocationPermissionDeclined(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_location_permission_declined, b).apply()
    }

    /**
     * Defaults to false, so permission counts as not declined until stored otherwise.
     */
    fun isLocationPermissionDeclined(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_location_permission_declined, false)
    }

    fun setLastPlayedReciter(context: Context, reciterFolder: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_last_played_reciter, reciterFolder).apply()
    }

    fun getLastPlayedReciter(context: Context): String {
        // Returns the empty string when no reciter has been played and stored.
        return getSharedPrefs(context).getString(Constants.prefs_last_played_reciter, "")!!
    }

    /**
     * Stored per reciter folder under folder + "_" + Constants.prefs_last_played_surah, so
     * switching reciters keeps each one's last surah.
     */
    fun setLastPlayedSurah(context: Context, reciterFolder: String, surah: Int) {
        getSharedPrefs(context).edit().putInt(reciterFolder + "_" + Constants.prefs_last_played_surah, surah).apply()
    }

    fun getLastPlayedSurah(context: Context, reciterFolder: String): Int {
        // Returns -1 when nothing is stored for that folder.
        return getSharedPrefs(context).getInt(reciterFolder + "_" + Constants.prefs_last_played_surah, -1)
    }


    fun getDefaultAudioPathFajr(context: Context): String {
        return "android.resource://" + context.packageName + "/" + R.raw.azan_fajr

    }

    /**
     * Shared default audio for Dhur, Asr, Magrib and Isha, built the same way from a different raw
     * resource.
     */
    fun getDefaultAudioPath(context: Context): String {
        return "android.resource://" + context.packageName + "/" + R.raw.makkah_3

    }

    fun setFajrAudioPath(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_fajr_audio_path, b).apply()
    }

    fun getFajrAudioPath(context: Context): String {
        // The default path is built on every call because Kotlin evaluates the argument first;
        // once a path is stored, the default is ignored.
        return getSharedPrefs(context).getString(Constants.prefs_fajr_audio_path, getDefaultAudioPathFajr(context))!!
    }

    fun setDhurAudioPath(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dhur_audio_path, b).apply()
    }

    fun getDhurAudioPath(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_dhur_audio_path, getDefaultAudioPath(context))!!
    }

    fun setAsrAudioPath(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_asr_audio_path, b).apply()
    }

    fun getAsrAudioPath(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_asr_audio_path, getDefaultAudioPath(context))!!
    }

    fun setMagribAudioPath(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_magrib_audio_path, b).apply()
    }

    fun getMagribAudioPath(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_magrib_audio_path, getDefaultAudioPath(context))!!
    }

    fun setIshaAudioPath(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_isha_audio_path, b).apply()
    }

    fun getIshaAudioPath(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_isha_audio_path, getDefaultAudioPath(context))!!
    }

    /**
     * Per-prayer audio category ints, each defaulting to 0 and stored without a range check.
     */
    fun setFajrAudioCat(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_fajr_audio_cat, b).apply()
    }

    fun getFajrAudioCat(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_fajr_audio_cat, 0)
    }

    fun setDhurAudioCat(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_dhur_audio_cat, b).apply()
    }

    fun getDhurAudioCat(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_dhur_audio_cat, 0)
    }

    fun setAsrAudioCat(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_asr_audio_cat, b).apply()
    }

    fun getAsrAudioCat(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_asr_audio_cat, 0)
    }

    fun setMagribAudioCat(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_magrib_audio_cat, b).apply()
    }

    fun getMagribAudioCat(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_magrib_audio_cat, 0)
    }

    fun setIshaAudioCat(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_isha_audio_cat, b).apply()
    }

    fun getIshaAudioCat(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_isha_audio_cat, 0)
    }

    /**
     * Local azan paths are kept as one comma-joined string, so each path must be free of commas
     * for localAzanPathExists to match it as a whole.
     */
    fun setLocalAzanPaths(context: Context, paths: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_local_azan_paths, paths).apply()
    }

    /**
     * Exact match of path against each comma piece of the stored list; with the default "", only
     * an empty path would match.
     */
    fun localAzanPathExists(context: Context, path: String): Boolean {
        val paths = getLocalAzanPaths(context)
        for (storedPath in paths!!.split(",").toTypedArray()) {
            if (storedPath == path) return true
        }
        return false
    }

    fun getLocalAzanPaths(context: Context): String? {
        return getSharedPrefs(context).getString(Constants.prefs_local_azan_paths, "")
    }

    /**
     * Online azan paths are stored the same comma-joined way, but no membership helper reads them
     * here.
     */
    fun setOnlineAzanPaths(context: Context, paths: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_online_azan_paths, paths).apply()
    }

    fun getOnlineAzanPaths(context: Context): String? {
        return getSharedPrefs(context).getString(Constants.prefs_online_azan_paths, "")
    }


    /**
     * Reads the current STREAM_MUSIC volume index at call time, a value from 0 up to that stream's
     * maximum; every unset azan or alert volume below returns this live value, so it changes
     * whenever the device music volume changes.
     */
    fun getDefaultVol(context: Context): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }
    /**
     * Per-prayer azan volumes are ints, one key per prayer, including a Shrouq key; each falls
     * back to getDefaultVol when unset.
     */
    fun setFajrAzanVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_fajr_azan_vol, b).apply()
    }

    fun getFajrAzanVol(context: Context): Int {
        // The fallback queries AudioManager on every call, even when a volume is already stored.
        return getSharedPrefs(context).getInt(Constants.prefs_fajr_azan_vol, getDefaultVol(context))
    }

    fun setShrouqAzanVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_shrouq_azan_vol, b).apply()
    }

    fun getShrouqAzanVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_shrouq_azan_vol, getDefaultVol(context))
    }

    fun setDhurAzanVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_dhur_azan_vol, b).apply()
    }

    fun getDhurAzanVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_dhur_azan_vol, getDefaultVol(context))
    }

    fun setAsrAzanVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_asr_azan_vol, b).apply()
    }

    fun getAsrAzanVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_asr_azan_vol, getDefaultVol(context))
    }

    fun setMagribAzanVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_magrib_azan_vol, b).apply()
    }

    fun getMagribAzanVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_magrib_azan_vol, getDefaultVol(context))
    }

    fun setIshaAzanVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_isha_azan_vol, b).apply()
    }

    fun getIshaAzanVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_isha_azan_vol, getDefaultVol(context))
    }


    /**
     * First set of alert volumes, one key per prayer, each falling back to the live music volume.
     */
    fun setFajrAlertVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_fajr_alert_vol, b).apply()
    }

    fun getFajrAlertVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_fajr_alert_vol, getDefaultVol(context))
    }

    fun setShrouqAlertVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_shrouq_alert_vol, b).apply()
    }

    fun getShrouqAlertVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_shrouq_alert_vol, getDefaultVol(context))
    }

    fun setDhurAlertVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_dhur_alert_vol, b).apply()
    }

    fun getDhurAlertVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_dhur_alert_vol, getDefaultVol(context))
    }

    fun setAsrAlertVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_asr_alert_vol, b).apply()
    }

    fun getAsrAlertVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_asr_alert_vol, getDefaultVol(context))
    }

    fun setMagribAlertVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_magrib_alert_vol, b).apply()
    }

    fun getMagribAlertVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_magrib_alert_vol, getDefaultVol(context))
    }

    fun setIshaAlertVol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_isha_alert_vol, b).apply()
    }

    fun getIshaAlertVol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_isha_alert_vol, getDefaultVol(context))
    }

    /**
     * Second set of alert volumes with keys separate from the first set and the same live-volume
     * fallback.
     */
    fun setFajrAlert2Vol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_fajr_alert2_vol, b).apply()
    }

    fun getFajrAlert2Vol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_fajr_alert2_vol, getDefaultVol(context))
    }

    fun setShrouqAlert2Vol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_shrouq_alert2_vol, b).apply()
    }

    fun getShrouqAlert2Vol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_shrouq_alert2_vol, getDefaultVol(context))
    }

    fun setDhurAlert2Vol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_dhur_alert2_vol, b).apply()
    }

    fun getDhurAlert2Vol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_dhur_alert2_vol, getDefaultVol(context))
    }

    fun setAsrAlert2Vol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_asr_alert2_vol, b).apply()
    }

    fun getAsrAlert2Vol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_asr_alert2_vol, getDefaultVol(context))
    }

    fun setMagribAlert2Vol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_magrib_alert2_vol, b).apply()
    }

    fun getMagribAlert2Vol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_magrib_alert2_vol, getDefaultVol(context))
    }

    fun setIshaAlert2Vol(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_isha_alert2_vol, b).apply()
    }

    fun getIshaAlert2Vol(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_isha_alert2_vol, getDefaultVol(context))
    }

    /**
     * A boolean flag under its own key, unrelated in type to getDefaultVol, which reads the system
     * volume; no getter in this object consults it, and isDefaultVol defaults to true.
     */
    fun setDefaultVol(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_default_vol, b).apply()
    }

    fun isDefaultVol(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_default_vol, true)
    }

    /**
     * First hadith reader settings; the "1"-suffixed set further down uses its own keys, so
     * changing one set leaves the other untouched.
     */
    fun setHadithEngTranslation(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_hadith_eng_trans, b).apply()
    }

    fun isHadithEngTranslation(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_hadith_eng_trans, true)
    }


    fun setHadithLineSpacing(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_hadith_line_spacing, b).apply()
    }

    fun getHadithLineSpacing(context: Context): String {
        // Returns "10" until a line spacing is stored.
        return getSharedPrefs(context).getString(Constants.prefs_hadith_line_spacing, "10")!!
    }

    fun setHadithFontSize(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_hadith_font_size, b).apply()
    }

    fun getHadithFontSize(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_hadith_font_size, defaultFontSize)!!
    }

    fun setHadithFontName(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_hadith_font_name, b).apply()
    }

    /**
     * Same reset rule as getZekrFontName: the stored index is parsed, and if it is at or above the
     * size of Constants.fontsTafsir, "1" is written back and returned.
     */
    fun getHadithFontName(context: Context): String {
        val fontName = getSharedPrefs(context).getString(Constants.prefs_hadith_font_name, "1")!!
        if (fontName.toInt() >= Constants.fontsTafsir.size) {
            setHadithFontName(context, "1")
            return "1";
        }
        return fontName
    }

    fun setHadithFontBold(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_hadith_font_bold, b).apply()
    }

    fun getHadithFontBold(context: Context): Boolean {
        // The hadith bold and diacritics flags default to true.
        return getSharedPrefs(context).getBoolean(Constants.prefs_hadith_font_bold, true)
    }

    fun setHadithFontDiacritics(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_hadith_font_diacritics, b).apply()
    }

    fun getHadithFontDiacritics(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_hadith_font_diacritics, true)
    }

    /**
     * Second hadith settings set, mirroring the first with "1"-suffixed keys and the same
     * defaults.
     */
    fun setHadithEngTranslation1(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_hadith_eng_trans1, b).apply()
    }

    fun isHadithEngTranslation1(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_hadith_eng_trans1, true)
    }


    fun setHadithLineSpacing1(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_hadith_line_spacing1, b).apply()
    }

    fun getHadithLineSpacing1(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_hadith_line_spacing1, "10")!!
    }

    fun setHadithFontSize1(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_hadith_font_size1, b).apply()
    }

    fun getHadithFontSize1(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_hadith_font_size1, defaultFontSize)!!
    }

    fun setHadithFontName1(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_hadith_font_name1, b).apply()
    }

    /**
     * Applies the same bound check and write-back, but to the second set's key only.
     */
    fun getHadithFontName1(context: Context): String {
        val fontName = getSharedPrefs(context).getString(Constants.prefs_hadith_font_name1, "1")!!
        if (fontName.toInt() >= Constants.fontsTafsir.size) {
            setHadithFontName1(context, "1")
            return "1";
        }
        return fontName
    }

    fun setHadithFontBold1(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_hadith_font_bold1, b).apply()
    }

    fun getHadithFontBold1(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_hadith_font_bold1, true)
    }

    fun setHadithFontDiacritics1(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_hadith_font_diacritics1, b).apply()
    }

    fun getHadithFontDiacritics1(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_hadith_font_diacritics1, true)
    }


    /**
     * Content database versions are ints that default to 0 until first stored; clearAllPrefs
     * resets them all to 0 as well.
     */
    fun setAzkarDbVersion(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_azkar_db_version, b).apply()
    }

    fun getAzkarDbVersion(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_azkar_db_version, 0)
    }

    fun setQuranDbVersion(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_quran_db_version, b).apply()
    }

    fun getQuranDbVersion(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_quran_db_version, 0)
    }

    fun setRecitersDbVersion(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_reciters_db_version, b).apply()
    }

    fun getRecitersDbVersion(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_reciters_db_version, 0)
    }

    fun setSunnahIndexDbVersion(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_sunnahindex_db_version, b).apply()
    }

    fun getSunnahIndexDbVersion(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_sunnahindex_db_version, 0)
    }


    /**
     * Key is Constants.prefs_sunnah_db_version + "_" + id_col, so each collection id keeps its own
     * version, and each unseen id reads 0.
     */
    fun setSunnahDbVersion(context: Context, id_col: String, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_sunnah_db_version + "_" + id_col, b).apply()
    }

    fun getSunnahDbVersion(context: Context, id_col: String): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_sunnah_db_version + "_" + id_col, 0)
    }


    fun setTafsirIndexDbVersion(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_tafsirindex_db_version, b).apply()
    }

    fun getTafsirIndexDbVersion(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_tafsirindex_db_version, 0)
    }

    /**
     * Tafsir versions are kept per id the same way, with the constant prefix joined to the id by
     * an underscore.
     */
    fun setTafsirDbVersion(context: Context, id: String, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_tafsir_db_version + "_" + id, b).apply()
    }

    fun getTafsirDbVersion(context: Context, id: String): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_tafsir_db_version + "_" + id, 0)
    }


    fun setDreamsDbVersion(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_dreams_db_version, b).apply()
    }

    fun getDreamsDbVersion(context: Context): Int {
        return getSharedPrefs(context).getInt(Constants.prefs_dreams_db_version, 0)
    }

    fun setTafsirQuranVersion(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_tafsir_quran_version, b).apply()
    }

    fun getTafsirQuranVersion(context: Context): String {
        // Returns "2" until a tafsir Quran version is stored.
        return getSharedPrefs(context).getString(Constants.prefs_tafsir_quran_version, "2")!!
    }


    fun setTafsirLineSpacing(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_tafsir_line_spacing, b).apply()
    }

    fun getTafsirLineSpacing(context: Context): String {
        // Tafsir line spacing defaults to "10" and font size to defaultFontSize, under keys
        // separate from the Quran reader's.
        return getSharedPrefs(context).getString(Constants.prefs_tafsir_line_spacing, "10")!!
    }

    fun setTafsirFontSize(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_tafsir_font_size, b).apply()
    }

    fun getTafsirFontSize(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_tafsir_font_size, defaultFontSize)!!
    }

    fun setTafsirFontName(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_tafsir_font_name, b).apply()
    }

    /**
     * Same bound check and write-back of "1" as the other reader font-name getters, against
     * Constants.fontsTafsir.
     */
    fun getTafsirFontName(context: Context): String {
        val fontName = getSharedPrefs(context).getString(Constants.prefs_tafsir_font_name, "1")!!
        if (fontName.toInt() >= Constants.fontsTafsir.size) {
            setTafsirFontName(context, "1")
            return "1";
        }
        return fontName
    }

    fun setTafsirFontBold(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_tafsir_font_bold, b).apply()
    }

    fun getTafsirFontBold(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_tafsir_font_bold, true)
    }

    fun setTafsirFontDiacritics(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_tafsir_font_diacritics, b).apply()
    }

    fun getTafsirFontDiacritics(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_tafsir_font_diacritics, true)
    }

    fun setTafsirArabicNumbers(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_tafsir_font_arabic_numbers, b).apply()
    }

    fun getTafsirArabicNumbers(context: Context): Boolean {
        // The tafsir bold, diacritics and Arabic-numbers flags all default to true.
        return getSharedPrefs(context).getBoolean(Constants.prefs_tafsir_font_arabic_numbers, true)
    }


    /**
     * Key is "dream_book_" + bid, so bid 4 uses "dream_book_4"; since the getter defaults to true,
     * every book id counts as on until false is stored for it.
     */
    fun setDreamBookOn(context: Context, bid: Int, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean("dream_book_" + bid, b).apply()
    }

    fun isDreamBookOn(context: Context, bid: Int): Boolean {
        return getSharedPrefs(context).getBoolean("dream_book_" + bid, true)
    }

    fun setDreamsFontSize(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dreams_font_size, b).apply()
    }

    fun getDreamsFontSize(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_dreams_font_size, defaultFontSize)!!
    }

    fun setDreamsFontName(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dreams_font_name, b).apply()
    }

    /**
     * Resets an out-of-range dreams font index to "1" and writes it back, as the other reader
     * font-name getters do.
     */
    fun getDreamsFontName(context: Context): String {
        val fontName = getSharedPrefs(context).getString(Constants.prefs_dreams_font_name, "1")!!
        if (fontName.toInt() >= Constants.fontsTafsir.size) {
            setDreamsFontName(context, "1")
            return "1";
        }
        return fontName
    }

    fun setDreamsFontBold(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_dreams_font_bold, b).apply()
    }

    fun getDreamsFontBold(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_dreams_font_bold, true)
    }

    fun setDreamsEnglishNumbers(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_dreams_english_numbers, b).apply()
    }

    fun getDreamsEnglishNumbers(context: Context): Boolean {
        // Defaults to true, like the other dreams flags.
        return getSharedPrefs(context).getBoolean(Constants.prefs_dreams_english_numbers, true)
    }


    /**
     * Second dreams settings set with "1"-suffixed keys; only this set has a line-spacing key
     * among the dreams settings.
     */
    fun setDreamsFontSize1(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dreams_font_size1, b).apply()
    }

    fun getDreamsFontSize1(context: Context): String {
        return getSharedPrefs(context).getString(Constants.prefs_dreams_font_size1, defaultFontSize)!!
    }

    fun setDreamsFontName1(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dreams_font_name1, b).apply()
    }

    /**
     * Applies the bound check and write-back to the second dreams font key.
     */
    fun getDreamsFontName1(context: Context): String {
        val fontName = getSharedPrefs(context).getString(Constants.prefs_dreams_font_name1, "1")!!
        if (fontName.toInt() >= Constants.fontsTafsir.size) {
            setDreamsFontName1(context, "1")
            return "1";
        }
        return fontName
    }

    fun setDreamsFontBold1(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_dreams_font_bold1, b).apply()
    }

    fun getDreamsFontBold1(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_dreams_font_bold1, true)
    }

    fun setDreamsEnglishNumbers1(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_dreams_english_numbers1, b).apply()
    }

    fun getDreamsEnglishNumbers1(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_dreams_english_numbers1, true)
    }


    fun setDreamsLineSpacing1(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_dreams_line_spacing1, b).apply()
    }

    fun getDreamsLineSpacing1(context: Context): String {
        // Returns "10" until a line spacing is stored.
        return getSharedPrefs(context).getString(Constants.prefs_dreams_line_spacing1, "10")!!
    }


    fun setReleaseNotesVersion(context: Context, b: String) {
        getSharedPrefs(context).edit().putString(Constants.prefs_release_notes_version, b).apply()
    }

    fun getReleaseNotesVersion(context: Context): String {
        // The release-notes version is a string defaulting to "0", and the dismissed flag defaults
        // to false; they use separate keys and are not linked here.
        return getSharedPrefs(context).getString(Constants.prefs_release_notes_version, "0")!!
    }

    fun setReleaseNotesDismissed(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_release_notes_dismissed, b).apply()
    }

    fun isReleaseNotesDismissed(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_release_notes_dismissed, false)
    }


    fun setStopAzanOnFlip(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_stop_azan_on_flip, b).apply()
    }

    fun isStopAzanOnFlip(context: Context): Boolean {
        // Defaults to true, so stopping on flip stays on until disabled.
        return getSharedPrefs(context).getBoolean(Constants.prefs_stop_azan_on_flip, true)
    }


    fun setSelectedThemePosition(context: Context, b: Int) {
        getSharedPrefs(context).edit().putInt(Constants.prefs_selected_theme, b).apply()
    }

    fun getSelectedThemePosition(context: Context): Int {
        // Returns 8 when no theme has been chosen; the position is stored without checking it
        // against any list.
        return getSharedPrefs(context).getInt(Constants.prefs_selected_theme, 8)
    }


    /**
     * Night mode and auto night mode are separate flags, both defaulting to false; setting one
     * does not change the other.
     */
    fun isNightMode(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_night_mode, false)
    }

    fun setNightMode(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_night_mode, b).apply()
    }


    fun isAutoNightMode(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean(Constants.prefs_auto_night_mode, false)
    }

    fun setAutoNightMode(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_auto_night_mode, b).apply()
    }

    fun isPrayerTimesExpand(context: Context): Boolean {
        // Defaults to true, so the prayer-times section reads as expanded until stored otherwise.
        return getSharedPrefs(context).getBoolean(Constants.prefs_prayer_times_expand, true)
    }

    fun setPrayerTimesExpand(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean(Constants.prefs_prayer_times_expand, b).apply()
    }


    /**
     * Uses the literal key "auto_start" rather than a Constants key, and defaults to false.
     */
    fun isAutoStart(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean("auto_start", false)
    }

    fun setAutoStart(context: Context, b: Boolean) {
        getSharedPrefs(context).edit().putBoolean("auto_start", b).apply()
    }

}

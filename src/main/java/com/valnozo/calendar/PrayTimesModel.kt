/*
 * Holds one day's prayer schedule as mutable, unparsed strings: title, weekday, Gregorian and
 * Hijri dates, and six times.
 */
package com.valnozo.calendar

data class PrayTimesModel(
    var id: Int,
    var title: String,
    var day: String,
    var greDate: String,
    var hijriDate: String,
    var fajrTime: String,
    var sunriseTime: String,
    var dhurTime: String,
    var asrTime: String,
    var magribTime: String,
    var ishaTime: String
)

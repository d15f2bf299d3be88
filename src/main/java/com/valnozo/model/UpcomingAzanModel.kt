/*
 * Mutable data holder pairing a labelled, numbered time with millisecond totals and countdown text
 * fields.
 */
package com.valnozo.model

import java.util.Date

/**
 * Defaults show "---" and "00" placeholders, and time defaults to the moment of construction.
 */
data class UpcomingAzanModel(
    var prayer: String = "---",
    var number: Int = 0,
    var time: Date = Date(),
    var totalMillis: Long = 0L,
    var remainingMillis: Long = 0L,
    var hoursLeft: String = "00",
    var minutesLeft: String = "00",
    var secondsLeft: String = "00"
)

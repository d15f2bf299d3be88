/*
 * Holds one event row's data; upcoming defaults to false.
 */
package com.valnozo.calendar

data class EventsModel (
var id: Int,
var hijriYear: String,
var eventName: String,
var hijriDate: String,
var greDate: String,
var upcoming: Boolean = false
)

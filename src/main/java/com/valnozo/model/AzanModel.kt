/*
 * Mutable data holder for seven time values, each kept as a String.
 */
package com.valnozo.model

data class AzanModel(
    var fajrTime: String,
    var sunriseTime: String,
    var dhurTime: String,
    var asrTime: String,
    var sunsetTime: String,
    var magribTime: String,
    var ishaTime: String)

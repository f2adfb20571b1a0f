/*
 * Groups four string values that the referrer receiver saves and reloads together.
 */
package com.ZensaRix.Deluxe.model

data class DataRecord(
    val secondValue: String,
    val thirdValue: String,
    val fourthValue: String,
    val fifthValue: String
)

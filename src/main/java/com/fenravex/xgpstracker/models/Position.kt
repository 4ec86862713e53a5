package com.fenravex.xgpstracker.models

import com.google.gson.annotations.SerializedName

/** createdAt is in epoch seconds. */
data class Position(
    val lat: Double,
    val lng: Double,
    val accuracy: Float,
    @SerializedName("created_at") val createdAt: Long
)

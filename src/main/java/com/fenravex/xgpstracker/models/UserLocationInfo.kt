/*
 * A group member's last known location; it is Serializable, so it can be put into a Bundle or
 * Intent extra.
 */
package com.fenravex.xgpstracker.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserLocationInfo(
    val id: Int,
    val name: String,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    @SerializedName("created_at") val createdAt: Long = 0
) : Serializable

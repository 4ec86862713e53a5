/*
 * A group from the backend; admin_id maps to adminId, and code may be absent.
 */
package com.fenravex.xgpstracker.models

import com.google.gson.annotations.SerializedName

data class GroupsResponse(
    val id: Int,
    val name: String,
    val code: String? = null,
    @SerializedName("admin_id") val adminId: Int = 0
)

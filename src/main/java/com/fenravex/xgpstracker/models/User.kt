/*
 * A user's profile; every field has a default value.
 */
package com.fenravex.xgpstracker.models

data class User(val id: Int = 0, val name: String = "", val email: String = "")

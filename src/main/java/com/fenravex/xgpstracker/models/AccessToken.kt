/*
 * The login reply; the token is read from the access_token key.
 */
package com.fenravex.xgpstracker.models

import com.google.gson.annotations.SerializedName

data class AccessToken(@SerializedName("access_token") val accessToken: String?, val user: User?)

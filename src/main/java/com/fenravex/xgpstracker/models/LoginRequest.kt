/*
 * Credentials sent as the JSON body of the login call.
 */
package com.fenravex.xgpstracker.models

data class LoginRequest(val email: String, val password: String)

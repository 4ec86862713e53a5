/*
 * Passes group lookups straight to ApiService as suspend calls, adding no caching or error
 * handling.
 */
package com.fenravex.xgpstracker.database.repositories

import com.fenravex.xgpstracker.network.ApiService

class MyLocationRepository(private val apiService: ApiService) {
    suspend fun getUserJoinedGroups() = apiService.getUserJoinedGroups()

    suspend fun getGroupUsers(id: Int) = apiService.getGroupUsers(id)
}

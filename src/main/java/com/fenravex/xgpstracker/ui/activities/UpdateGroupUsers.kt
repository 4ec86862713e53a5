/*
 * Logs the received user locations, then hands the whole list to usersAdapter.setListOfUsers.
 */
package com.fenravex.xgpstracker.ui.activities

import android.util.Log
import com.fenravex.xgpstracker.models.UserLocationInfo

internal suspend fun MainActivity.updateGroupUsers(list: List<UserLocationInfo>){
    Log.d(TAG, "setupGroupUsersBottomDialog: $list")
    usersAdapter.setListOfUsers(list)
}

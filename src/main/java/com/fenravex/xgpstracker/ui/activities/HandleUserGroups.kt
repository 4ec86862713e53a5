/*
 * Passes the first group's id to initGroupUsersList only if any group exists, and always logs the
 * list.
 */
package com.fenravex.xgpstracker.ui.activities

import android.util.Log
import com.fenravex.xgpstracker.models.GroupsResponse

internal suspend fun MainActivity.handleUserGroups(groups: List<GroupsResponse>){
    if (groups.isNotEmpty()){
        initGroupUsersList(groups[0].id)
    }
    Log.i(TAG, "initUserGroups: $groups")
}

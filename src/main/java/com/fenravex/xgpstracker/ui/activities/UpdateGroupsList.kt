/*
 * Refreshes the adapter's groups and defaults the selection to the first group.
 */
package com.fenravex.xgpstracker.ui.activities

import com.fenravex.xgpstracker.models.GroupsResponse
import com.fenravex.xgpstracker.ui.adapters.GroupListAdapter

internal suspend fun MainActivity.updateGroupsList(
    groupListAdapter: GroupListAdapter,
    list: List<GroupsResponse>
){
    groupListAdapter.setListOfGroups(list)
    // Only a selectedGroup of 0 is overwritten, so any other value survives list refreshes.
    if (list.isNotEmpty() && myLocationViewModel.selectedGroup == 0){
        myLocationViewModel.selectedGroup = list[0].id
    }
}

/*
 * Holds the groups the user has joined and the members of a chosen group for the location screen.
 * Coroutines in viewModelScope fetch them through MyLocationRepository. The lists are exposed as
 * StateFlows that start empty, and progress tracks only the groups load.
 */
package com.fenravex.xgpstracker.ui.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenravex.xgpstracker.database.repositories.MyLocationRepository
import com.fenravex.xgpstracker.models.GroupsResponse
import com.fenravex.xgpstracker.models.UserLocationInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MyLocationViewModel(private val repository: MyLocationRepository) : ViewModel() {
    /** The group whose users are shown; 0 = none chosen yet. */
    var selectedGroup: Int = 0

    private val _userJoinedGroups = MutableStateFlow<List<GroupsResponse>>(emptyList())
    val userJoinedGroups: StateFlow<List<GroupsResponse>> = _userJoinedGroups

    private val _groupUsers = MutableStateFlow<List<UserLocationInfo>>(emptyList())
    val groupUsers: StateFlow<List<UserLocationInfo>> = _groupUsers

    private val _progress = MutableLiveData<Boolean>()
    val progress: LiveData<Boolean> = _progress

    fun getUserJoinedGroups() {
        _progress.value = true
        viewModelScope.launch {
            // A thrown error or a null body, as on a non-2xx reply, leaves the last list in place.
            runCatching { repository.getUserJoinedGroups().body() }.getOrNull()?.let { groups ->
                // Stored before publishing, so collectors load the users of the selected group.
                if (selectedGroup == 0 && groups.isNotEmpty()) selectedGroup = groups[0].id
                _userJoinedGroups.value = groups
            }
            // Cleared whether or not the load succeeded.
            _progress.value = false
        }
    }

    fun getGroupUsers(id: Int) {
        viewModelScope.launch {
            // On failure the previous members stay shown.
            runCatching { repository.getGroupUsers(id).body() }.getOrNull()?.let { _groupUsers.value = it }
        }
    }
}

class MyLocationViewModelFactory(private val repository: MyLocationRepository) : ViewModelProvider.Factory {
    /**
     * Returns a MyLocationViewModel for whatever class is requested, so the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MyLocationViewModel(repository) as T
}

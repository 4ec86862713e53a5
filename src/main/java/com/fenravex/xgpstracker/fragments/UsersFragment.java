/*
 * Lists the members of one group, with their location info, in a RecyclerView and moves the
 * History pager forward when one is tapped. The group id comes from newInstance's arguments. The
 * pager's view id comes from "viewPagerId", which the creator must also put into the arguments
 * because newInstance does not. The host activity must implement OnUserItemClickListener.
 */
package com.fenravex.xgpstracker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenravex.xgpstracker.App;
import com.fenravex.xgpstracker.R;
import com.fenravex.xgpstracker.TokenManager;
import com.fenravex.xgpstracker.models.UserLocationInfo;
import com.fenravex.xgpstracker.network.ApiService;
import com.fenravex.xgpstracker.network.RetrofitBuilder;
import com.fenravex.xgpstracker.ui.adapters.UsersListAdapter;

import java.util.List;

import kotlin.Unit;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Second History page: the users of the group in "groupId"; a tap opens the user's map. */
public class UsersFragment extends Fragment {

	public interface OnUserItemClickListener {
		void onUserSelected(int userId);
	}

	public static UsersFragment newInstance(int groupId) {
		UsersFragment f = new UsersFragment();
		Bundle b = new Bundle();
		b.putInt("groupId", groupId);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_history_list, container, false);
		// The activity hears of the user before the pager moves one page; a host that does not
		// implement the listener makes the cast throw.
		UsersListAdapter adapter = new UsersListAdapter(requireContext(), u -> {
			((OnUserItemClickListener) requireActivity()).onUserSelected(u.getId());
			ViewPager vp = requireActivity().findViewById(requireArguments().getInt("viewPagerId"));
			vp.setCurrentItem(vp.getCurrentItem() + 1);
			return Unit.INSTANCE;
		}, null);
		rv.setLayoutManager(new LinearLayoutManager(requireContext()));
		rv.setAdapter(adapter);
		// Each view creation fetches the member list again with the stored token.
		RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(App.prefs))
				.getGroupUsersCall(requireArguments().getInt("groupId"))
				.enqueue(new Callback<List<UserLocationInfo>>() {
					@Override
					public void onResponse(@NonNull Call<List<UserLocationInfo>> call, @NonNull Response<List<UserLocationInfo>> response) {
						// A failed or empty reply keeps the current rows and shows nothing.
						if (response.isSuccessful() && response.body() != null) adapter.setListOfUsers(response.body());
					}

					@Override
					public void onFailure(@NonNull Call<List<UserLocationInfo>> call, @NonNull Throwable t) {
						// isAdded guards requireContext, which throws once the fragment is
						// detached.
						if (isAdded()) Toast.makeText(requireContext(), R.string.no_net, Toast.LENGTH_SHORT).show();
					}
				});
		return rv;
	}
}

/*
 * Lists the signed-in user's groups in a RecyclerView, fetched with the stored token, and moves
 * the History pager forward when a group is chosen. The hosting activity must implement
 * OnGroupItemClickListener, and the arguments must hold "viewPagerId", the id of the pager view in
 * that activity. Choosing a group tells the activity first and then moves the pager one page on.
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
import com.fenravex.xgpstracker.models.GroupsResponse;
import com.fenravex.xgpstracker.network.ApiService;
import com.fenravex.xgpstracker.network.RetrofitBuilder;
import com.fenravex.xgpstracker.ui.adapters.GroupListAdapter;

import java.util.List;

import kotlin.Unit;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** First History page: the joined groups; a tap opens the group's users on the next page. */
public class HistoryGroupsList extends Fragment {

	public interface OnGroupItemClickListener {
		void onGroupSelected(int groupId);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_history_list, container, false);
		// Both adapter callbacks do the same thing; select returns Unit so these Java lambdas
		// satisfy the Kotlin function types.
		GroupListAdapter adapter = new GroupListAdapter(g -> select(g.getId()), g -> select(g.getId()));
		rv.setLayoutManager(new LinearLayoutManager(requireContext()));
		rv.setAdapter(adapter);
		RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(App.prefs)).getUserGroups()
				.enqueue(new Callback<List<GroupsResponse>>() {
					@Override
					public void onResponse(@NonNull Call<List<GroupsResponse>> call, @NonNull Response<List<GroupsResponse>> response) {
						// An unsuccessful reply or an empty body leaves the list as it was and
						// shows no message.
						if (response.isSuccessful() && response.body() != null) adapter.setListOfGroups(response.body());
					}

					@Override
					public void onFailure(@NonNull Call<List<GroupsResponse>> call, @NonNull Throwable t) {
						// The callback can arrive after the fragment is detached; the isAdded
						// check keeps requireContext from throwing then.
						if (isAdded()) Toast.makeText(requireContext(), R.string.no_net, Toast.LENGTH_SHORT).show();
					}
				});
		return rv;
	}

	private Unit select(int groupId) {
		// Found first: a reset in onGroupSelected removes this page.
		ViewPager vp = requireActivity().findViewById(requireArguments().getInt("viewPagerId"));
		((OnGroupItemClickListener) requireActivity()).onGroupSelected(groupId);
		// The cast above throws ClassCastException if the host activity does not implement the
		// listener.
		vp.setCurrentItem(vp.getCurrentItem() + 1);
		return Unit.INSTANCE;
	}
}

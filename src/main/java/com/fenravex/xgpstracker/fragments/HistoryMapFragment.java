/*
 * Loads one user's position list from the server and draws it as a polyline ending in a car
 * marker, with the camera centred on the latest point. The network reply and the map can arrive in
 * either order, so each stores its result in a field and calls draw, which does nothing until both
 * are present. onDestroyView drops the map, so a late reply does not draw into a released view.
 */
package com.fenravex.xgpstracker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fenravex.xgpstracker.App;
import com.fenravex.xgpstracker.R;
import com.fenravex.xgpstracker.TokenManager;
import com.fenravex.xgpstracker.models.Position;
import com.fenravex.xgpstracker.network.ApiService;
import com.fenravex.xgpstracker.network.RetrofitBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Last History page: the position history of the user in "userId" drawn on a map. */
public class HistoryMapFragment extends Fragment implements OnMapReadyCallback {
	/**
	 * Set only by a successful reply; it stays null until then and is exposed through
	 * getPositions.
	 */
	private List<Position> positions;
	/**
	 * Non-null only between onMapReady and onDestroyView.
	 */
	private GoogleMap map;

	public static HistoryMapFragment newInstance(int userId) {
		HistoryMapFragment f = new HistoryMapFragment();
		Bundle b = new Bundle();
		b.putInt("userId", userId);
		f.setArguments(b);
		return f;
	}

	public List<Position> getPositions() {
		return positions;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history_map, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		// The child map survives a page's view being rebuilt; it is created only once.
		SupportMapFragment mf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.historyMap);
		if (mf == null) {
			mf = SupportMapFragment.newInstance();
			getChildFragmentManager().beginTransaction().replace(R.id.historyMap, mf).commit();
		}
		mf.getMapAsync(this);
		// The request runs on every view creation, so returning to the page fetches the history
		// again.
		RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(App.prefs))
				.getUserPositions(requireArguments().getInt("userId"))
				.enqueue(new Callback<List<Position>>() {
					@Override
					public void onResponse(@NonNull Call<List<Position>> call, @NonNull Response<List<Position>> response) {
						if (response.isSuccessful() && response.body() != null) {
							positions = response.body();
							draw();
						}
					}

					@Override
					public void onFailure(@NonNull Call<List<Position>> call, @NonNull Throwable t) {
						if (isAdded()) Toast.makeText(requireContext(), R.string.no_net, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onMapReady(@NonNull GoogleMap googleMap) {
		map = googleMap;
		draw();
	}

	@Override
	public void onDestroyView() {
		map = null;
		super.onDestroyView();
	}

	private void draw() {
		// If either half is missing or the list is empty, draw returns early; the second of the
		// two callbacks then does the drawing.
		if (map == null || positions == null || positions.isEmpty()) return;
		PolylineOptions line = new PolylineOptions();
		for (Position p : positions) line.add(new LatLng(p.getLat(), p.getLng()));
		// The last point in the list is taken as the current position: with positions A, B, C the
		// line runs A to B to C, and the marker and camera sit on C.
		LatLng last = line.getPoints().get(line.getPoints().size() - 1);
		// Clearing first keeps a second draw, from the other callback, from stacking a duplicate
		// line and marker.
		map.clear();
		map.addPolyline(line);
		map.addMarker(new MarkerOptions().position(last).icon(BitmapDescriptorFactory.fromResource(R.drawable.car_loc)));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 15));
	}
}

/*
 * Tracks the device on a map and lets the user save the current position as a named object, pick a
 * saved one, and see the live distance to it. Saved objects are JSON strings with description,
 * lat, lng and date fields in the "OBJECT_LOCATION" preferences. Picking one in showDescList, or a
 * save reported back through updateResult, sets objLat/objLng, shows its date and address and adds
 * a marker. The location callback writes lat, lng and accuracy, which the save actions pass to
 * SaveLocationDialog, and reads objLat/objLng to show the distance.
 */
package com.fenravex.xgpstracker;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenravex.xgpstracker.utils.AdsManager;
import com.fenravex.xgpstracker.utils.GpsUtils;
import com.fenravex.xgpstracker.utils.SaveLocationDialog;
import com.fenravex.xgpstracker.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class FindObject extends MyBaseActivity 	implements  OnMapReadyCallback,LocationListener,
		SaveLocationDialog.SaveLocationDialogListener {

private ConstraintLayout clContainer;
	private TextView tvAccuracy,tvDistanceTo,tvAddr,tvDateTime,
			tvObjectsList;
	private FloatingActionButton fab;
	private FusedLocationProviderClient locationClient;
	private LocationCallback  locationCallback;
	/**
	 * Latest fix from the location callback; stays 0 until the first result arrives, and that 0 is
	 * what a save made before then would record.
	 */
	private double lat;
	private double lng;
	private float accuracy;
	/**
	 * Saved time of the selected object in seconds since the epoch, as stored in its JSON.
	 */
	private long date;
	/**
	 * Position of the selected object; 0 in either coordinate means no object is selected, which
	 * turns off the distance display in the callback.
	 */
	private double objLng,objLat;
	private Calendar calendar;
	private BottomNavigationView bottomNav;
	private LocationRequest mLocationRequest ;
	/**
	 * Preferred gap between updates in milliseconds: 6 * 1000 = 6000.
	 */
	private long UPDATE_INTERVAL = 6 * 1000;  /* 6 secs */
	private long FASTEST_INTERVAL = 2000; /* 2 sec */
	/**
	 * One Bundle is reused for every save; each tap overwrites the same four keys before the
	 * dialog is created.
	 */
	private Bundle bundle = new Bundle();
	private boolean permissionGranted = false;
	private String TAG = "FindObjectActivity";
	private TokenManager tokenManager;
	private GoogleMap mMap;

	private AdView adView;
	private FrameLayout adContainerView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_object);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle("xGps Tracker");
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

			// Slide from the bottom is used for the exit, enter and reenter transitions.
			Slide exitSlide = new Slide(Gravity.BOTTOM);


			getWindow().setExitTransition(exitSlide);
			Slide enterSlide = new Slide(Gravity.BOTTOM);

			getWindow().setEnterTransition(enterSlide);
			getWindow().setReenterTransition(enterSlide);


		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});

		adContainerView = findViewById(R.id.flAdView);
		// Create an AdView and set the ad unit ID on it.
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));

		adContainerView.addView(adView);
		// The banner is loaded into a container found in this layout, so a missing flAdView would
		// fail at addView.
		AdsManager.loadBanner(this,adView,false);

		// The permission request is asynchronous; its answer arrives in
		// onRequestPermissionsResult, after the location calls below have already run.
		Utils.getLocationPermission(this);
		GpsUtils.turnOnLocation(this);

		if(mapFragment != null)
			mapFragment.getMapAsync(this);
		locationClient = LocationServices.getFusedLocationProviderClient(this);
		calendar = Calendar.getInstance();
		tvAccuracy = findViewById(R.id.tvAccuracy);
		tvDistanceTo = findViewById(R.id.tvDistanceToObject);
		bottomNav = findViewById(R.id.bottomNav);
		tvAddr = findViewById(R.id.tvAddrObj);
		tvDateTime = findViewById(R.id.tvTime);
		tvObjectsList = findViewById(R.id.tvObjectsLocationsList);
		clContainer = findViewById(R.id.clContainer);
		fab = findViewById(R.id.fabAddObject);

		tvAccuracy.setVisibility(View.VISIBLE);
		tvDistanceTo.setVisibility(View.GONE);
		// The "prefs" file backs the token store and is separate from the "OBJECT_LOCATION" file
		// that holds saved objects.
		SharedPreferences preferences = getSharedPreferences("prefs",Context.MODE_PRIVATE);
		tokenManager = TokenManager.getInstance(preferences);
		String accessToken = tokenManager.getToken().getAccessToken();
		// The activity is not finished here, so the rest of onCreate still runs and this screen
		// stays beneath Login on the back stack.
		if(accessToken== null){
			Toast.makeText(this, getString(R.string.need_sign_in), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this,Login.class);
			startActivity(intent,ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
		}
		// Both calls return without doing anything if neither location permission is held at this
		// moment; onRequestPermissionsResult makes them again once it is granted.
		getLastLocation();
		startLocationUpdates();

		bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull  MenuItem item) {

				if(item.getItemId() == R.id.addNew){
					// When Utils.checkGpStatus returns false, GpsUtils.turnOnLocation is called
					// instead and no dialog opens.
					if(Utils.checkGpStatus(FindObject.this)){

						// These are the values the location callback wrote most recently, not a
						// fresh fix.
						bundle.putFloat("accuracy",accuracy);
						bundle.putDouble("lat",lat);
						bundle.putDouble("lng",lng);
						// The date is stored in seconds, e.g. 1700000000123 ms / 1000 =
						// 1700000000, read at the time of the tap.
						bundle.putLong("date",Calendar.getInstance().getTimeInMillis()/1000);
						SaveLocationDialog.newInstance(bundle).show(getSupportFragmentManager(), null);
					}else GpsUtils.turnOnLocation(FindObject.this);
				}
				if(item.getItemId() == R.id.delete){
					// The placeholder text means no object is selected, so there is nothing to
					// delete.
					if(tvObjectsList.getText().equals(getString(R.string.select_object_desc))) return true;
					new  AlertDialog.Builder(FindObject.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.dialog_delete_title))
							.setMessage(getString(R.string.dialog_delete_message))
							.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences preferences = getSharedPreferences("OBJECT_LOCATION",MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences.edit();
									// The displayed description is used as the preferences key to
									// remove.
									editor.remove(tvObjectsList.getText().toString());
									editor.apply();
									// Zeroing the object coordinates makes the callback's non-zero
									// check fail, so distance updates stop.
									objLng = 0;
									objLat = 0;
									tvDistanceTo.setText("");
									tvAddr.setText(R.string.no_addr);
									tvDateTime.setText("");
									tvDistanceTo.setVisibility(View.GONE);
									tvAccuracy.setVisibility(View.VISIBLE);
									if(mMap != null)
									mMap.clear();
									tvObjectsList.setText(getString(R.string.select_object_desc));
								}
							})
							.setNegativeButton(getString(R.string.cancel),null)
					.show();

				}
				return true;
			}
		});

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.checkGpStatus(FindObject.this)){

					bundle.putFloat("accuracy",accuracy);
					bundle.putDouble("lat",lat);
					bundle.putDouble("lng",lng);
					bundle.putLong("date",Calendar.getInstance().getTimeInMillis()/1000);
					// This path differs from the bottom-navigation save only by setting
					// App.show_dialog to 1 before showing the dialog.
					App.show_dialog = 1;
					SaveLocationDialog.newInstance(bundle).show(getSupportFragmentManager(), null);
				}else GpsUtils.turnOnLocation(FindObject.this);
			}
		});
		tvObjectsList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDescList(getObjectsDesc());
			}
		});

	}



	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A null callback means startLocationUpdates returned early for lack of permission;
		// calling it and onMapReady again enables updates and the my-location layer once
		// permission exists.
		if(locationCallback == null){
			getLastLocation();
			startLocationUpdates();
			if(mMap != null) onMapReady(mMap);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// setMyLocationEnabled needs a location permission, so the layer and map controls stay off
		// when neither is held.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
			return;
		}
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
	}

	protected void startLocationUpdates() {

		// Create the location request to start receiving updates
		mLocationRequest = new LocationRequest();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		// Reused as the target point for every result; only its latitude and longitude are set,
		// from objLat/objLng, each time.
		final Location location = new Location("");
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
			return;
		}


		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				// Each result overwrites lat, lng and accuracy, which the save actions read later.
				lat = locationResult.getLastLocation().getLatitude();
				lng = locationResult.getLastLocation().getLongitude();
				accuracy = locationResult.getLastLocation().getAccuracy();
				location.setLatitude(objLat);
				location.setLongitude(objLng);
				// Threshold of 15 m: an accuracy of 20.3 shows orange-red, 8.0 shows green.
				if(locationResult.getLastLocation().getAccuracy() > 15){
					tvAccuracy.setTextColor(getResources().getColor(R.color.orange_red));
				}else {
					tvAccuracy.setTextColor(getResources().getColor(R.color.green2));
				}
				// Two decimals in the default locale, e.g. 7.456 becomes "7.46 m".
				tvAccuracy.setText(getString(R.string.accuracy)+" "+String.format("%.2f",locationResult.getLastLocation().getAccuracy())+" m");
				if(objLng != 0 && objLat != 0 && !tvObjectsList.getText().equals(R.string.select_object_desc)){
					tvAccuracy.setVisibility(View.GONE);
					tvDistanceTo.setVisibility(View.VISIBLE);
					// Metres rounded to an int; 2750 gives 2750 / 1000 = 2 km by integer division,
					// while 999 stays "999 m".
					int distance = Math.round(locationResult.getLastLocation().distanceTo(location));
					if(distance >= 1000){
						int dk = distance/1000;
						tvDistanceTo.setText(dk+" km");
					}else tvDistanceTo.setText(distance+" m");

					}
				onLocationChanged(locationResult.getLastLocation());
			}
		};
		// With a null Looper the callback runs on the calling thread's Looper, here the main
		// thread, which lets it set the TextViews directly.
		locationClient.requestLocationUpdates(
				mLocationRequest, locationCallback, null /* Looper */);
	}


	// get current Location only once
	public void getLastLocation(){
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
			return;
		}
			// The task may yield null when no last location is cached, in which case nothing is
			// passed on.
			locationClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location loc) {
							if(loc != null){
								onLocationChanged(loc);
							}

						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							e.printStackTrace();
						}
					});




	}


	/**
	 * A missing key yields an empty string, which Gson parses to null rather than an object.
	 */
	public JsonObject getObjectLocation(String desc){
		SharedPreferences preferences = getSharedPreferences("OBJECT_LOCATION",MODE_PRIVATE);
		String json = preferences.getString(desc,"");
		return new Gson().fromJson(json,JsonObject.class);
	}

	/**
	 * Lists every key in "OBJECT_LOCATION" in the map's iteration order; the array is empty when
	 * nothing is saved.
	 */
	public String[] getObjectsDesc(){
		ArrayList<String> array = new ArrayList<>();
		SharedPreferences preferences = getSharedPreferences("OBJECT_LOCATION",MODE_PRIVATE);
		Map<String,?> objects = preferences.getAll();
		for(Map.Entry<String,?> entry : objects.entrySet()){
			array.add(entry.getKey());
		}
		return  array.toArray(new String[array.size()]);
	}

	@Override
	protected void onDestroy() {
		// Updates are removed only if they were started, since locationCallback stays null when
		// permission was missing.
		if(locationClient != null && locationCallback !=null)
		locationClient.removeLocationUpdates(locationCallback);
		locationCallback = null;
		locationClient = null;
		adView.destroy();
		super.onDestroy();
	}

	private void showDescList(String[] list){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_object_desc));
		// With no saved objects the method returns before showing anything, so no dialog appears.
		if(list == null || list.length <= 0) return;
		builder.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
					JsonObject object = getObjectLocation(list[i]);
					tvObjectsList.setText(object.get("description").getAsString());
					objLat = object.get("lat").getAsDouble();
					objLng = object.get("lng").getAsDouble();
					date = object.get("date").getAsLong();
					// A date of 0 or less leaves the previous date text in place.
					if(date > 0){
						Calendar c = Calendar.getInstance();
						// Seconds back to milliseconds: 1700000000 becomes 1700000000000.
						c.setTimeInMillis(date*1000);
						// HH is the 24-hour clock, so 14:05 shows as 14:05:00.
						String dateTime = DateFormat.format("dd-MM-yyyy HH:mm:ss",c).toString();
						tvDateTime.setText(dateTime);
					}
					List<Address> addresses = GpsUtils.getAddress(FindObject.this,objLat,objLng);
					// When GpsUtils returns no address, tvAddr keeps its previous text.
					if(addresses != null && addresses.size()>0)
						tvAddr.setText(addresses.get(0).getAddressLine(0));
					tvObjectsList.setText(object.get("description").getAsString());

					if(mMap != null){
						// The marker is added alongside any already on the map; only the delete
						// action clears them.
						mMap.addMarker(new MarkerOptions()
								.position(new LatLng(objLat,objLng))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_loc))
								.title(tvObjectsList.getText().toString()));
						// Centres on the object at zoom level 12.
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(objLat,objLng),12));
					}
			}
		});
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void updateResult(String jsonObject) {
		JsonObject json =  new Gson().fromJson(jsonObject,JsonObject.class);
		objLat = json.get("lat").getAsDouble();
		objLng = json.get("lng").getAsDouble();
		date = json.get("date").getAsLong();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date*1000);
		String dateTime = DateFormat.format("dd-MM-yyyy HH:mm:ss",c).toString();
		tvDateTime.setText(dateTime);
		tvObjectsList.setText(json.get("description").getAsString());
		List<Address> addresses = GpsUtils.getAddress(FindObject.this,objLat,objLng);
		if(addresses != null && addresses.size()>0)
			tvAddr.setText(addresses.get(0).getAddressLine(0));

		if(mMap != null){
			mMap.addMarker(new MarkerOptions()
					.position(new LatLng(objLat,objLng))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_loc))
					.title(tvObjectsList.getText().toString()));
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(objLat,objLng),12));
		}

	}
}

/*
 * Shows a map of per-country user counts. onCreate registers a WebServiceBroadcast receiver and
 * attaches a SupportMapFragment. Once the map is ready, getAvailableUsers starts
 * NetworkHandlerService with the method name "available-users". The reply reaches
 * onSuccessReceived, which parses the "userInfo" array into UserInfoEntity objects and passes them
 * to drawMapData, which adds one bitmap marker per entry. mMarkersHashMap links each added Marker
 * to a MyMarker so the info-window adapter can fill its popup, and the receiver registered in
 * onCreate is unregistered in onDestroy.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixreVio.bean.MyMarker;
import com.ixreVio.bean.UserInfoEntity;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IUVMapActivity extends FragmentActivity implements View.OnClickListener, WebServiceBroadcast.ResultListener, OnMapReadyCallback{

	private GoogleMap mGoogleMap;
	/**
	 * Filled by drawMapData and read by MarkerInfoWindowAdapter. It is recreated on each
	 * drawMapData call, so only markers from the latest reply resolve to a MyMarker.
	 */
	private HashMap<Marker, MyMarker> mMarkersHashMap;
	public FragmentManager mFragmentManager;
	private WebServiceBroadcast receiver;
	private SupportMapFragment supportMapFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The listener is set before registering so any broadcast the receiver gets is forwarded
		// to onSuccessReceived or onErrorReceived. From API 33 (TIRAMISU) a runtime receiver must
		// state whether it is exported, and RECEIVER_NOT_EXPORTED limits delivery to broadcasts
		// from this app.
		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));
		findViewById(R.id.back_btn).setOnClickListener(this);

		// The fragment is only created here; initilizeMap places it into R.id.map, which needs
		// mFragmentManager to be set first.
		supportMapFragment = SupportMapFragment.newInstance();
		mFragmentManager = getSupportFragmentManager();

		initilizeMap();

	}

	/**
	 * Places the map fragment and requests the map asynchronously.
	 * */
	public void initilizeMap() {

		try {
			// The callback is registered before the fragment is attached, and onMapReady fires
			// once the fragment's map exists. Any exception here is only printed.
			supportMapFragment.getMapAsync(this);
			mFragmentManager.beginTransaction().replace(R.id.map, supportMapFragment).commit();

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stored before getAvailableUsers runs, because that method and drawMapData both draw on
		// mGoogleMap.
		mGoogleMap=googleMap;
		try {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
			getAvailableUsers();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (googleMap == null) {
			Toast.makeText(getApplicationContext(),
					"Sorry! unable to create maps", Toast.LENGTH_SHORT)
					.show();
		}

	}

	private void getAvailableUsers()
	{

		// Without a connection only a toast is shown: no service is started and the camera is not
		// moved.
		if(Utils.isConnectingToInternet(IUVMapActivity.this)){
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			try{
				NetworkHandlerService service=new NetworkHandlerService();
				// The service instance is used only for getClass(). onSuccessReceived checks its
				// method argument against the same "available-users" string put in the extras
				// here.
				Intent intent=new Intent(getApplicationContext(), service.getClass());
				Bundle bundle=new Bundle();
				bundle.putString("methodName", "available-users");
				intent.putExtras(bundle);
				startService(intent);

			}catch(Exception e){
				e.printStackTrace();
			}
			// Moves to latitude 21, longitude 78 at zoom 2, a near-world view, without waiting for
			// the reply.
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(21, 78), 2.0f) );

		}else{
			Toast.makeText(IUVMapActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
			break;

		default:
			break;
		}

	}

	@Override
	public void onErrorReceived(String msg) {
		// Only hides the spinner; the map keeps whatever markers it already has.
		findViewById(R.id.progressBar).setVisibility(View.GONE);
	}


	@Override
	public void onSuccessReceived(JSONObject jsonObject, String method) {

		findViewById(R.id.progressBar).setVisibility(View.GONE);

		if(jsonObject!=null){

			try{
				// A status other than SUCCESS (case ignored) shows the server's "message" in a
				// dialog. A missing key or a failed cast is caught below and only printed.
				if(jsonObject.getString("status").equalsIgnoreCase("SUCCESS")){

					if(method.equalsIgnoreCase("available-users")){
						List<UserInfoEntity>	mUserInfoList = new ArrayList<UserInfoEntity>();
						JSONArray userInfoarray=jsonObject.getJSONArray("userInfo");
						// Each field is read with getString, so one missing key throws and
						// abandons the whole list. Latitude and longitude stay strings until
						// drawMapData parses them.
						if(userInfoarray!=null && userInfoarray.length()>0){
							for(int i=0;i<userInfoarray.length();i++){
								JSONObject sentiment=(JSONObject) userInfoarray.get(i);
								UserInfoEntity userinfoentity=new UserInfoEntity();
								userinfoentity.setActiveUsers(sentiment.getString("activeUsers"));
								userinfoentity.setCountry(sentiment.getString("country"));
								userinfoentity.setInactiveUsers(sentiment.getString("inactiveUsers"));
								userinfoentity.setLatitude(sentiment.getString("latitude"));
								userinfoentity.setLongitude(sentiment.getString("longitude"));
								mUserInfoList.add(userinfoentity);
							}
						}
						// An empty array adds no markers, so earlier markers and mMarkersHashMap
						// stay as they are.
						if(mUserInfoList.size()>0)
							drawMapData(mUserInfoList);

					}
				}else{
					Utils.showFailureDialog(IUVMapActivity.this, jsonObject.getString("message"));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private void drawMapData(List<UserInfoEntity> allUserInfo) {
		if(allUserInfo!=null){
			LatLng sydney = null;
			// Each marker's icon is a bitmap rendered from custom_marker_layout rather than a
			// default pin.
			mMarkersHashMap = new HashMap<Marker, MyMarker>();
			for (int i = 0; i < allUserInfo.size(); i++) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.getInfoWindowAnchorU();

				// The try covers one entry, so an entry whose coordinates fail Double.parseDouble
				// is skipped and the loop goes on. For example, "12.5" parses, while "abc" throws
				// NumberFormatException.
				try {
					sydney = new LatLng(Double.parseDouble(allUserInfo.get(i).getLatitude()),Double.parseDouble(allUserInfo.get(i).getLongitude()));
					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View marker = li.inflate(R.layout.custom_marker_layout, null);
					TextView activeuser=(TextView)marker.findViewById(R.id.map_activeuser);
					activeuser.setText(""+allUserInfo.get(i).getInactiveUsers());
					Marker m = mGoogleMap.addMarker(new MarkerOptions()
							.position( sydney )
							.icon(BitmapDescriptorFactory.fromBitmap(IUVMapActivity.createDrawableFromView(this, marker))));
					MyMarker myMarker =  new MyMarker(allUserInfo.get(i).getCountry(),allUserInfo.get(i).getActiveUsers(),allUserInfo.get(i).getInactiveUsers());
					mMarkersHashMap.put(m, myMarker);
					// Set on each pass; the adapter reads mMarkersHashMap for whichever marker is
					// tapped.
					mGoogleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// sydney is non-null once any entry's coordinates parsed. The camera then goes to the
			// same fixed view used in getAvailableUsers.
			if(sydney!=null)
				mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(21, 78), 2.0f) );
		}
	}

	/**
	 * Renders an off-screen view to a bitmap. It lays the view out at the screen's pixel size,
	 * sizes the bitmap to the view's measured width and height, then draws into it. context must
	 * be an Activity because it is cast to reach the window manager.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Converts dp to px by density, adding 0.5 before truncation to round. For example, 10 dp at
	 * density 1.5 gives 15.0 + 0.5 = 15.5, cast to 15, and 3 dp at 1.5 gives 4.5 + 0.5 = 5.0, cast
	 * to 5.
	 */
	public static int convertToPixels(Context context, int nDP)
	{
		final float conversionScale = context.getResources().getDisplayMetrics().density;
		return (int) ((nDP * conversionScale) + 0.5f) ;
	}

	/**
	 * Returning null from getInfoWindow keeps the map's default frame. Only the inner content
	 * comes from getInfoContents, which looks up the tapped marker's MyMarker in mMarkersHashMap.
	 */
	public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {

			View v = getLayoutInflater().inflate(R.layout.infowindow_layout, null);
			MyMarker myMarker = mMarkersHashMap.get(marker);
               TextView countryname=(TextView)v.findViewById(R.id.map_countryname);
			TextView activeuser=(TextView)v.findViewById(R.id.map_activeuser);
			TextView totaluser=(TextView)v.findViewById(R.id.map_totaluser);
			countryname.setText(myMarker.getmLabel());
			activeuser.setText("Active Users - "+myMarker.getActive());
			totaluser.setText("Total Users - "+myMarker.getTotal());
			return v;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with reportActivityStart in onStart so each visible period is reported to
		// analytics.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}


	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration from onCreate before super.onDestroy, so no replies are
		// delivered to the finished activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}


}

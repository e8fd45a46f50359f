package ninja.pulse.locator.qibla.com.qiblalocator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import garin.artemiy.compassview.library.CompassView;
import garin.artemiy.compassview.library.a;

import java.util.Timer;
import java.util.TimerTask;

import ninja.pulse.locator.qibla.com.qiblalocator.location.LocationResolver;
import ninja.pulse.locator.qibla.com.qiblalocator.location.LocationStore;

/**
 * The activity is its own GoogleApiClient callback target and its own fused LocationListener, so
 * this and hostActivity are passed interchangeably to those APIs.
 */
public class MainActivity extends a implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/* *************************************************
	 * BEGINNING OF REGION

     /*This is for Location Detail on Title Bar*/
	public static TextView titleLocationText;
	/**
	 * Static, so they point to the views of the latest onCreate; the button and refresh handlers
	 * reset the text to your_loc_ and hide the image while a new location is fetched.
	 */
	public static ImageView titleLocationImage;

	/* *************************************************
	 * END OF REGION
	 ***************************************************/

	/* *************************************************
	 * BEGINNING OF REGION

     /*ads*/
	InterstitialAd interstitialAd;
	/**
	 * Null whenever no timer runs: onPause and onDestroy cancel and null it, and onResume starts a
	 * new one only when it is null.
	 */
	private Timer adTimer;

	/**
	 * Shows the interstitial first after delay ms, then every 55 s, but only when one is loaded.
	 * show() must run on the main thread, while TimerTask runs on the timer's own thread.
	 */
	private void startAdTimer(int delay) {
		adTimer = new Timer();
		TimerTask myTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (interstitialAd.isLoaded()) {
							interstitialAd.show();
						}
					}
				});

			}
		};

		// With the 30000 ms delay from setupAds, shows are tried at 30 s, 85 s, 140 s and so on;
		// with the 40000 ms delay from onResume, at 40 s, 95 s, 150 s.
		adTimer.scheduleAtFixedRate(myTask, delay, 55000);
	}

	/* *************************************************
	 * END OF REGION
	 ***************************************************/

	/* *************************************************
	 * BEGINNING OF REGION

     /*location*/
	MainActivity hostActivity;
	/**
	 * Latest accepted fix, or the stored one read in onCreate; null until either exists, which
	 * onCreate and onResume use to decide whether to connect.
	 */
	private Location lastLocation;
	/**
	 * Built only together with a new client in connectApiClient, so it holds the locationRequest
	 * of that call; checkLocationSettings builds its request from it.
	 */
	LocationSettingsRequest.Builder settingsRequestBuilder;
	private CompassView compassView;
	private final static int grayColor = Color.parseColor("#4f4f4f");
	private final static int whiteColor = Color.parseColor("#ffffff"); // color of background
	/**
	 * Null before the first connectApiClient and after promptEnableGps drops it; connectApiClient
	 * creates a client only when this is null.
	 */
	private GoogleApiClient locatorService;
	/**
	 * Static and shared; onCreate sets its coordinates only in the branch where the compass is
	 * shown.
	 */
	public static final Location kaabaLocation = new Location("");
	private LocationRequest locationRequest;

	/* *************************************************
	 * END OF REGION
	 ***************************************************/

	/* *************************************************
	 * BEGINNING OF REGION

     /*misc*/

	private static Context appContext;
	private View locationButton;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * True only while a pull-to-refresh fetch is pending; then the modal location dialog is
	 * skipped and the refresh spinner is the only progress sign. The location button and every
	 * accepted fix set it back to false.
	 */
	private boolean awaitingLocation;

	/* *************************************************
	 * END OF REGION
	 ***************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	/*initialization*/
		gpsDialogShown = false;
		appContext = getApplicationContext();
		hostActivity = this;
		// Constructed before LocationStore.getLocation is read further down; the instance itself
		// is not kept.
		new LocationStore(appContext);

		//hiding the title and status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		awaitingLocation=false;
		// Comes after requestWindowFeature, which Android accepts only before content is set.
		setContentView(R.layout.activity_main);

		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");


		locationButton=findViewById(R.id.location_click);
		titleLocationImage = findViewById(R.id.toolbar_title_location_image);
		titleLocationText = findViewById(R.id.toolbar_title_location);
		// Sets awaitingLocation false, unlike pull-to-refresh, so the modal dialog is used. A
		// connected client goes straight to the settings check; otherwise connectApiClient
		// connects and onConnected starts the check.
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				awaitingLocation=false;
				MainActivity.titleLocationText.setText(getString(R.string.your_loc_));
				titleLocationImage.setVisibility(View.GONE);
				if(compassView!=null){
					compassView.a(null, kaabaLocation, R.drawable.download);
				}
				if(locatorService!=null){
					if(locatorService.isConnected()) {
						checkLocationSettings();
					}
					else{
						connectApiClient();
					}
				}
				else{
					connectApiClient();
				}
			}
		});
		//creating swiperefreshlayout
		setupRefreshLayout();
		createLocationDialog();
		setupAds();

		lastLocation = LocationStore.getLocation();

		// When b.b returns false the message text is shown and compassView stays null, which is
		// why every later compassView call is guarded by a null check.
		if (!garin.artemiy.compassview.library.b.b(getApplicationContext())) {
			findViewById(R.id.message_textView).setVisibility(View.VISIBLE);
			findViewById(R.id.compassView1).setVisibility(View.GONE);
		} else {
			compassView = findViewById(R.id.compassView1);
			compassView.setVisibility(View.VISIBLE);
			kaabaLocation.setLatitude(21.42251);
			kaabaLocation.setLongitude(39.826168);


			// With no stored location a fresh fetch starts; with one, it is shown at once and its
			// city resolved without starting a fetch.
			if (lastLocation == null) {
			    /*
			     *If lastLocation is not available, connect the api and start detecting fresh...
			     */
				connectApiClient();
			} else {
				compassView.a(lastLocation, kaabaLocation, R.drawable.download);
				LocationResolver.resolveCity(this);
			}
		}
	}
	/**
	 * The refresh handler matches the location button handler except that it sets awaitingLocation
	 * true, so only the spinner, not the dialog, shows progress.
	 */
	private void setupRefreshLayout(){
		swipeRefreshLayout=findViewById(R.id.pull_to_refresh);
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#f55356"));
		swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		swipeRefreshLayout.setBackgroundColor(whiteColor);
		swipeRefreshLayout.setProgressBackgroundColorSchemeColor(whiteColor);

		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						awaitingLocation=true;
						MainActivity.titleLocationText.setText(getString(R.string.your_loc_));

						MainActivity.titleLocationImage.setVisibility(View.GONE);
						if(compassView!=null){
							compassView.a(null, kaabaLocation, R.drawable.download);
						}
						if(locatorService!=null){
							if(locatorService.isConnected()) {
								checkLocationSettings();
							}
							else{
								connectApiClient();
							}
						}
						else{
							connectApiClient();
						}
					}
				});

		// Calculate ActionBar height and move the progress spinner below it
		TypedValue tv = new TypedValue();
		if (this.getTheme().resolveAttribute(
				android.R.attr.actionBarSize, tv, true)) {
			// The 50 is raw pixels added to the action bar height; e.g. an actionBarSize of 56dp
			// at density 2.0 gives 112 px, so the spinner ends 162 px from the top.
			int progressOffset = 50
					+ TypedValue.complexToDimensionPixelSize(
					tv.data,
					getResources().getDisplayMetrics());
			swipeRefreshLayout.setProgressViewOffset(true, 0,
					progressOffset);
		}
	}

	/**
	 * Needs locatorService, locationRequest and settingsRequestBuilder from connectApiClient. The
	 * settings result arrives asynchronously, so the code after the first try block runs before
	 * it: that code shows the dialog unless refreshing, and requests fused updates whenever
	 * permission is held and the client is connected.
	 */
	private void checkLocationSettings() {
		try {
			LocationServices.SettingsApi.checkLocationSettings(locatorService,
					settingsRequestBuilder.build()).setResultCallback(
					new ResultCallback<LocationSettingsResult>() {
						@Override
						public void onResult(LocationSettingsResult result) {

							Status status = result.getStatus();
							result.getLocationSettingsStates();
							// SUCCESS requests updates, RESOLUTION_REQUIRED asks the user through
							// a system dialog, and SETTINGS_CHANGE_UNAVAILABLE falls to
							// promptEnableGps; any other code does nothing here.
							switch (status.getStatusCode()) {
							case LocationSettingsStatusCodes.SUCCESS:
								// All location settings are satisfied.
								// You can initialize location requests here.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									//Device is running android >=21
								    /*
								     *Location permission is present.
                                     *so its safe to request the updates.
                                     */
									if (hasLocationPermission()) {

										// Reached only when hasLocationPermission returned true;
										// when it returns false it has already asked with code
										// 102, and the grant branch of onRequestPermissionsResult
										// makes this request instead.
										LocationServices.FusedLocationApi
												.requestLocationUpdates(
														locatorService,
														locationRequest,
														hostActivity);
									}
								} else {
								    /*
								     *Device is running a version older than API 21
                                     *so its safe to request updates without checking permissions.
                                     */
									LocationServices.FusedLocationApi
											.requestLocationUpdates(
													locatorService,
													locationRequest,
													hostActivity);
								}



								/*
                                 *Show the waiting dialog unless this is a pull-to-refresh request.
                                 */
								if (!awaitingLocation)
									showLocationDialog();

								break;

							case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
								// Location settings are not satisfied. But
								// could be fixed by showing the user
								// a dialog.
								// Ask to turn on GPS automatically
								try {
									// Code 1000 routes the user's answer to onActivityResult; a
									// SendIntentException is ignored, leaving only the dialog
									// shown after the try block.
									status.startResolutionForResult(
											hostActivity, 1000);
								} catch (IntentSender.SendIntentException e) {
								}
								break;

							case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
								promptEnableGps();
								break;
							}
						}
					});
		} catch (java.lang.SecurityException e) {
			hideLocationDialog();
			e.printStackTrace();
		} catch (Exception e) {
			hideLocationDialog();
			e.printStackTrace();
		}
		if(!awaitingLocation)
			showLocationDialog();
		try {
			if(hasLocationPermission()){
				if(locatorService!=null&&locatorService.isConnected()){
					LocationServices.FusedLocationApi.requestLocationUpdates(locatorService, locationRequest,
							this);
				}
			}

		} catch (java.lang.SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds locationRequest on every call: high accuracy and a single update. A client and
	 * settings builder are created only when none exists; otherwise the existing client is
	 * connected again, and the result arrives in onConnected or onConnectionFailed.
	 */
	private void connectApiClient() {
		locationRequest = LocationRequest.create();
	    /*
         * We can set the location refresh rate here.
         */
		locationRequest.setInterval(1000); // milliseconds
		// Fused updates end after one fix; onLocationChanged also removes them itself.
		locationRequest.setNumUpdates(1);
		locationRequest.setFastestInterval(1200); // the fastest rate in
		// milliseconds at which your
		// app can handle location
		// updates
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		if (locatorService == null) {


			locatorService = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
			settingsRequestBuilder = new LocationSettingsRequest.Builder()
					.addLocationRequest(locationRequest);
			settingsRequestBuilder.setAlwaysShow(true);

		}
		locatorService.connect();
	}
	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				"SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Set once promptEnableGps passes its permission check and reset only in onCreate; onResume
	 * uses it to reconnect after the user returns from the settings screen.
	 */
	boolean gpsDialogShown =false;
	/**
	 * Without permission it disconnects and drops the client, so the 102 grant branch builds a
	 * fresh one. Otherwise it reads LOCATION_MODE, defaulting to OFF when unset: OFF opens a
	 * non-cancelable dialog, any other mode falls back to the platform GPS provider.
	 */
	private void promptEnableGps() {
		if(!hasLocationPermission()){
		    /*
             *Location permission is denied or not granted
             */
			locatorService.disconnect();
			locatorService = null;
			return;
		}

		gpsDialogShown =true;
		int locationMode;
		locationMode = Settings.Secure.getInt(hostActivity.getContentResolver(),
				Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

		if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {

			final MaterialDialog locationEnable = new MaterialDialog.Builder(hostActivity)
					.title(hostActivity.getResources().getString(R.string.enable_gps))
					.titleColor(Color.parseColor("#757575"))
					.customView(R.layout.alert_dialog_gps, true)
					.positiveText(hostActivity.getResources().getString(R.string.dialog_ok))
					.negativeText(hostActivity.getResources().getString(R.string.cancel))
					.cancelable(false).build();


			// Both buttons get their own click handlers, so each one dismisses the dialog itself.
			final MDButton btnPositive = locationEnable.getActionButton(DialogAction.POSITIVE);
			btnPositive.setTextColor(Color.parseColor("#009688"));
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					locationEnable.dismiss();
					Intent locationSettingIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);

					// Code 9888 has no case in onActivityResult. Instead, the client is dropped
					// and gpsDialogShown stays true, so onResume calls connectApiClient with a
					// fresh client.
					hostActivity.startActivityForResult(locationSettingIntent,
							9888);
					locatorService.disconnect();
					locatorService = null;
				}
			});
			final MDButton btnNegative = locationEnable.getActionButton(DialogAction.NEGATIVE);
			btnNegative.setTextColor(Color.parseColor("#009688"));
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining hides the waiting dialog, shows the stored location if there is
					// one, refreshes the city view and tells the user GPS is off.
					locationEnable.dismiss();
					try{
						hostActivity.hideLocationDialog();
					}catch(Exception e){

					}

					if (lastLocation != null) {
						if (compassView != null) {
							compassView.a(lastLocation, kaabaLocation,
									R.drawable.download);

							LocationResolver.refreshCityView();
						}
					}
					Toast.makeText(hostActivity,
							hostActivity.getResources().getString(R.string.gps_not_enabled)
							, Toast.LENGTH_LONG).show();
				}
			});
			locationEnable.show();

		} else {

			// Location is on but the settings check could not be satisfied, so updates come from
			// the platform GPS provider instead of the fused API.
			startLegacyLocationUpdates();

			if(!awaitingLocation)
				showLocationDialog();
		}

	}
	/**
	 * Registers the GPS provider with a 1000 ms minimum time and 0 m minimum distance. On API 21
	 * and up, missing permission hides the dialog and returns, with the request already made by
	 * hasLocationPermission. The anonymous listener handles fixes like onLocationChanged and
	 * unregisters itself after the first accepted one.
	 */
	private void startLegacyLocationUpdates(){
		final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(locationManager!=null){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				if(!hasLocationPermission()){
					hideLocationDialog();
					return;
				}
			}
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 0,
					new android.location.LocationListener() {

						@Override
						public void onStatusChanged(String provider,
								int status, Bundle extras) {

						}

						@Override
						public void onProviderEnabled(String provider) {

						}

						@Override
						public void onProviderDisabled(String provider) {

						}

						@Override
						public void onLocationChanged(Location location) {
							// A fix with latitude or longitude exactly 0 is ignored and updates
							// continue; e.g. (0.0, 39.8) is dropped.
							if (location.getLongitude() != 0
									&& location.getLatitude() != 0) {
								lastLocation = location;
								LocationStore.saveLocation(lastLocation);
                                /*
                                 *Check if location permission is available because we must remove locationUpdates.
                                 */
								try{
									if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
										if(!hasLocationPermission()){
											hideLocationDialog();
											return;
										}
									}
									// this is the anonymous listener, so only this registration
									// ends.
									locationManager.removeUpdates(this);

								} catch (Exception e) {
									e.printStackTrace();
								}
								awaitingLocation=false;
								if (compassView != null) {
									compassView.a(lastLocation,
											kaabaLocation, R.drawable.download);
								}
								/*
                                 *User location is detected so its safe to hide the dialog
                                 */
								try {
									LocationResolver.detectCity(hostActivity);
								} catch (Exception e) {
									e.printStackTrace();
								}
								try{
									hideLocationDialog();
								}catch(Exception e){
									e.printStackTrace();
								}
							}

						}
					});

		}
	}
	/**
	 * Loads the banner, creates and loads the interstitial, reloads it after each close and starts
	 * the ad timer with a 30 s delay.
	 */
	private void setupAds() {
		((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder()
				.build());
		interstitialAd = new InterstitialAd(MainActivity.this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		loadInterstitialAd();
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {

				// A loaded interstitial is shown once, so a new one is loaded after close for
				// later timer ticks to find isLoaded true.
				loadInterstitialAd();

			}
		});
		startAdTimer(30 * 1000);
	}

	/**
	 * Only request code 1000 is handled; results for any other code, 9888 included, are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case 1000:
            /*
             *Result of the RESOLUTION_REQUIRED dialog that asks the user to enable gps.
             *On RESULT_OK just register for location updates,
             *otherwise show the last known location and an error message.
             */
			switch (resultCode) {
			case Activity.RESULT_OK:

				requestFusedUpdates();
				break;
			case Activity.RESULT_CANCELED:

				// The dialog is dismissed inside try, so a failure there still lets the stored
				// location and the message show.
				try{
					hideLocationDialog();
				}catch(Exception e){

				}

				if (lastLocation != null) {

					if (compassView != null) {
						compassView.a(lastLocation, kaabaLocation,
								R.drawable.download);

						LocationResolver.refreshCityView();
					}
				}
				Toast.makeText(this,
						getString(R.string.location_required), Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	}
	/**
	 * Requests fused updates only when permission is held and the client is connected; a missing
	 * permission instead triggers a request with code 102. Exceptions are printed and swallowed.
	 */
	private void requestFusedUpdates(){
		try {
			if(hasLocationPermission()){
				if(locatorService!=null&&locatorService.isConnected()){
					LocationServices.FusedLocationApi.requestLocationUpdates(locatorService, locationRequest,
							this);
				}
			}

		} catch (java.lang.SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every connect or reconnect, from any caller of connectApiClient, starts a new settings
	 * check.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		checkLocationSettings();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i("",
				"Connection Suspended................. "
						+ String.valueOf(cause));

	}

	/**
	 * The compass is replaced by the play_services message; no retry is made.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("",
				"Connection Failed................. "
						+ String.valueOf(result.getErrorMessage()));
		TextView messageTextView = findViewById(R.id.message_textView);
		messageTextView.setText(getString(R.string.play_services));
		messageTextView.setVisibility(View.VISIBLE);
		findViewById(R.id.compassView1).setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adTimer != null) {
			adTimer.cancel();
			adTimer.purge();
			adTimer = null;
			Log.i("onDestroy :: ", "Timer Purged..");
		}
		// Ends the client's connection and with it any fused location request still waiting.
		if (locatorService != null) {
			locatorService.disconnect();
		}
	}

	/**
	 * Uses the same zero filter as the legacy listener. State and compass are updated first, then
	 * the dialog and spinner are hidden, the fix saved, the city looked up and the fused request
	 * removed.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location.getLongitude() != 0 && location.getLatitude() != 0) {
			lastLocation = location;
			awaitingLocation = false;
			if (compassView != null) {
				compassView.a(lastLocation, kaabaLocation,
						R.drawable.download);
			}

			/*
             *User location is detected so its safe to hide the dialog
             */
			try {
				hideLocationDialog();
			} catch (Exception e) {

			}
			// Save the received location into the preferences store, where the city lookup
			// reads it.
			LocationStore.saveLocation(location);
			try {
                    /*
                     * now we have the location so we should try to fetch
                     * the city name
                     */
				LocationResolver.detectCity(hostActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Removal goes through the client, so it happens only while that client is connected.
			if (locatorService.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(locatorService,
						this);
			}
		}

	}
	/**
	 * Checks only fine location but requests both coarse and fine. It returns false without
	 * waiting, so callers skip their work and the answer arrives later in
	 * onRequestPermissionsResult under code 102; each call made while permission is missing asks
	 * again.
	 */
	private boolean hasLocationPermission() {
		String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted, ask for it
			ActivityCompat.requestPermissions(this, permissions,
					MY_PERMISSIONS_ACCESS_LOCATION_WITH_UPDATES);
			return false;
		}
		return true;
	}
	/*
	 *Location permission constants.
     */
	private static final int
			MY_PERMISSIONS_ACCESS_LOCATION_WITH_UPDATES = 102;
	private static final int
			MY_PERMISSIONS_ACCESS_LOCATION = 101;

	private Dialog locationDialog;
	/**
	 * setView with a layout id exists only from API 21, so older versions inflate the view.
	 * Non-cancelable, so only hideLocationDialog closes it.
	 */
	private void createLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setView(R.layout.location_dialog);
		} else {
			builder.setView(getLayoutInflater().inflate(R.layout.location_dialog,
					null));
		}

		builder.setCancelable(false);
		locationDialog = builder.create();
	}

	private void showLocationDialog() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		if (locationDialog == null)
			createLocationDialog();

		locationDialog.show();
		// The width is set after show, once the dialog has a window; e.g. a 1080 px wide screen
		// gives 1080 * 6 / 7 = 925 px after integer division.
		locationDialog.getWindow().setLayout(width * 6 / 7, WindowManager.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Dismisses the dialog if showing and stops the refresh spinner; both steps swallow
	 * exceptions, so any caller can call it in any state.
	 */
	private void hideLocationDialog() {
		try{
			if (locationDialog != null) {
				if (locationDialog.isShowing()) {
					locationDialog.dismiss();

				}
			}
		}catch (Exception ex){

		}
		try{
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}catch (Exception sx){
			sx.printStackTrace();
		}

	}


	/**
	 * Stops the ad timer so interstitials are not tried while the activity is paused.
	 */
	@Override
	public void onPause() {

		if(locatorService!=null){
			locatorService.isConnected();
		}
		if (adTimer != null) {
			adTimer.cancel();
			adTimer.purge();
			adTimer = null;
			Log.i("onDestroy :: ", "Timer Purged..");
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// After the first onCreate the timer from setupAds is still set, so only later resumes
		// restart it, with a 40 s delay.
		if (adTimer == null)
			startAdTimer(40 * 1000);

        /*
         *Reconnect if the GPS prompt was shown
         *and no location is known yet or its OK button dropped the client.
         */

		if(gpsDialogShown) {
			if (lastLocation == null || locatorService == null) {
				connectApiClient();
			}
		}

	}


	/**
	 * Empty grantResults, as on cancel, returns without a message. For code 102, grantResults[0]
	 * answers ACCESS_COARSE_LOCATION, the first entry of hasLocationPermission's array. A grant
	 * runs the request and returns; a denial shows the stored location and breaks to the code
	 * after the switch; any other code returns at once.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_ACCESS_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 ) {

					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)  {

						// permission was granted, do the
						// location-related task.
						requestFusedUpdates();
						return;
					}
					 else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

						// permission denied, show the last known location.
						if (lastLocation != null) {
							if (compassView != null) {
								compassView.a(lastLocation, kaabaLocation,
										R.drawable.download);

								LocationResolver.refreshCityView();
							}
						}
						break;
					}
				}
				return;
			}
			case MY_PERMISSIONS_ACCESS_LOCATION_WITH_UPDATES:
				if (grantResults.length > 0 ) {

					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)  {

						// permission was granted, do the
						// location-related task.
						try {
							// Checks fine location again; if that is still missing, another
							// request with code 102 is made.
							if(hasLocationPermission()){
								if(locatorService!=null&&locatorService.isConnected()){
									LocationServices.FusedLocationApi.requestLocationUpdates(locatorService, locationRequest,
											this);
								} else if (locatorService == null) {
									// promptEnableGps dropped the client while the prompt was open.
									connectApiClient();
								}
							}

						} catch (java.lang.SecurityException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}

					else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

						// permission denied, show the last known location.
						if (lastLocation != null) {
							if (compassView != null) {
								compassView.a(lastLocation, kaabaLocation,
										R.drawable.download);


								LocationResolver.refreshCityView();
							}
						}
						break;
					}
				}
				return;
			default:
				return;
		}
		// Reached only through a denial's break: it hides the dialog and spinner and tells the
		// user location permission is needed.
		try {
			hideLocationDialog();
		} catch (Exception excep) {
		}
		Toast.makeText(this,
				getString(R.string.location_permission),
				Toast.LENGTH_LONG).show();
	}
}

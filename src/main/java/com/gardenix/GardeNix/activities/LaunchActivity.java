/*
 * Shows the launch layout and, while started, listens for the two content-received broadcasts;
 * each one tagged with the launch source sets its own flag, and once both flags are set the
 * summary screen opens and this screen finishes. The receiver lives only between onStart and
 * onStop, and the flags are fields, so they survive a stop and start of the same instance.
 */
package com.gardenix.GardeNix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.gardenix.GardeNix.R;

/**
 * The launcher: loads the network app and the app content, registers the device, then opens the
 * network app summary once both contents have arrived.
 */
public class LaunchActivity extends BaseActivity {

	private BroadcastReceiver broadcastReceiver;
	private boolean networkAppContentReceived = false;
	private boolean appContentReceived = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_launch);
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
		intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				Log.i("INFO", "LaunchActivity Got Intent Action [" + intent.getAction() + "]");

				// A missing source extra gives null, which fails this equals, so untagged
				// broadcasts are ignored as well as those from other sources.
				if (!"com.gardenix.GardeNix.SOURCE_LAUNCH".equals(intent.getStringExtra("com.gardenix.GardeNix.SOURCE"))) {
					return;
				}
				if (intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED")) {
					networkAppContentReceived = true;
				} else {
					appContentReceived = true;
				}
				// The two broadcasts may arrive in either order; whichever comes second triggers
				// the switch.
				if (networkAppContentReceived && appContentReceived) {
					startActivity(new Intent(LaunchActivity.this, NetworkAppSummaryActivity.class));
					finish();
				}
			}
		};
		registerReceiver(broadcastReceiver, intentFilter);

		applicationDidBecomeActive("com.gardenix.GardeNix.SOURCE_LAUNCH");
		// Offline, no network content request is made here, so the screen waits for a broadcast to
		// set that flag.
		if (isInternetActive()) {
			getNetworkAppContent("com.gardenix.GardeNix.SOURCE_LAUNCH");
		}
	}

	@Override
	protected void onStop() {

		// Pairs with the registration in onStart, which builds a new receiver each time.
		unregisterReceiver(broadcastReceiver);

		super.onStop();
	}
}

/*
 * Stand-in for Baidu's location SDK (a device's location service): gives its listeners a BDLocation made from
 * Android's own LocationManager's last known fix, and nothing when there is none.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = null;
	private boolean started = false;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	/**
	 * The stored option is never read, so its settings change nothing in this stub, unlike Baidu's
	 * client, which applies them.
	 */
	public void requestLocation() {
		if (!started) {
			return;
		}
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		for (String provider : lm.getProviders(true)) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null && (fix == null || last.getTime() > fix.getTime())) {
				fix = last;
			}
		}
		if (fix == null) {
			return;
		}
		final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}

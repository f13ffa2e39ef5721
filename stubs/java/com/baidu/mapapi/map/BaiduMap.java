/*
 * Stand-in for Baidu's BaiduMap: keeps the markers that the app adds and its last map status; draws nothing.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private MapStatusUpdate mapStatus = null;
	private boolean buildingsEnabled = false;

	public void setBuildingsEnabled(boolean enabled) {
		buildingsEnabled = enabled;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = update;
	}

	public MapStatusUpdate getMapStatus() {
		return mapStatus;
	}

	public Marker addOverlay(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void clear() {
		markers.clear();
	}
}

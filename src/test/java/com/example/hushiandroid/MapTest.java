/*
 * Robolectric tests of the distribution map screen and its filter. Each test first reads the
 * server's current counts through distribute.do, then posts new records through add.do and raises
 * the expected counts to match, so the expectations hold whatever records the server already has.
 * The map is then opened from the main menu, and its list rows and map markers are read back and
 * compared with those expectations. Before every test, an account is registered with password
 * 123456 and logged in. The filter's picker screens and the back key are driven by hand through
 * Robolectric shadows.
 */
package com.example.hushiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;

import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The distribution map and its filter. */
public class MapTest extends AppTest {

	@Before
	public void logIn() throws Exception {
		login(register("123456"), "123456");
	}

	@Test
	public void distribution() throws Exception {
		// Baseline for the unfiltered view, taken before anything is added; the expected map
		// starts from it, so records already on the server do not break the comparison.
		Map<String, Integer> want = counts("0", "-1");
		// The key repeats fromProvince, so this view is expected to count records by origin
		// province: two records from 青海省 and one from 海南省 raise those counts by 2 and 1.
		add(want, "青海省", "海南省", "海口市", "青海省");
		add(want, "青海省", "海南省", "海口市", "青海省");
		add(want, "海南省", "海南省", "三亚市", "海南省");
		MapActivity map = open();
		// Only the two provinces this test added to are compared.
		for (String k : List.of("青海省", "海南省")) {
			assertEquals(want.get(k), rows(map).get(k));
		}
		// There must be one marker a row and a marker at each of the two given lat, lng pairs, and
		// the whole-country view must sit at zoom 5.
		assertEquals(5f, markers(map, 36.62, 101.78, 20.04, 110.34), 0);
		// The two radio buttons switch between list and map, and each one hides the other view.
		click(map, R.id.map_list_rb);
		shows(map, R.id.mapList, R.id.mapView);
		click(map, R.id.map_map_rb);
		shows(map, R.id.mapView, R.id.mapList);
	}

	@Test
	public void filter() throws Exception {
		// Baseline for the filtered view; here the key repeats nowUrban, so type 1 with a province
		// is expected to count the residents of that province by city.
		Map<String, Integer> want = counts("1", "海南省");
		// The origin is 青海省, but the city is the key: the residence counts here, not the origin.
		add(want, "青海省", "海南省", "海口市", "海口市");
		add(want, "青海省", "海南省", "海口市", "海口市");
		add(want, "海南省", "海南省", "三亚市", "三亚市");
		MapActivity map = open();
		View filter = map.findViewById(R.id.map_filter_linear);
		click(map, R.id.map_filter_btn);
		assertEquals(View.VISIBLE, filter.getVisibility());
		// The picker's rows must equal the scale_type string array, in order.
		select(map, R.id.map_qcd_btn, Arrays.asList(map.getResources().getStringArray(R.array.scale_type)), "现住地");
		// The province picker is expected to show a title row first, then every province name in
		// the order the asset XML lists them.
		List<String> provinces = new ArrayList<>(List.of(s(R.string.map_scale_range_title)));
		Matcher m = Pattern.compile("<province name=\"([^\"]+)\"").matcher(Files.readString(Path.of("src/main/assets/province_data.xml")));
		while (m.find()) {
			provinces.add(m.group(1));
		}
		select(map, R.id.map_xzjd_btn, provinces, "海南省");
		click(map, R.id.map_select_btn);
		assertEquals(View.GONE, filter.getVisibility());
		// Confirming the filter starts a reload, and its loading dialog closes once the data is
		// in.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(want, rows(map));
		// The province view zooms in further, to 8, with markers at the two cities' positions.
		assertEquals(8f, markers(map, 20.04, 110.34, 18.25, 109.51), 0);
		// With the filter panel open, the first back press only closes the panel; the second one
		// finishes the activity.
		click(map, R.id.map_filter_btn);
		back(map);
		assertEquals(View.GONE, filter.getVisibility());
		assertFalse(map.isFinishing());
		back(map);
		assertTrue(map.isFinishing());
	}

	/** Opens the map from the menu and waits for its data. */
	private static MapActivity open() {
		// Menu item 1 opens the map.
		MainActivity.instance.mFrag.GridViewClick(1);
		MapActivity map = next(MainActivity.instance, MapActivity.class);
		// The map's data has arrived once its loading dialog closes.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return map;
	}

	/** Checks the rows of the SelectActivity that btn opens, picks name, gives its result back as Android would. */
	private static void select(MapActivity map, int btn, List<String> rows, String name) {
		click(map, btn);
		// Robolectric records the started intent instead of launching it, so the picker is built
		// from that same intent and sees whatever extras the map put on it.
		Intent request = shadowOf(map).getNextStartedActivity();
		SelectActivity sel = Robolectric.buildActivity(SelectActivity.class, request).setup().get();
		ListView list = sel.findViewById(R.id.selectList);
		assertEquals(rows, texts(list, R.id.map_name_tv));
		// The click goes to the row whose text is name, by its index in the expected rows.
		list.performItemClick(null, rows.indexOf(name), 0);
		assertTrue(sel.isFinishing());
		// Hands the picker's result code and intent back to the map under the request it was
		// started with, as the system would.
		shadowOf(map).receiveResult(request, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		// The button that opened the picker now shows the chosen name.
		assertEquals(name, text(map, btn));
	}

	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds each row fresh from the adapter, so rows that
			// are not laid out on screen are read too.
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The list's rows: each place's count by its name. */
	private static Map<String, Integer> rows(MapActivity map) {
		ListView list = map.findViewById(R.id.mapList);
		List<String> names = texts(list, R.id.map_name_tv), counts = texts(list, R.id.map_count_tv);
		Map<String, Integer> rows = new HashMap<>();
		for (int i = 0; i < names.size(); i++) {
			// The count column is parsed as an integer; if two rows had the same name, the later
			// row's count would win.
			rows.put(names.get(i), Integer.valueOf(counts.get(i)));
		}
		return rows;
	}

	private static void shows(MapActivity map, int visible, int gone) {
		assertEquals(View.VISIBLE, map.findViewById(visible).getVisibility());
		assertEquals(View.GONE, map.findViewById(gone).getVisibility());
	}

	/** Checks one marker a row and markers at the given lat, lng pairs; answers the map's zoom. */
	private static float markers(MapActivity map, double... at) {
		var m = ((MapView) map.findViewById(R.id.mapView)).getMap();
		// One marker a row: the marker count must equal the number of list rows.
		assertEquals(rows(map).size(), m.getMarkers().size());
		for (int i = 0; i < at.length; i += 2) {
			final double lat = at[i], lng = at[i + 1];
			// The coordinates are compared with exact double equality, so they must match the
			// app's values to the last digit.
			assertTrue(m.getMarkers().stream().anyMatch(k -> k.getPosition().latitude == lat && k.getPosition().longitude == lng));
		}
		return m.getMapStatus().zoom;
	}

	private static void back(MapActivity map) {
		// A key-down followed by a key-up, as a real press of the back key sends them.
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Set-up: a record from province from, living in province now, city; counts it in want under key. */
	private static void add(Map<String, Integer> want, String from, String now, String city, String key) throws Exception {
		// Flag "0" in the reply is taken as success; every record gets the same fromName.
		assertEquals("0", call("add.do", "fromName=胡&fromProvince=" + from + "&nowProvince=" + now + "&nowUrban=" + city).getString("flag"));
		// merge adds 1 to the key, or creates it at 1 if it is missing.
		want.merge(key, 1, Integer::sum);
	}

	private static Map<String, Integer> counts(String type, String province) throws Exception {
		JSONArray a = call("distribute.do", "type=" + type + "&province=" + province).getJSONArray("results");
		Map<String, Integer> counts = new HashMap<>();
		for (int i = 0; i < a.length(); i++) {
			counts.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i).getInt("count"));
		}
		return counts;
	}

	private static JSONObject call(String path, String query) throws Exception {
		// The multi-argument URI constructor quotes characters that are not legal in a URI, and
		// toASCIIString percent-encodes the Chinese query values as UTF-8.
		return new JSONObject(post(new URI("https", "service.example", "/app/ancestry/" + path, query, null).toASCIIString()));
	}
}

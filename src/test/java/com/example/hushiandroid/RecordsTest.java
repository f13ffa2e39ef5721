/*
 * Robolectric tests of search, the record detail, the my-records list, the add and edit form, the
 * lists' pull-to-refresh header and load-more footer, and the province, city and district wheels.
 * Records are created directly on the server with the app's current token, so each one belongs to
 * whoever logged in last. unique gives each test its own 字辈, which keeps search results apart from
 * other records. The lists put a header at position 0 and a footer last, so rows subtracts two and
 * row reads data from position 1. Asynchronous loads are awaited by polling with waitUntil.
 */
package com.example.hushiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tormelio.city.widget.WheelView;
import com.tormelio.common.base.TormelioApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringJoiner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Search, detail, my records, add and edit; the list's header and footer, the place wheels. */
public class RecordsTest extends AppTest {

	/** A server call (app/<name>) with the app's token, fields as name, value pairs; answers the body. */
	private static String call(String name, String... kv) throws Exception {
		// Each call opens a new connection; setDoOutput makes it a POST.
		HttpURLConnection c = (HttpURLConnection) new URL("https://service.example/app/" + name).openConnection();
		c.setDoOutput(true);
		// The token header comes from the application context, so calls only act as a user after a
		// login.
		c.setRequestProperty("token", TormelioApplication.gAppContext.token);
		StringJoiner b = new StringJoiner("&");
		// kv must hold name, value pairs; an odd length would fail on the missing value. Values
		// are URL-encoded as UTF-8.
		for (int i = 0; i < kv.length; i += 2) {
			b.add(kv[i] + "=" + URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Adds a record of the logged-in user: residence 湖南省长沙市芙蓉区, origin 江西省九江市浔阳区. */
	private static void add(String ziBei, String fromName) throws Exception {
		// Success is judged loosely: the reply must contain a quoted "0".
		assertTrue(call("ancestry/add.do", "ziBei", ziBei, "fromName", fromName, "tangNum", "德星堂", "shortDesc", "迁湘一支", "fromProvince", "江西省",
				"fromUrban", "九江市", "fromCounty", "浔阳区", "fromWhereDetail", "瓦屑坝", "nowProvince", "湖南省", "nowUrban", "长沙市",
				"nowCounty", "芙蓉区", "nowWhereDetail", "五一路").contains("\"0\""));
	}

	private static MainActivity loginNew() throws Exception {
		return login(register("pw1234"), "pw1234");
	}

	private static String unique() {
		// The tail of a new mobile number, after its first five characters, so each call is
		// expected to give a different 字辈.
		return "辈" + newMobile().substring(5);
	}

	private static String texts(View v, int... ids) {
		StringJoiner j = new StringJoiner("|");
		for (int id : ids) {
			j.add(((TextView) v.findViewById(id)).getText());
		}
		return j.toString();
	}

	private static String texts(Activity a, int... ids) {
		// Searching from the decor view reaches any view in the window.
		return texts(a.getWindow().getDecorView(), ids);
	}

	/** The texts of a list row: data rows start at 1, after the pull header. */
	private static String row(ListView list, int position) {
		// Four columns: 字辈, 始祖名, time and residence, joined by '|'.
		return texts(list.getAdapter().getView(position, null, list), R.id.item_zibei_tv, R.id.item_sqz_tv, R.id.item_time_tv, R.id.item_address_tv);
	}

	private static int rows(ListView list) {
		// Minus the header and the footer.
		return list.getCount() - 2;
	}

	private static void clickRow(ListView list, int position) {
		// The row's own view is passed as the clicked view.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Opens the search screen, filters by 字辈 and 现住地 and waits for n rows. */
	private static SearchDataActivity search(String ziBei, String now, int n) {
		SearchDataActivity s = Robolectric.setupActivity(SearchDataActivity.class);
		ListView list = s.findViewById(R.id.searchList);
		// The first, unfiltered load must land before filtering, so the wait below cannot be
		// satisfied by it.
		waitUntil(() -> rows(list) > 0);
		click(s, R.id.search_filter_btn);
		type(s, R.id.search_zibei_et, ziBei);
		type(s, R.id.search_xzjd_et, now);
		click(s, R.id.search_select_btn);
		// For n above zero, the first row must also contain ziBei, which tells the filtered result
		// apart from an unfiltered list of the same size.
		waitUntil(() -> rows(list) == n && (n == 0 || row(list, 1).contains(ziBei)));
		return s;
	}

	private static PeopleListActivity myRecords(MainActivity main, int n) {
		// Menu item 0 opens my records.
		main.mFrag.GridViewClick(0);
		PeopleListActivity people = next(main, PeopleListActivity.class);
		// The list must hold n rows and the loading dialog must be closed.
		waitUntil(() -> rows(people.findViewById(R.id.peopleList)) == n && !ShadowDialog.getLatestDialog().isShowing());
		return people;
	}

	/** A touch event; the looper is not idled, so an answer cannot overtake the checks that follow. */
	private static void touch(View v, int action, int y, long t) {
		// Down time 0, event time t, x 20, meta state 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, 20, y, 0));
	}

	/** Drags v by dy in five steps, then lifts after a pause (no fling). */
	private static void drag(View v, int dy) {
		// The moves come 30 ms apart; the up at 1500 follows the last move at 1150, a 350 ms
		// pause, so the release carries no speed.
		touch(v, MotionEvent.ACTION_DOWN, 100, 1000);
		for (int i = 1; i <= 5; i++) {
			touch(v, MotionEvent.ACTION_MOVE, 100 + dy * i / 5, 1000 + i * 30);
		}
		touch(v, MotionEvent.ACTION_UP, 100 + dy, 1500);
	}

	/** Chooses a place on the wheels by index. */
	private static void choose(Activity a, int button, int province, int city, int district) {
		// The wheel panel must open before the items are set; confirm then writes the place into
		// the button.
		click(a, button);
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_choice_linear).getVisibility());
		((WheelView) a.findViewById(R.id.id_province)).setCurrentItem(province);
		((WheelView) a.findViewById(R.id.id_city)).setCurrentItem(city);
		((WheelView) a.findViewById(R.id.id_district)).setCurrentItem(district);
		click(a, R.id.add_confirm_btn);
	}

	@Test
	public void searchFiltersAndOpensTheDetail() throws Exception {
		loginNew();
		String z = unique();
		add(z, "周甲");
		add(z, "周乙");
		add(unique(), "周丙");
		SearchDataActivity s = search(z, "", 2);
		ListView list = s.findViewById(R.id.searchList);
		// Newest first, so 周乙, added second, is row 1; the time format is a 10-character date and
		// then hours and minutes.
		assertTrue(row(list, 1).matches("字辈 +" + z + "\\|始祖名 +周乙\\|添加时间 +[-\\d]{10} [\\d:]{5}\\|现住地 +湖南省长沙市芙蓉区五一路"));
		// Row 2 is 周甲, and its detail must show that name.
		clickRow(list, 2);
		MainDetailActivity d = next(s, MainDetailActivity.class);
		waitUntil(() -> text(d, R.id.mDetail_sqz_tv).equals("周甲"));
		// 现住地 narrows too
		assertEquals(0, rows(search(z, "广东", 0).findViewById(R.id.searchList)));
	}

	@Test
	public void detailShowsTheRecordAndDialsTheAdder() throws Exception {
		String mobile = register("pw1234");
		login(mobile, "pw1234");
		// Sets the profile fields that the detail shows for the record's adder.
		call("user/updateInf.do", "name", "周一", "qq", "10001", "weChat", "zhou1", "email", "zhou1@example.com", "address", "长沙");
		add("周辈", "周甲");
		// The lazy regex keeps the first "id" value in the list reply.
		String id = call("ancestry/list.do", "nowSize", "0").replaceAll("(?s).*?\"id\":\"(\\d+)\".*", "$1");
		MainDetailActivity d = Robolectric.buildActivity(MainDetailActivity.class, new Intent().putExtra("id", id)).setup().get();
		waitUntil(() -> text(d, R.id.mDetail_sqz_tv).equals("周甲"));
		assertEquals("周辈|德星堂|迁湘一支|江西省九江市浔阳区瓦屑坝|湖南省长沙市芙蓉区五一路|周一|" + mobile + "|10001|zhou1|zhou1@example.com|长沙",
				texts(d, R.id.mDetail_zibei_tv, R.id.mDetail_th_tv, R.id.mDetail_bzsm_tv, R.id.mDetail_qcd_tv, R.id.mDetail_xzjd_tv, R.id.mDetail_name_tv,
						R.id.mDetail_mobile_tv, R.id.mDetail_qq_tv, R.id.mDetail_weChat_tv, R.id.mDetail_email_tv, R.id.mDetail_address_tv));
		click(d, R.id.mDetail_mobile_tv);
		assertEquals("tel:" + mobile, shadowOf(d).getNextStartedActivity().getDataString());
	}

	@Test
	public void myRecordsListsOwnRecordsAndOpensThemToEdit() throws Exception {
		// Another user adds a record with the same 字辈 first; the second login changes the token,
		// so my records holds only 吴甲 and 吴乙.
		loginNew();
		String z = unique();
		add(z, "他人");
		MainActivity main = loginNew();
		add(z, "吴甲");
		add(z, "吴乙");
		PeopleListActivity people = myRecords(main, 2);
		ListView list = people.findViewById(R.id.peopleList);
		assertTrue(row(list, 1).contains("吴乙"));
		click(people, R.id.people_add_btn);
		PeopleAddActivity a = next(people, PeopleAddActivity.class);
		// The add form opens empty, under the add title.
		assertEquals(s(R.string.people_add_title) + "|", texts(a, R.id.add_title_tv, R.id.add_sqz_et));
		// Clicking a row opens the same form in edit mode.
		clickRow(list, 2);
		PeopleAddActivity edit = next(people, PeopleAddActivity.class);
		waitUntil(() -> text(edit, R.id.add_sqz_et).equals("吴甲"));
		// The form shows places with spaces between their parts, while the lists join them without
		// spaces.
		assertEquals(s(R.string.people_add_edit_title) + "|" + z + "|德星堂|迁湘一支|江西省 九江市 浔阳区|瓦屑坝|湖南省 长沙市 芙蓉区|五一路",
				texts(edit, R.id.add_title_tv, R.id.add_zibei_et, R.id.add_th_et, R.id.add_bzsm_et, R.id.add_qcd_city_btn, R.id.add_qcd_address_et,
						R.id.add_xzjd_city_btn, R.id.add_xzjd_address_et));
	}

	@Test
	public void addedThenEditedRecordShowsInMyRecordsAndSearch() throws Exception {
		PeopleListActivity people = myRecords(loginNew(), 0);
		ListView list = people.findViewById(R.id.peopleList);
		click(people, R.id.people_add_btn);
		PeopleAddActivity a = next(people, PeopleAddActivity.class);
		String z = unique();
		type(a, R.id.add_sqz_et, "郑甲");
		type(a, R.id.add_zibei_et, z);
		type(a, R.id.add_xzjd_address_et, "深南大道");
		// These index triples pick 河南省 郑州市 金水区 and 广东省 深圳市 福田区 on the wheels, as the next line
		// checks.
		choose(a, R.id.add_qcd_city_btn, 15, 0, 1);
		choose(a, R.id.add_xzjd_city_btn, 18, 1, 0);
		assertEquals("河南省 郑州市 金水区|广东省 深圳市 福田区", texts(a, R.id.add_qcd_city_btn, R.id.add_xzjd_city_btn));
		assertEquals(s(R.string.personal_save_success_title), toastOf(() -> click(a, R.id.add_save_btn)));
		assertTrue(a.isFinishing());
		// The list reloads when the form closes.
		waitUntil(() -> rows(list) == 1);
		assertTrue(row(list, 1).matches(".*" + z + ".*郑甲.*广东省深圳市福田区深南大道"));
		// A residence search by 深圳 finds the new record.
		search(z, "深圳", 1);
		clickRow(list, 1);
		PeopleAddActivity edit = next(people, PeopleAddActivity.class);
		waitUntil(() -> text(edit, R.id.add_sqz_et).equals("郑甲"));
		type(edit, R.id.add_zibei_et, z + "改");
		// Changes the residence to 湖南省 长沙市 岳麓区, while the detail address 深南大道 stays.
		choose(edit, R.id.add_xzjd_city_btn, 17, 0, 1);
		assertEquals(s(R.string.personal_save_success_title), toastOf(() -> click(edit, R.id.add_save_btn)));
		waitUntil(() -> row(list, 1).contains(z + "改"));
		assertTrue(row(list, 1).endsWith("湖南省长沙市岳麓区深南大道"));
		// The edit replaces the record rather than adding one.
		assertEquals(1, rows(list));
		search(z + "改", "岳麓", 1);
	}

	@Test
	public void listHeaderPullsToRefreshAndFooterLoadsTheNextPage() throws Exception {
		MainActivity main = loginNew();
		// Twelve records, more than one page of ten.
		for (int i = 1; i <= 12; i++) {
			add("王辈", "王" + i);
		}
		PeopleListActivity people = myRecords(main, 10);
		ListView list = people.findViewById(R.id.peopleList);
		// position 0 is the header, 1 the newest record
		assertFalse(list.getAdapter().isEnabled(0));
		assertTrue(row(list, 1).contains("王12|"));
		// the footer loads the next page after the ten
		list.getAdapter().getView(11, null, list).performClick();
		waitUntil(() -> rows(list) == 12);
		// The second page appends the two oldest records at the end.
		assertTrue(row(list, 11).contains("王2|") && row(list, 12).contains("王1|"));
		// a pull shorter than the header does nothing; past it, release reloads the first page
		add("王辈", "王13");
		View header = list.getAdapter().getView(0, null, list);
		TextView hint = header.findViewById(R.id.xlistview_header_hint_textview);
		// h is the height of the header's content.
		int h = header.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		// Touch times restart at 0; the looper does not run between these events.
		touch(list, MotionEvent.ACTION_DOWN, 100, 0);
		touch(list, MotionEvent.ACTION_MOVE, 100 + h, 10);
		touch(list, MotionEvent.ACTION_UP, 100 + h, 20);
		assertEquals(s(R.string.listview_header_ts1), "" + hint.getText());
		// Dragging 2h shows the second hint while held, and the third, refreshing, once released.
		touch(list, MotionEvent.ACTION_DOWN, 100, 100);
		touch(list, MotionEvent.ACTION_MOVE, 100 + 2 * h, 110);
		assertEquals(s(R.string.listview_header_ts2), "" + hint.getText());
		touch(list, MotionEvent.ACTION_UP, 100 + 2 * h, 120);
		assertEquals(s(R.string.listview_header_ts3), "" + hint.getText());
		// The reload returns only the first page, ten rows with 王13 first, and the hint returns to
		// its first text.
		waitUntil(() -> rows(list) == 10 && row(list, 1).contains("王13|"));
		assertEquals(s(R.string.listview_header_ts1), "" + hint.getText());
	}

	/** Drags a wheel up by n items; answers what the city and district wheels then show. */
	private static String spin(Activity a, int wheel, int n) {
		View w = a.findViewById(wheel);
		// One item is taken as a fifth of the wheel's height; a negative dy drags up, moving n
		// items forward, and n = -1 moves one item back.
		drag(w, -n * w.getHeight() / 5);
		StringJoiner j = new StringJoiner("|");
		// Reads every child text of the city and district wheels, in order.
		for (int id : new int[] {R.id.id_city, R.id.id_district}) {
			ViewGroup g = a.findViewById(id);
			for (int i = 0; i < g.getChildCount(); i++) {
				j.add(((TextView) g.getChildAt(i)).getText());
			}
		}
		return j.toString();
	}

	@Test
	public void wheelsShowTheProvincesCitiesAndTheCitysDistricts() {
		PeopleAddActivity a = Robolectric.setupActivity(PeopleAddActivity.class);
		click(a, R.id.add_qcd_city_btn);
		// After the province spin, the city wheel shows this province's cities and the district
		// wheel shows the first city's districts; spinning the city changes only the districts.
		assertEquals("石家庄市|唐山市|长安区|桥西区", spin(a, R.id.id_province, 2));
		assertEquals("石家庄市|唐山市|路南区|路北区", spin(a, R.id.id_city, 1));
		click(a, R.id.add_confirm_btn);
		assertEquals("河北省 唐山市 路南区", text(a, R.id.add_qcd_city_btn));
		// cancel leaves the place as it was
		click(a, R.id.add_qcd_city_btn);
		assertEquals("天津市|和平区|河西区|南开区", spin(a, R.id.id_province, -1));
		click(a, R.id.add_cancel_btn);
		// Cancel hides the panel and leaves the button's place unchanged.
		assertEquals(View.GONE + "|河北省 唐山市 路南区", a.findViewById(R.id.add_choice_linear).getVisibility() + "|" + text(a, R.id.add_qcd_city_btn));
	}

	@Test
	public void saveWithoutResidenceIsRefused() throws Exception {
		loginNew();
		PeopleAddActivity a = Robolectric.setupActivity(PeopleAddActivity.class);
		type(a, R.id.add_sqz_et, "李甲");
		// Only the origin is chosen; the residence stays unset, so saving is refused.
		choose(a, R.id.add_qcd_city_btn, 13, 1, 0);
		assertEquals(s(R.string.people_add_xzjd_toast_title), toastOf(() -> click(a, R.id.add_save_btn)));
		assertFalse(a.isFinishing());
		// Nothing reached the server: the fresh user's list is empty.
		assertTrue(call("ancestry/list.do", "nowSize", "0").contains("\"results\":[]"));
	}
}

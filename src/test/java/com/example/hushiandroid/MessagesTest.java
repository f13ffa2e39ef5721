/*
 * Robolectric tests of the message screen's three tabs (news, system and feedback), its detail
 * screen and the feedback form. The expected titles come from the server's list.do, called as the
 * same logged-in user, and are compared with rows read from each list's adapter. Every load on
 * these screens shows a waiting dialog. waited blocks until that dialog closes and returns its
 * text, so each tab switch is also checked for which request it made. rows asserts that only the
 * list being read is visible.
 */
package com.example.hushiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The messages' three lists, their detail, and feedback. */
public class MessagesTest extends AppTest {

	@Before
	public void logIn() throws Exception {
		login(register("123456"), "123456");
	}

	@Test
	public void messageList() throws Exception {
		// Eleven feedback messages: one more than the ten on a first page, so the footer has a
		// second page to load.
		for (int i = 1; i <= 11; i++) {
			call("add.do", "title=反馈" + i + "&message=地图页面很慢");
		}
		MsgListActivity msgs = open();
		// Opening the screen loads the news tab first, under the news request's dialog title.
		assertEquals(s(R.string.msg_request_new_title), waited());
		// The news tab is expected to match list type 2, and the system tab type 1.
		assertEquals(titles(2), rows(msgs, R.id.newsList, R.id.item_title_tv));
		click(msgs, R.id.msg_sys_rb);
		assertEquals(s(R.string.msg_request_sys_title), waited());
		assertEquals(titles(1), rows(msgs, R.id.sysList, R.id.item_title_tv));
		click(msgs, R.id.msg_fb_rb);
		assertEquals(s(R.string.msg_request_fb_title), waited());
		// Newest first, ten to a page, so 反馈1 is left for the next page.
		assertEquals(List.of("反馈11", "反馈10", "反馈9", "反馈8", "反馈7", "反馈6", "反馈5", "反馈4", "反馈3", "反馈2"), rows(msgs, R.id.msgList, R.id.item_title_tv));
		// 底部加载下一页
		ListView list = msgs.findViewById(R.id.msgList);
		// The last adapter position is the footer, which loads through its own view's click rather
		// than through an item click.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		waitUntil(() -> rows(msgs, R.id.msgList, R.id.item_title_tv).size() == 11);
		assertEquals("反馈1", rows(msgs, R.id.msgList, R.id.item_title_tv).get(10));
		// 打开详情后该行显示已读
		assertEquals("未读", rows(msgs, R.id.msgList, R.id.item_status_tv).get(3));
		list.performItemClick(null, 4, 4);
		next(msgs, MsgDetailActivity.class);
		waited();
		// The row's status changes to 已读 in the list that is already open, without a reload.
		assertEquals("已读", rows(msgs, R.id.msgList, R.id.item_status_tv).get(3));
	}

	@Test
	public void messageDetail() throws Exception {
		// The only feedback message, so it is the first row.
		call("add.do", "title=字辈查询&message=能否按字辈查询宗亲？");
		MsgListActivity msgs = open();
		waited();
		click(msgs, R.id.msg_fb_rb);
		waited();
		assertEquals("未读", rows(msgs, R.id.msgList, R.id.item_status_tv).get(0));
		// The time is taken from the list so the detail screen can be checked against it.
		String time = rows(msgs, R.id.msgList, R.id.item_time_tv).get(0);
		((ListView) msgs.findViewById(R.id.msgList)).performItemClick(null, 1, 1);
		MsgDetailActivity detail = next(msgs, MsgDetailActivity.class);
		waited();
		assertEquals("字辈查询", text(detail, R.id.mDetail_tilte_tv));
		assertEquals("能否按字辈查询宗亲？", text(detail, R.id.mDetail_content_tv));
		assertEquals(time, text(detail, R.id.mDetail_time_tv));
		// The time format is four-digit year, month and day, then hours and minutes, with no
		// seconds.
		assertTrue(time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// 服务器记下已读：新打开的列表也显示已读
		msgs = open();
		waited();
		click(msgs, R.id.msg_fb_rb);
		waited();
		assertEquals("已读", rows(msgs, R.id.msgList, R.id.item_status_tv).get(0));
		// 新闻在网页里打开
		click(msgs, R.id.msg_new_rb);
		((ListView) msgs.findViewById(R.id.newsList)).performItemClick(null, 1, 1);
		detail = next(msgs, MsgDetailActivity.class);
		// The first news item's newsUrl, as the server lists it, must be the page the detail's
		// WebView loaded last.
		String url = call("list.do", "type=2").getJSONArray("results").getJSONObject(0).getString("newsUrl");
		assertEquals(url, shadowOf((WebView) detail.findViewById(R.id.mdWebView)).getLastLoadedUrl());
	}

	@Test
	public void feedback() throws Exception {
		MainActivity main = MainActivity.instance;
		click(main, R.id.left_fb_tv);
		FeedbackActivity fb = next(main, FeedbackActivity.class);
		// A title of a single space is refused, so whitespace alone does not count as a title.
		type(fb, R.id.fb_title_et, " ");
		assertEquals(s(R.string.feedback_title_hint_title), toastOf(() -> click(fb, R.id.fb_submit_btn)));
		type(fb, R.id.fb_title_et, "地图打不开");
		type(fb, R.id.fb_content_et, "地图很慢 ");
		// The two content values differ only in their last character, a space versus 啊, and only
		// the second one is accepted.
		assertEquals(s(R.string.fb_input_null_toast_title), toastOf(() -> click(fb, R.id.fb_submit_btn)));
		type(fb, R.id.fb_content_et, "地图很慢啊");
		assertEquals(s(R.string.fb_save_success_title), toastOf(() -> click(fb, R.id.fb_submit_btn)));
		// A successful save closes the form.
		assertTrue(fb.isFinishing());
		MsgListActivity msgs = open();
		waited();
		click(msgs, R.id.msg_fb_rb);
		waited();
		// The fresh user's only feedback message is the one just saved.
		assertEquals(List.of("地图打不开"), rows(msgs, R.id.msgList, R.id.item_title_tv));
	}

	/** Opens the messages from the menu. */
	private static MsgListActivity open() {
		// Menu item 2 opens the messages.
		MainActivity.instance.mFrag.GridViewClick(2);
		return next(MainActivity.instance, MsgListActivity.class);
	}

	/** Waits until the latest waiting dialog closes; answers its text. */
	private static String waited() {
		// The dialog is captured before waiting; it is whichever dialog was latest at the time of
		// the call.
		Dialog d = ShadowDialog.getLatestDialog();
		waitUntil(() -> !d.isShowing());
		// Its msg_tv text tells the caller which request ran.
		return ((TextView) d.findViewById(R.id.msg_tv)).getText().toString();
	}

	/** The texts of view id in the rows of list listId, between its pull header and its footer; checks that only it shows. */
	private static List<String> rows(MsgListActivity msgs, int listId, int id) {
		// Of the three lists, exactly listId must be visible.
		for (int l : new int[] {R.id.newsList, R.id.msgList, R.id.sysList}) {
			assertEquals(l == listId, msgs.findViewById(l).getVisibility() == View.VISIBLE);
		}
		ListView list = msgs.findViewById(listId);
		List<String> rows = new ArrayList<>();
		// Position 0 is the pull header and the last position is the footer, so only the positions
		// in between are read.
		for (int i = 1; i < list.getCount() - 1; i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return rows;
	}

	/** The titles of the first page of messages of type that the server lists for the user. */
	private static List<String> titles(int type) throws Exception {
		// Only the first page the server returns.
		JSONArray a = call("list.do", "type=" + type).getJSONArray("results");
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			titles.add(a.getJSONObject(i).getString("title"));
		}
		return titles;
	}

	private static JSONObject call(String path, String query) throws Exception {
		return new JSONObject(post(new URI("https", "app-server.example", "/app/message/" + path, query, null).toASCIIString()));
	}
}

/*
 * Form for adding a clan member record, or for editing one when the launching intent carries an
 * id. Origin and current-residence places are picked with three linked wheels built from the
 * bundled province_data.xml: changing the province rebuilds the city wheel, which in turn rebuilds
 * the district wheel. Chosen places are held in the qcd and xzjd arrays, and SaveData sends them
 * along with the text fields. In edit mode RequestDetailData first fills the form from the server.
 * After a successful save the people list is told to reload and the screen closes.
 */
package com.example.hushiandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelio.city.model.CityModel;
import com.tormelio.city.model.ProvinceModel;
import com.tormelio.city.service.XmlParserHandler;
import com.tormelio.city.widget.OnWheelChangedListener;
import com.tormelio.city.widget.WheelView;
import com.tormelio.city.widget.adapters.ArrayWheelAdapter;
import com.tormelio.common.base.BaseActivity;
import com.tormelio.common.base.TormelioApplication;
import com.tormelio.common.util.Tools;
import com.tormelio.common.view.CustomProgressDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加/编辑族人
 * */
public class PeopleAddActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private Button add_back_btn, add_save_btn, add_qcd_city_btn, add_xzjd_city_btn, add_cancel_btn, add_confirm_btn;
	private TextView add_title_tv = null;
	private EditText add_sqz_et, add_zibei_et, add_th_et, add_bzsm_et, add_qcd_address_et, add_xzjd_address_et;
	private LinearLayout add_choice_linear = null;
	private WheelView id_province, id_city, id_district;
	/**
	 * Filled once by initProvinceDatas; stays null if the asset cannot be read or parsed.
	 */
	private List<ProvinceModel> provinceList = null;
	/* 起初地、现住地的省、市、区 */
	private String[] qcd = {"", "", ""}, xzjd = {"", "", ""};
	/* 打开选择框的地点按钮 */
	private Button choiceBtn = null;
	/* 编辑的记录id，添加时为null */
	private String id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_add);
		re = getResources();
		// A non-null id switches the title, loads the record, and selects the update endpoint in
		// SaveData.
		id = getIntent().getStringExtra("id");
		add_back_btn = (Button)findViewById(R.id.add_back_btn);
		add_save_btn = (Button)findViewById(R.id.add_save_btn);
		add_title_tv = (TextView)findViewById(R.id.add_title_tv);
		add_sqz_et = (EditText)findViewById(R.id.add_sqz_et);
		add_zibei_et = (EditText)findViewById(R.id.add_zibei_et);
		add_th_et = (EditText)findViewById(R.id.add_th_et);
		add_bzsm_et = (EditText)findViewById(R.id.add_bzsm_et);
		add_qcd_city_btn = (Button)findViewById(R.id.add_qcd_city_btn);
		add_qcd_address_et = (EditText)findViewById(R.id.add_qcd_address_et);
		add_xzjd_city_btn = (Button)findViewById(R.id.add_xzjd_city_btn);
		add_xzjd_address_et = (EditText)findViewById(R.id.add_xzjd_address_et);
		add_choice_linear = (LinearLayout)findViewById(R.id.add_choice_linear);
		add_cancel_btn = (Button)findViewById(R.id.add_cancel_btn);
		add_confirm_btn = (Button)findViewById(R.id.add_confirm_btn);
		id_province = (WheelView)findViewById(R.id.id_province);
		id_city = (WheelView)findViewById(R.id.id_city);
		id_district = (WheelView)findViewById(R.id.id_district);

		add_back_btn.setOnClickListener(this);
		add_save_btn.setOnClickListener(this);
		add_qcd_city_btn.setOnClickListener(this);
		add_xzjd_city_btn.setOnClickListener(this);
		add_cancel_btn.setOnClickListener(this);
		add_confirm_btn.setOnClickListener(this);
		// Only the province and city wheels report changes; the district wheel is just read on
		// confirm.
		id_province.addChangingListener(this);
		id_city.addChangingListener(this);
		// The wheels are filled before any picker use. In edit mode the loaded places appear only
		// as button text, not as wheel positions.
		initProvinceDatas();
		if (id != null) {
			add_title_tv.setText(re.getString(R.string.people_add_edit_title));
			RequestDetailData();
		}
	}

	// 读取省市区数据，填好三个滚轮
	protected void initProvinceDatas() {
		// The SAX handler builds the province, city and district tree; any failure is logged and
		// the wheels stay empty.
		try {
			InputStream input = getAssets().open("province_data.xml");
			XmlParserHandler handler = new XmlParserHandler();
			SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
			input.close();
			provinceList = handler.getDataList();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Province names, in file order, become the first wheel's items.
		String[] names = new String[provinceList.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = provinceList.get(i).getName();
		}
		id_province.setViewAdapter(new ArrayWheelAdapter(this, names));
		// Cascades to the cities and districts of the first province, because setViewAdapter
		// resets the province wheel to item 0.
		updateCities();
	}

	// 省变了：换成它的市
	private void updateCities() {
		// Uses the province wheel's current index. setViewAdapter resets the city wheel to 0
		// without firing onChanged, so districts are refreshed explicitly below.
		List<CityModel> cities = provinceList.get(id_province.getCurrentItem()).getCityList();
		String[] names = new String[cities.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = cities.get(i).getName();
		}
		id_city.setViewAdapter(new ArrayWheelAdapter(this, names));
		updateDistricts();
	}

	// 市变了：换成它的区县
	private void updateDistricts() {
		List<String> districts = getCity().getDistrictList();
		id_district.setViewAdapter(new ArrayWheelAdapter(this, districts.toArray(new String[districts.size()])));
	}

	private CityModel getCity() {
		// Relies on the city wheel's items matching the current province, which updateCities
		// maintains.
		return provinceList.get(id_province.getCurrentItem()).getCityList().get(id_city.getCurrentItem());
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Any wheel other than the province wheel is taken as the city wheel; the district wheel
		// has no listener and never arrives here.
		if (wheel == id_province) {
			updateCities();
		} else {
			updateDistricts();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_back_btn:
			ExitActivity();
			break;
		case R.id.add_save_btn:
			// Only the residence province is required; origin and the text fields may be empty.
			if (xzjd[0].length() == 0) {
				Tools.showToast(this, re.getString(R.string.people_add_xzjd_toast_title));
			} else {
				SaveData();
			}
			break;
		case R.id.add_qcd_city_btn:
		case R.id.add_xzjd_city_btn:
			// Both place buttons share one picker, and remembering which one opened it decides
			// where confirm stores the result.
			choiceBtn = (Button)v;
			add_choice_linear.setVisibility(View.VISIBLE);
			break;
		case R.id.add_cancel_btn:
			add_choice_linear.setVisibility(View.GONE);
			break;
		case R.id.add_confirm_btn:
			// Built from the wheels' current items; e.g. indices 2, 0, 3 give the third province,
			// its first city and that city's fourth district.
			String[] place = {provinceList.get(id_province.getCurrentItem()).getName(), getCity().getName(),
					getCity().getDistrictList().get(id_district.getCurrentItem())};
			if (choiceBtn == add_qcd_city_btn) {
				qcd = place;
			} else {
				xzjd = place;
			}
			// The button shows the three names separated by spaces.
			choiceBtn.setText(place[0] + " " + place[1] + " " + place[2]);
			add_choice_linear.setVisibility(View.GONE);
			break;
		}
	}

	// 编辑：读取记录
	public void RequestDetailData() {
		// When offline, isNetwork shows a toast and the form stays empty.
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.personal_request_title), 1);
			dialog.show();
			RequestParams params = new RequestParams();
			params.addHeader("token", TormelioApplication.gAppContext.token);
			params.addBodyParameter("id", id);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, "https://service.example/app/ancestry/inf.do", params, new RequestCallBack<String>() {
				@Override
				public void onStart() {}
				@Override
				public void onLoading(long total, long current, boolean isUploading) {}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (dialog != null)
						dialog.cancel();
					try {
						JSONObject resultJson = new JSONObject(responseInfo.result);
						String resultCord = resultJson.getString("flag");
						if (resultCord.equals("0")) {
							JSONObject rJson = resultJson.getJSONObject("results");
							add_sqz_et.setText(rJson.getString("fromName"));
							add_zibei_et.setText(rJson.getString("ziBei"));
							add_th_et.setText(rJson.getString("tangNum"));
							add_bzsm_et.setText(rJson.getString("shortDesc"));
							add_qcd_address_et.setText(rJson.getString("fromWhereDetail"));
							add_xzjd_address_et.setText(rJson.getString("nowWhereDetail"));
							// Loaded places go straight into the arrays, so saving without using
							// the picker sends them back unchanged.
							qcd = new String[] {rJson.getString("fromProvince"), rJson.getString("fromUrban"), rJson.getString("fromCounty")};
							xzjd = new String[] {rJson.getString("nowProvince"), rJson.getString("nowUrban"), rJson.getString("nowCounty")};
							// Button text is replaced only when a non-empty province came back.
							if (qcd[0].length() > 0)
								add_qcd_city_btn.setText(qcd[0] + " " + qcd[1] + " " + qcd[2]);
							if (xzjd[0].length() > 0)
								add_xzjd_city_btn.setText(xzjd[0] + " " + xzjd[1] + " " + xzjd[2]);
						} else if (resultCord.equals("100")) {
							// flag "100" hands off to MainActivity's CancelAccount, as in the
							// other screens.
							MainActivity.instance.CancelAccount(true);
						} else {
							Tools.showToast(PeopleAddActivity.this, re.getString(R.string.request_error_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					if (dialog != null)
						dialog.cancel();
					Tools.showToast(PeopleAddActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}

	// 保存：添加用add.do，编辑用update.do
	public void SaveData() {
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.personal_save_rquest_title), 1);
			dialog.show();
			RequestParams params = new RequestParams();
			params.addHeader("token", TormelioApplication.gAppContext.token);
			// The id is sent only when editing, which matches the choice of update.do below.
			if (id != null)
				params.addBodyParameter("id", id);
			params.addBodyParameter("fromName", add_sqz_et.getText().toString());
			params.addBodyParameter("ziBei", add_zibei_et.getText().toString());
			params.addBodyParameter("tangNum", add_th_et.getText().toString());
			params.addBodyParameter("shortDesc", add_bzsm_et.getText().toString());
			params.addBodyParameter("fromProvince", qcd[0]);
			params.addBodyParameter("fromUrban", qcd[1]);
			params.addBodyParameter("fromCounty", qcd[2]);
			params.addBodyParameter("fromWhereDetail", add_qcd_address_et.getText().toString());
			params.addBodyParameter("nowProvince", xzjd[0]);
			params.addBodyParameter("nowUrban", xzjd[1]);
			params.addBodyParameter("nowCounty", xzjd[2]);
			params.addBodyParameter("nowWhereDetail", add_xzjd_address_et.getText().toString());
			HttpUtils http = new HttpUtils();
			// Edit mode posts to update.do and add mode posts to add.do.
			http.send(HttpRequest.HttpMethod.POST, "https://service.example/app/ancestry/" + (id == null ? "add.do" : "update.do"), params, new RequestCallBack<String>() {
				@Override
				public void onStart() {}
				@Override
				public void onLoading(long total, long current, boolean isUploading) {}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (dialog != null)
						dialog.cancel();
					try {
						String resultCord = new JSONObject(responseInfo.result).getString("flag");
						if (resultCord.equals("0")) {
							Tools.showToast(PeopleAddActivity.this, re.getString(R.string.personal_save_success_title));
							// The list screen reloads if it is still open, so the new or edited
							// record appears.
							if (PeopleListActivity.instance != null)
								PeopleListActivity.instance.refreshData();
							ExitActivity();
						} else if (resultCord.equals("100")) {
							MainActivity.instance.CancelAccount(true);
						} else {
							Tools.showToast(PeopleAddActivity.this, re.getString(R.string.personal_save_failure_title));
						}
					} catch (JSONException e) {
						// A reply without a JSON flag is only logged; the dialog is already closed
						// and the screen stays open.
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					if (dialog != null)
						dialog.cancel();
					Tools.showToast(PeopleAddActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}
}

/*
 * Lets the user pick one string from a list and returns it to the caller through setResult. The
 * type extra chooses the source: 0 loads the scale_type string array, and any other value parses
 * province names from province_data.xml in assets, with a range entry placed first. The chosen
 * string is returned together with the same type, so the caller can tell which list answered.
 */
package com.example.hushiandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tormelio.city.model.ProvinceModel;
import com.tormelio.city.service.XmlParserHandler;
import com.tormelio.common.base.BaseActivity;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 查尺，列表
 * 
 */
public class SelectActivity extends BaseActivity
{
	private Resources re = null;
	private Button select_back_btn = null;
	private ListView selectList = null;
	private ListAdapter adapter = null;
	private TextView select_title_tv = null;
	private String[] array = null;

	/**
	 * 0:尺度,1:省或直辖市
	 */
	private int type = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_list);
		re = getResources();
		type = getIntent().getIntExtra("type", 0);
		select_back_btn = (Button) findViewById(R.id.select_back_btn);
		select_title_tv = (TextView) findViewById(R.id.select_title_tv);
		selectList = (ListView) findViewById(R.id.selectList);
		if (type == 0)
		{
			array = re.getStringArray(R.array.scale_type);
			select_title_tv.setText(re.getString(R.string.map_scale_type_title));
		}
		else
		{
			// 初始化省的数据
			initProvinceDatas();
			select_title_tv.setText(re.getString(R.string.map_scale_province_title));
		}

		adapter = new ListAdapter(SelectActivity.this);
		selectList.setAdapter(adapter);
		select_back_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ExitActivity();
			}
		});
		selectList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// type为0是尺度||1为省选择框
				Intent it = new Intent();
				it.putExtra("type", type);
				// array holds exactly what the rows display, so the list position indexes it
				// directly with no offset.
				it.putExtra("name", array[index]);
				// The result carries both type and name; closing with the back button sets no
				// result.
				setResult(RESULT_OK, it);
				ExitActivity();
			}
		});
	}

	protected void initProvinceDatas()
	{
		AssetManager asset = getAssets();
		try
		{
			InputStream input = asset.open("province_data.xml");
			// 创建一个解析xml的工厂对象
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// 解析xml
			SAXParser parser = spf.newSAXParser();
			XmlParserHandler handler = new XmlParserHandler();
			// XmlParserHandler collects ProvinceModel entries while SAX walks the file;
			// getDataList is read only after parsing ends.
			parser.parse(input, handler);
			input.close();
			// 获取解析出来的数据
			List<ProvinceModel> provinceList = handler.getDataList();
			// One extra slot for the range entry: 34 provinces give an array of 35, with array[0]
			// as the range title and array[1] as the first province.
			array = new String[provinceList.size() + 1];
			array[0] = re.getString(R.string.map_scale_range_title);
			for (int i = 0; i < provinceList.size(); i++)
			{
				// 遍历所有省的数据,,当前省的名称
				array[i + 1] = provinceList.get(i).getName();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	class ListAdapter extends BaseAdapter
	{

		private Context mContext;
		private LayoutInflater inflater = null;

		public ListAdapter(Context c)
		{
			mContext = c;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// The row count is the array length, so the array must be filled before the adapter is
			// attached in onCreate.
			return array.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.select_list_item, null);
			}
			TextView map_name_tv = (TextView) convertView.findViewById(R.id.map_name_tv);
			map_name_tv.setText(array[position]);
			return convertView;

		}

	}
}

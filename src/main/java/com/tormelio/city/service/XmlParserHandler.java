/*
 * SAX callback that turns province_data.xml into a list of provinces, each with its cities and
 * their district names. Each element is attached to the most recently opened parent, so the file
 * must nest them in order.
 */
package com.tormelio.city.service;

import com.tormelio.city.model.CityModel;
import com.tormelio.city.model.ProvinceModel;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析 province_data.xml：province > city > district，各有 name 属性
 */
public class XmlParserHandler extends DefaultHandler {
	private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
	private ProvinceModel province;
	private CityModel city;

	public List<ProvinceModel> getDataList() {
		return provinceList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A city must come after a province and a district after a city, otherwise the parent
		// reference is still null; other element names are ignored.
		String name = attributes.getValue("name");
		if (qName.equals("province")) {
			province = new ProvinceModel(name);
			provinceList.add(province);
		} else if (qName.equals("city")) {
			city = new CityModel(name);
			province.getCityList().add(city);
		} else if (qName.equals("district")) {
			city.getDistrictList().add(name);
		}
	}
}

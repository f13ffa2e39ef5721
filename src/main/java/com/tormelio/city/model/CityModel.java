/*
 * Holds a city's name and the mutable list of its district names, which XmlParserHandler appends
 * to directly.
 */
package com.tormelio.city.model;

import java.util.ArrayList;
import java.util.List;

// 市及其区县名
public class CityModel {
	private String name;
	private List<String> districtList = new ArrayList<String>();

	public CityModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<String> getDistrictList() {
		return districtList;
	}
}

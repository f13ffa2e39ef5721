/*
 * Wheel adapter over a fixed array of names that produces one centred, single-line TextView per
 * item. Observers registered here are kept in a DataSetObservable.
 */
package com.tormelio.city.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 名称数组的滚轮适配器
 */
public class ArrayWheelAdapter implements WheelViewAdapter {
	private Context context;
	private String[] items;
	private DataSetObservable observable = new DataSetObservable();

	public ArrayWheelAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		// Reuses cachedView when one is given; WheelView passes null, so each row is a new
		// TextView.
		TextView tv = (TextView) getEmptyItem(cachedView, parent);
		// index must lie within the array; WheelView asks only for 0 to count-1.
		tv.setText(items[index]);
		return tv;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		TextView tv = cachedView != null ? (TextView) cachedView : new TextView(context);
		tv.setText("");
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine(true);
		tv.setTextSize(16);
		// Opaque dark grey text at 16sp.
		tv.setTextColor(0xff333333);
		return tv;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}

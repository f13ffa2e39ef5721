package com.tormelio.city.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * WHeel  viewadapter 接口
 */
// wheelcity 滚动适配器接口（结合model）
public interface WheelViewAdapter {
	/**
	 * 根据自己写的适配器的条目
	 */
	public View getItem(int index,View cachedView,ViewGroup parent);
	/**
	 * Number of items the wheel can request through getItem.
	 */
	public int getItemsCount();
	/**
	 * Supplies the view for a wheel slot that has no item; like getItem, it receives a cached
	 * view.
	 */
	public View getEmptyItem(View cachedView,ViewGroup parent);
	/**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer 注册观察后改变的adapter数据
     */
	public void registerDataSetObserver(DataSetObserver observer);
	/**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister
     */
	public void unregisterDataSetObserver(DataSetObserver observer);

}

package com.tormelio.city.widget;

/**
 * Wheel adapter interface.
 */
// wheelcity 滚动适配器接口
public interface WheelAdapter {
	/**
	 * 返回WHeel view中的条目
	 * @param index the item index
	 * @return the item or null
	 */
	public String getItem(int index);
	/**
	 * 返回WHeel view 条目的个数
	 * @return	the items count
	 */
	public int getItemsCount();
	/**
	 * 返回Wheel view 条目最大的长度
	 * @return the maximum length of item
	 */
	public int getMaximumLength();
}

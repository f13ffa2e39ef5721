package com.tormelio.city.widget;

/**
 * Wheel clicked listener interface.
 * <p>The onItemClicked() method is called when an item is clicked(pressed) in wheel view.
 */
//wheelcity 点击监听
public interface OnWheelClickedListener {
    
    /**
     * Callback method to be invoked when current item clicked
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}

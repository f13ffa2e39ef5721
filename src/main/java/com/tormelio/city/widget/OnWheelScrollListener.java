package com.tormelio.city.widget;

/**
 * Wheel scrolled listener interface.
 * <p> Wheel is scrolled when is touched by user. You can use next methods to handle scrolling
 * start and finish events:
 * <ul>
 * <li> {@link #onScrollingStarted(WheelView)} - handles wheel scrolling start</li>
 * <li> {@link #onScrollingFinished(WheelView)} - handles wheel scrolling finish</li>
 * </ul>
 * 
 */
//wheelcity滚动监听
public interface OnWheelScrollListener {
    
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}

/*
 * Shows picId immediately, then downloads and decodes the image on a new thread and posts the
 * bitmap back to the UI thread. The url field holds the latest request, so a download that
 * finishes after a newer setUrl call is dropped. A failed or undecodable download leaves picId
 * showing.
 */
package com.tormelio.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 异步加载网络图片的ImageView:加载前或加载失败时显示 picId
 */
public class AsyncImageView extends ImageView {

	/**
	 * setUrl reads this when it is called, so set it before calling setUrl.
	 */
	public int picId = 0;
	private String url = null;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrl(final String url) {
		this.url = url;
		setImageResource(picId);
		// Null, empty or "-1" keeps the placeholder and starts no thread.
		if (url == null || url.length() == 0 || url.equals("-1")) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					final Bitmap bitmap;
					try (InputStream in = new URL(url).openStream()) {
						bitmap = BitmapFactory.decodeStream(in);
					}
					post(new Runnable() {
						public void run() {
							// 只显示最后设置的图片
							if (bitmap != null && url.equals(AsyncImageView.this.url)) {
								setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}

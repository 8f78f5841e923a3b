/*
 * Image cache for Volley's ImageLoader that decodes local file paths from disk on every lookup and
 * keeps network images in a memory LRU cache limited to one eighth of the maximum heap, counted in
 * KB.
 */
package com.brivatec.app.shangcaigang.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

// 本地图片直接从文件读取, 网络图片放在内存缓存中
public class LocalBitmapCache implements ImageLoader.ImageCache {

	/**
	 * Example: a 256 MB heap limit is 262144 KB, and one eighth gives 32768 KB of bitmaps; sizeOf
	 * reports each bitmap in KB so the units match.
	 */
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	@Override
	public Bitmap getBitmap(String url) {
		// Volley 的缓存键: #W宽#H高#S缩放类型 + 地址
		String path = url.replaceFirst("^#W\\d+#H\\d+#S\\d+", "");
		// Local files are decoded fresh each time and never put into the memory cache.
		if (path.startsWith("/"))
			return BitmapFactory.decodeFile(path);
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}

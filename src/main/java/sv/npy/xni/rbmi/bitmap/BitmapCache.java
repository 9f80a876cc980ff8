package sv.npy.xni.rbmi.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One store of decoded bitmaps for the process, keyed by name. A null value is kept too, so that
 * a missing image is not looked up again.
 */
public class BitmapCache {
	private static BitmapCache instance;
	private final Map<String, Object> entries = new HashMap<String, Object>();

	public static synchronized BitmapCache getInstance(Context c) {
		if (instance == null) {
			instance = new BitmapCache();
		}

		return instance;
	}

	public synchronized Object get(String id) {
		return entries.get(id);
	}

	public synchronized void put(String id, Object value) {
		entries.put(id, value);
	}
}

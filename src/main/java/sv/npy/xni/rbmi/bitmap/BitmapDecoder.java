package sv.npy.xni.rbmi.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the application's images, which are Java resources at the root of its class path.
 */
public class BitmapDecoder {
	/**
	 * Answers null when no resource has that name.
	 */
	public static Bitmap decode(String name) {
		InputStream in = BitmapDecoder.class.getClassLoader().getResourceAsStream(name);

		if (in == null) {
			return null;
		}

		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Runs under Robolectric and checks BitmapLoader's drawable scaling and caching, BitmapDecoder's
 * class-path lookup and NinePatchChunk's padding parse.
 */
package sv.npy.xni.rbmi.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sv.npy.xni.rbmi.util.NinePatchChunk;

/** BitmapLoader reads the display's density once, so every test here runs at 320 dpi. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BitmapLoaderTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void drawableIsScaledToDensitySquaredOver240() {
		Bitmap bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		// A drawable's intrinsic width is the bitmap width times target density over bitmap
		// density: 240 * 426 / 240 = 426.
		bmp.setDensity(240);
		// 320 * 320 / 240 = 426 dpi
		assertEquals(426, BitmapLoader.createDrawable(ctx, bmp).getIntrinsicWidth());
	}

	@Test
	public void storedBitmapsAndMissesAreKept() {
		Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Both entries go through BitmapLoader and are read back straight from the shared
		// BitmapCache.
		BitmapLoader.cacheBitmap(ctx, "stored", bmp);
		BitmapLoader.cacheBitmap(ctx, "missing", null);
		assertSame(bmp, BitmapCache.getInstance(ctx).get("stored"));
		assertNull(BitmapCache.getInstance(ctx).get("missing"));
	}

	@Test
	public void decodesClassPathImagesByName() {
		// red.png is a 3 by 2 image at the root of the test class path; absent.png has no
		// resource, so decode answers null.
		Bitmap bmp = BitmapDecoder.decode("red.png");
		assertEquals(3, bmp.getWidth());
		assertEquals(2, bmp.getHeight());
		assertNull(BitmapDecoder.decode("absent.png"));
	}

	@Test
	public void ninePatchPaddingIsReadFromTheChunk() {
		ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
		// Four count bytes and two ints fill the 12 bytes that parse() skips. Rect takes left,
		// top, right, bottom, so paddings 1, 2, 3, 4 compare as Rect(1, 3, 2, 4).
		b.put(new byte[] { 1, 2, 2, 9 }).putInt(32).putInt(40);
		b.putInt(1).putInt(2).putInt(3).putInt(4);
		assertEquals(new Rect(1, 3, 2, 4), NinePatchChunk.parse(b.array()).padding);
	}
}

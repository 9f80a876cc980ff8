/*
 * Loads bitmaps by numeric index through BitmapCache, decoding with BitmapDecoder on a cache miss
 * and storing the result. It also wraps them in drawables scaled for the screen. buildCacheKey
 * turns an index into the key, and -1 selects the keyMajor/keyMinor pair. Display density is
 * looked up once into a static field shared by the plain and nine-patch paths.
 */
package sv.npy.xni.rbmi.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import sv.npy.xni.rbmi.util.NinePatchChunk;
import sv.npy.xni.rbmi.util.StringTable;

public class BitmapLoader
{

	/**
	 * Used only to build the key for index -1.
	 */
	private static int keyMajor = -1;
	private static int	keyMinor = -1;
	/**
	 * 0 until the first drawable is made, then the display's densityDpi.
	 */
	private static int	density;

	public static Bitmap getBitmap(Context ctx, int index)
	{

		String id = buildCacheKey(index);   			
        Bitmap bmp = (Bitmap)BitmapCache.getInstance(ctx).get(id);
        // On a miss the decoded bitmap is cached, even when the decoder returns null.
        if (bmp == null)
		{									
			bmp = BitmapDecoder.decode(id);
			cacheBitmap(ctx, id, bmp);
		}							
        
		return bmp;
	}
	
    public static Drawable createDrawable(Context ctx, Bitmap bitmap)
	{
		if (density == 0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			density = dm.densityDpi;			
		}
		
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		// The float division keeps the fraction. At 320 dpi this gives 320 × 1.333 = 426; 240
		// stays 240; 160 gives 106.
		bd.setTargetDensity((int)(density * (density / 240f))); // scaled against a 240 dpi baseline
		
		return bd;
	}

    private static String buildCacheKey(int index)
    {
    	String id;
		
		if (index == -1) {
			id = keyMajor + StringTable.get(507) + keyMinor + StringTable.get(108);
		} else {
			// Pads the index to four digits. Index 7 has length 1, so three pad pieces come before
			// "7"; an index of five or more digits gets none.
			int l = String.valueOf(index).length();
			int delta = 4 - l;
			StringBuffer zeroes = new StringBuffer();
			int j = 0;
			
			while (j < delta) {
				zeroes.append(StringTable.get(508));
				j++;
			}

			id = zeroes.toString() + index + StringTable.get(108);
		}
		
		return id;

    }
    
    public static void cacheBitmap(Context ctx, String id, Bitmap bmp)
	{
		BitmapCache.getInstance(ctx).put(id, bmp);
	}

	public static  Drawable getDrawable(Context ctx, int index)
	{		
		return createDrawable(ctx, getBitmap(ctx, index));
	}
	
	/**
	 * Returns null when the bitmap has no valid nine-patch chunk or when anything throws, a null
	 * bitmap included.
	 */
	public static  NinePatchDrawable getNinePatchDrawable(Context ctx, int index)
	{
		NinePatchDrawable ret = null;
		try {
			Bitmap bmp = getBitmap(ctx, index);		
			byte[] chunk = bmp.getNinePatchChunk();		
			
			if (NinePatch.isNinePatchChunk(chunk))
			{
				NinePatchChunk chunkdata = NinePatchChunk.parse(chunk);
				// The padding taken from the parsed chunk becomes the drawable's content insets.
				ret = new NinePatchDrawable(bmp, chunk, chunkdata.padding, null); 
				// The same one-time density lookup as createDrawable, so whichever runs first
				// fills the field.
				if (density == 0)
				{
					DisplayMetrics dm = new DisplayMetrics();
					WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(dm);
					density = dm.densityDpi;			
				}

				ret.setTargetDensity((int)(density * (density / 240f))); // scaled against a 240 dpi baseline
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		
		return ret;
	}
}

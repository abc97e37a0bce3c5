/*
 * Turns installed apps' icons into bitmaps, keeps them in a process-wide LruCache keyed by package
 * name, and lists installed packages. On a cache miss it asks the package manager for the icon and
 * falls back to a bundled placeholder when that fails. It then draws the result into a bitmap
 * capped at the requested size.
 */
package co.jalvanor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import co.jalvanor.notimo.R;

import java.util.ArrayList;
import java.util.List;

public class AppIconCache {

    private static final String TAG = "AppIconCache";

    /**
     * Created lazily by getCache, so calling clearCache before any lookup does nothing.
     */
    private static LruCache<String, Bitmap> cache;

    private static LruCache<String, Bitmap> getCache() {
        if (cache == null) {
            // The budget is an eighth of the maximum heap in kilobytes, and sizeOf also counts in
            // kilobytes. Example: a 256 MB heap gives 262144 / 8 = 32768 KB, and a 72 x 72
            // ARGB_8888 icon weighs 72 * 72 * 4 / 1024 = 20 KB.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected final int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        return cache;
    }

    public static void clearCache() {
        if (cache != null)
            cache.evictAll();
    }

    private static Drawable getAppIconDrawable(Context context, String pkgName) {
        try {
            return context.getPackageManager().getApplicationIcon(pkgName);
        } catch (Throwable e) {
            return context.getResources().getDrawable(R.drawable.ic_android_app);
        }
    }

    public static Bitmap getAppIcon(Context context, String pkgName) {
        Bitmap cachedBitmap = getCache().get(pkgName);
        if (cachedBitmap == null) {
            Drawable drawable = getAppIconDrawable(context, pkgName);
            // When the draw ran out of memory and gave null, nothing is cached (LruCache rejects a
            // null value) and null is returned.
            final Bitmap bitmap = drawableToBitmap(drawable, 72, 72);
            if (bitmap != null)
                getCache().put(pkgName, bitmap);
            return bitmap;
        }
        return cachedBitmap;
    }

    public static Bitmap getSmallAppIcon(Context context, String pkgName) {
        Bitmap cachedBitmap = getCache().get(pkgName);
        if (cachedBitmap == null) {
            Drawable drawable = getAppIconDrawable(context, pkgName);
            // Drawn at up to 16 x 16 and returned without being stored in the cache.
            final Bitmap bitmap = drawableToBitmap(drawable, 16, 16);
            return bitmap;
        }
        return cachedBitmap;
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int height, int width) {
        // A BitmapDrawable's own bitmap is returned unchanged, at its full size, ignoring the
        // height and width limits.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = null;
        try {
            int wi = drawable.getIntrinsicWidth(), hi = drawable.getIntrinsicHeight();
            // Each side is the smaller of the limit and the intrinsic size, or the intrinsic size
            // when the limit is 0 or less. A 48 x 48 icon asked for at 72 x 72 stays 48 x 48, and
            // a drawable with no intrinsic size gets 1 x 1.
            if (wi > 0 && hi > 0)
                bitmap = Bitmap.createBitmap(width > 0 ? Math.min(width, wi) : wi, height > 0 ? Math.min(height, hi) : hi, Bitmap.Config.ARGB_8888);
            else
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Setting the bounds to the canvas size scales the drawable to fill the smaller
            // bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }

    public static List<PackageInfo> listInstalledPackages(Context context) {
        PackageManager m = context.getPackageManager();
        try {
            // Any exception from the package manager gives an empty list.
            return m.getInstalledPackages(PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return new ArrayList<PackageInfo>(0);
        }
    }

}

/*
 * Static helpers with no shared state: dp-to-pixel, Unix-second and map-point conversions, disk
 * and files-directory size queries, comma splitting and joining, and bitmap decoding.
 * loadScreenSizedBitmap passes the display size to decodeSampledBitmap as the decode bounds.
 */
package org.evnodex.npspassport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;

public class AppUtils {

    /**
     * Converts a density independent pixel value to physical pixels
     */
    static int dpToPx(int dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        final int px = (int) (dp * scale + 0.5f);
        return px;
    }

    static long getAvailableDiskBytes() {
        final File path = Environment.getDataDirectory();
        final StatFs stat = new StatFs(path.getPath());
        final long blockSize = stat.getBlockSize();
        final long availableBlocks = stat.getAvailableBlocks();
        // Both counts are long, so the product cannot overflow int: 1,000,000 blocks of 4096 bytes
        // gives 4,096,000,000.
        return availableBlocks * blockSize;
    }

    static long toUnixSeconds(GregorianCalendar date) {
        // Integer division drops the milliseconds, so toCalendar(toUnixSeconds(c)) loses the
        // sub-second part.
        return date.getTimeInMillis() / 1000;
    }

    public static Bitmap loadScreenSizedBitmap(String filename, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int width = display.getWidth();
        final int height = display.getHeight();

        return decodeSampledBitmap(filename, context, width, height);
    }

    public static Bitmap decodeSampledBitmap(String filename, Context context, int maxWidth, int maxHeight) {
        // Read dims without actually loading
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate sample size
        final int heightRatio = (int) Math.ceil((float) options.outHeight / (float) maxHeight);
        final int widthRatio = (int) Math.ceil((float) options.outWidth / (float) maxWidth);
        // The larger ratio wins so both sides fit: 3000x2000 into 1080x1920 gives ratios 3 and 2,
        // so inSampleSize 3. If neither ratio exceeds 1, the image decodes at full size.
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }

        // Finally decode
        options.inJustDecodeBounds = false;
        // The same options carry the chosen inSampleSize into this real decode.
        return BitmapFactory.decodeFile(filename, options);
    }

    public static Location toLocation(GeoPoint g) {
        // GeoPoint holds microdegrees, so 37774900 becomes 37.7749.
        double lat = g.getLatitudeE6() / 1E6;
        double lng = g.getLongitudeE6() / 1E6;
        Location l = new Location("none");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    static String joinWithSeparator(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> iter = items.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            // Breaking before the separator keeps it between items only: [a, b, c] with ", " gives
            // "a, b, c". An empty collection gives "".
            if (!iter.hasNext()) {
                break;
            }
            sb.append(separator);
        }

        return sb.toString();
    }

    static GregorianCalendar toCalendar(long unixSeconds) {
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(unixSeconds * 1000);
        return date;
    }

    static HashSet<String> splitToSet(String s) {
        // "3,7,3" yields {"3", "7"}, because duplicates collapse. Parts are not trimmed.
        String[] ids = s.split(",");
        HashSet<String> retSet = new HashSet<String>();
        for (String id : ids) {
            retSet.add(id);
        }
        return retSet;

    }

    public static void configureActionBar(Activity activity, boolean isWorkflow) {

        // Only touch the action bar when the platform provides one
        Class<?> cls = null;
        try {
            // If ActionBar is absent, the lookup fails, cls stays null and setUp is skipped.
            cls = Class.forName("android.app.ActionBar");
        } catch (ClassNotFoundException ignored) {
        }

        if (cls != null) {
            ActionBarHelper.setUp(activity, isWorkflow);
        }
    }

    static void logFreeDiskSpace(Context context) {
        String length = Formatter.formatFileSize(context, AppUtils.getAvailableDiskBytes());
        Log.d("****--->", "Free disk space: " + length);
    }

    public static long getFilesDirSize(Context context) {
        long size = 0;
        File[] files = context.getFilesDir().listFiles();
        // Counts only plain files directly in the directory. Subdirectories are not walked.
        for (int j = 0; j < files.length; j++) {
            if (files[j].isFile()) {
                size += files[j].length();
            }
        }
        return size;
    }
}

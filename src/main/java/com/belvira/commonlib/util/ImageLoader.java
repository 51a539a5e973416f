/*
 * Shows images from URLs in ImageViews, looking first in a memory cache, then in the file cache,
 * then downloading over HTTP on a pool of five threads. Decoded bitmaps are downsampled toward a
 * requested size in dp, which is converted to pixels by the screen density. A synchronized weak
 * map records the URL each view last asked for. Background loads check it before and after their
 * work and again on the UI thread, so a view rebound to another URL never receives a stale image.
 */
package com.belvira.commonlib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Keeps the source image's pixel size alongside the downsampled bitmap.
     */
    public class ResizedBitmap {
    	public int originalWidthPx;
    	public int originalHeightPx;
    	public Bitmap bitmap;
    }

    MemoryCache memoryCache=new MemoryCache();
    FileCache fileCache;
    /**
     * Weak keys let views that are gone drop out of the map. The synchronized wrapper is needed
     * because the UI thread writes the map and pool threads read it.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
	
	private final float DISPLAY_DENSITY;
	private final int DISPLAY_SIZE_PX;

	public ImageLoader(Context context) {
    	LogUtil.i(this, "ImageLoader created");
        fileCache = new FileCache(context);
        executorService=Executors.newFixedThreadPool(5);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DISPLAY_DENSITY = metrics.density;
        // The larger screen side, e.g. 1920 on a 1080x1920 display; it is used when no size is
        // requested.
        DISPLAY_SIZE_PX = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public void DisplayImage(String url, ImageView imageView) {
    	DisplayImage(url, imageView, 0, 0);
    }
    
    public void DisplayImage(String url, ImageView imageView, int requestWidthDp, int requestHeightDp) {
        // Recording the URL first marks any earlier load for this view as stale.
        imageViews.put(imageView, url);
        // Requested dp become pixels, e.g. 100dp at density 2.0 is 200px; a 0 stays 0, meaning no
        // size was requested.
        ResizedBitmap resizedBitmap = memoryCache.get(url, (int)(requestWidthDp * DISPLAY_DENSITY), (int)(requestHeightDp * DISPLAY_DENSITY));
        if(resizedBitmap != null) {
            imageView.setImageBitmap(resizedBitmap.bitmap);
        } else {
            queuePhoto(url, imageView, requestWidthDp, requestHeightDp);
        }
    }

    private void queuePhoto(String url, ImageView imageView, int requestWidthDp, int requestHeightDp) {
        PhotoToLoad p = new PhotoToLoad(url, imageView, requestWidthDp, requestHeightDp);
        executorService.submit(new PhotosLoader(p));
    }

    private ResizedBitmap getBitmap(String url, int requestWidthPx, int requestHeightPx) {
        // A cached file that is missing or cannot be decoded yields null here and falls through to
        // a download that overwrites it.
        File f = fileCache.getFileByURL(url);
        ResizedBitmap rb = decodeFile(f, requestWidthPx, requestHeightPx);
        if(rb != null) {
        	return rb;
        } else {
	        //from web
	        HttpURLConnection conn = null;
	        InputStream is = null;
	        OutputStream os = null;
	        try {
	            URL imageUrl = new URL(url);
	            conn = (HttpURLConnection) imageUrl.openConnection();
	            conn.setConnectTimeout(30000);
	            conn.setReadTimeout(30000);
	            conn.setInstanceFollowRedirects(true);
	            is = conn.getInputStream();
	            // The response is written straight into the cache file and then decoded from
	            // there.
	            os = new FileOutputStream(f);
	            StreamUtil.copyStream(is, os);
	            is.close();
	            os.close();
	            conn.disconnect();
	            rb = decodeFile(f, requestWidthPx, requestHeightPx);
	            return rb;
	        } catch (Exception ex) {
	        	LogUtil.e(this, ex);
	        	// A download cut short is closed and its partial file removed from the cache.
	        	try {
	        		if (is != null) is.close();
	        		if (os != null) os.close();
	        	} catch (IOException e) {}
	        	if (conn != null) conn.disconnect();
	        	f.delete();
	            return null;
	        }
        }
    }

    //decodes image and scales it to reduce memory consumption
    private ResizedBitmap decodeFile(File f, int requestWidthPx, int requestHeightPx){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream boundsStream = new FileInputStream(f);
            BitmapFactory.decodeStream(boundsStream, null, o);
            boundsStream.close();

            //Find the correct scale value. It should be the power of 2.
            if(requestWidthPx == 0) {
            	// A requested size of 0 falls back to the screen's longer side.
            	requestWidthPx = DISPLAY_SIZE_PX;
            }
            if(requestHeightPx == 0) {
            	requestHeightPx = DISPLAY_SIZE_PX;
            }
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            while(true) {
                // Scale doubles only while both halves still meet the request. Example: 1600x1200
                // requested at 200x200 goes to 800x600, then 400x300; the next step, 200x150,
                // would be too short, so scale is 4. An unreadable header leaves outWidth at -1
                // and scale at 1.
                if(width_tmp/2 < requestWidthPx || height_tmp/2 < requestHeightPx) {
                    break;
                }
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize keeps every scale-th pixel in each direction, so scale 2 gives about a
            // quarter of the source area.
            o2.inSampleSize = scale;
            InputStream bitmapStream = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, o2);
            bitmapStream.close();
            if (bitmap == null) {
            	return null;
            }
            ResizedBitmap rb = new ResizedBitmap();
            rb.originalWidthPx = o.outWidth;
            rb.originalHeightPx = o.outHeight;
            rb.bitmap = bitmap;
            return rb;
        } catch (IOException e) {}
        return null;
    }
    
    //Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
        public int requestWidthDp;
        public int requestHeightDp;
        
        public PhotoToLoad(String u, ImageView i, int requestWidthDp, int requestHeightDp) {
            url = u;
            imageView = i;
            this.requestWidthDp = requestWidthDp;
            this.requestHeightDp = requestHeightDp;
        }
    }

    private class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // Skips the load if the view was rebound while this task waited in the queue.
            if(imageViewReused(photoToLoad))
                return;
            ResizedBitmap resizedBitmap = getBitmap(photoToLoad.url, (int)(photoToLoad.requestWidthDp * DISPLAY_DENSITY), (int)(photoToLoad.requestHeightDp * DISPLAY_DENSITY));
            // A failed load leaves the view as it is and caches nothing.
            if(resizedBitmap == null)
                return;
            // The bitmap is cached even if the view has moved on, since the image may be asked for
            // again.
            memoryCache.put(photoToLoad.url, resizedBitmap);
            if(imageViewReused(photoToLoad))
                return;
            BitmapDisplayer bd = new BitmapDisplayer(resizedBitmap.bitmap, photoToLoad);
            // The view's context must be an Activity, because the bitmap can only be set on the UI
            // thread.
            Activity activity = (Activity)photoToLoad.imageView.getContext();
            activity.runOnUiThread(bd);
        }
    }

    boolean imageViewReused(PhotoToLoad photoToLoad) {
        // A missing entry also counts as reused, so nothing is drawn.
        String tag = imageViews.get(photoToLoad.imageView);
        return tag == null || !tag.equals(photoToLoad.url);
    }
    
    //Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
            bitmap = b;
            photoToLoad = p;
        }

        @Override
        public void run() {
            // Checked once more on the UI thread, since the view may have been rebound after the
            // task was posted.
            if(imageViewReused(photoToLoad)) {
                return;
            }
            if (bitmap != null) {
                photoToLoad.imageView.setImageBitmap(bitmap);
            }
        }
    }

    public void clearCache() {
        // Clears both caches; the file cache deletes every entry in its directory.
        memoryCache.clear();
        fileCache.clear();
    }

}

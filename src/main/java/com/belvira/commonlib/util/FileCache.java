/*
 * Maps URLs or names to files in the app's cache directory, preferring external cache storage and
 * falling back to internal storage. A URL becomes a SHA-256 digest encoded as URL-safe Base64, so
 * every URL yields a fixed-length name usable as a file name. clear deletes whatever the directory
 * lists.
 */
package com.belvira.commonlib.util;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A file cache.
 * 
 *
 */
public class FileCache {

	private static final String TAG = FileCache.class.getName();
	private static final long ONE_WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000;
	
    private File mCacheDir;
    private MessageDigest mMessageDigest;

    private Context mContext;
    
    public FileCache(Context context) {
    	mContext = context;

    	mCacheDir = context.getExternalCacheDir();
    	if (mCacheDir == null) {
    		mCacheDir = context.getCacheDir();
    	}
    	LogUtil.d(TAG, "cache dir=" + mCacheDir);
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
        try {
            mMessageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
        	LogUtil.e(TAG, e);
        }
    }
    
    /**
     * Synchronized because the loader threads share the one digest, which is not thread-safe.
     */
    public synchronized File getFileByURL(String url) {	
        byte[] digest = mMessageDigest.digest(url.getBytes());
        String filename = Base64.encodeToString(digest, Base64.URL_SAFE);
        // Drops the trailing line terminator that Android's Base64 appends without NO_WRAP; a
        // 32-byte digest otherwise encodes to 44 characters ending in '='.
        filename = filename.substring(0, filename.length() - 1);
        return getFileByFilename(filename);
    }

    public File getFileByFilename(String filename) {	
    	return new File(mCacheDir, filename);
    }

    public void clear(){
        File[] files = mCacheDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable.
        if(files == null) {
            return;
        }
        for(File f : files) {
            f.delete();
        }
    }

}

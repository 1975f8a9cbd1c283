/*
 * Fetches a profile photo for an account whose application identifier ends in the account suffix,
 * off the main thread, and keeps it in a process-wide in-memory cache backed by a PNG file under
 * the app's files directory. download() starts at most one task per remote identifier per process.
 * The task reads a thumbnail URL from a JSON document, downloads the image at a larger size where
 * it can, then saves and caches it, falling back to the saved file on any failure. onPostExecute
 * hands the cached result, which may be null, to the listener. get() serves callers synchronously
 * from the cache and fills it from the file on a miss.
 */
package com.briravex.calendareventsnotifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ProfilePhotosDownloader extends AsyncTask<Void, Void, Void> {
	/**
	 * Format pattern for the JSON request; fetchLocation passes it to String.format with the
	 * remote identifier as the only argument.
	 */
	private static final String LOCATION_BASE = "";
	
	private static final String GMAIL_ACCOUNT_SUFFIX = "@gmail.com";
	
	/**
	 * Size token the thumbnail URL is expected to carry as "s64-c"; doInBackground swaps it for
	 * the preferred size's token.
	 */
	private static final int DEFAULT_PHOTOS_RESOLUTION = 64;
	private static final int PREFERRED_PHOTOS_RESOLUTION = 100;
	
	/**
	 * Maps remote identifier to drawable; a null value is stored when neither the download nor the
	 * file gave a photo.
	 */
	private static Map<String, Drawable> iCache = new HashMap<>();
	/**
	 * Identifiers whose task was already started in this process; entries are never removed, so a
	 * failed download is not retried until the process restarts.
	 */
	private static Map<String, Boolean> iSessionDownloads = new HashMap<>();
	
	public interface OnProfilePhotoLoadedListener {
		void onProfilePhotoLoadedListener(String identifier, Drawable photo);
	}
	
	private final Context iContext;
    private final String iRemotePhotoIdentifier;
    private final String iApplicationPhotoIdentifier;
    private final OnProfilePhotoLoadedListener iListener;
    
    ProfilePhotosDownloader(Context context, String remotePhotoIdentifier, String applicationPhotoIdentifier, OnProfilePhotoLoadedListener listener) {
    	iContext = context;
    	iRemotePhotoIdentifier = remotePhotoIdentifier;
    	iApplicationPhotoIdentifier = applicationPhotoIdentifier;
    	iListener = listener;
    }

    /**
     * Returns the response body with a newline after every line, decoded as ISO-8859-1, or null on
     * a status other than 200 or 201, a missing stream, or any exception, each of which is logged.
     */
    private String fetchLocation(String remotePhotoIdentifier) {
        String url = LOCATION_BASE;
        try {
        	HttpsURLConnection connection = (HttpsURLConnection) new URL(String.format(url, remotePhotoIdentifier)).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-length", "0");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();
            
            int status = connection.getResponseCode();
            if (status == 200 || status == 201) {
            	InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                	try {
                		InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "iso-8859-1");
                		try {
                			BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 1024);
                			try {
                				StringBuilder sb = new StringBuilder();
                				String line;
                				while ((line = bufferedReader.readLine()) != null) sb.append(line + "\n");
                				// The finally blocks close the reader, the stream reader and the
                				// stream, innermost first, before this value is returned.
                				return sb.toString();
                			} catch (Exception e) {
                				LogUtilities.show(this, e);
                			} finally {
                				bufferedReader.close();
                			}
                		} catch (Exception e) {
                			LogUtilities.show(this, e);
                		} finally {
                			inputStreamReader.close();
                		}
                	} catch (Exception e) {
                		LogUtilities.show(this, e);
                	} finally {
                		inputStream.close();
                	}
                }
            }
        } catch (Exception e) {
        	LogUtilities.show(this, e);
        }
		return null;
    }

	/**
	 * Returns null when decoding fails or anything throws; once connect() has succeeded, the
	 * connection is disconnected whether or not decoding worked.
	 */
	private Drawable getDrawableFromInternet(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.connect();
			try {
	    		InputStream inputStream = connection.getInputStream();
				if (inputStream != null) {
	   				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	   				if (bitmap != null) return new BitmapDrawable(iContext.getResources(), bitmap);
				}
	    	} catch (Exception e) {
	    		LogUtilities.show(this, e);
	    	} finally {
	    		connection.disconnect();
	    	}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return null;
	}

    /**
     * Each failure, from an empty body to a missing key or an undecodable image, becomes an
     * exception, so a single catch handles them all.
     */
    @Override
	protected Void doInBackground(Void... params) {
    	Drawable result = null;
		try {
			LogUtilities.show(this, String.format("Trying to download photo info for '%s'", iRemotePhotoIdentifier));
	        String json = fetchLocation(iRemotePhotoIdentifier);
	        if ((json == null) || (json.isEmpty())) throw new Exception(String.format("Can't fetch data for %s", iRemotePhotoIdentifier));
        	// The body must be a JSON object whose "entry" object holds a "gphoto$thumbnail"
        	// object with the URL under "$t".
        	JSONObject jsonObject = new JSONObject(json).optJSONObject("entry");
	        if (jsonObject == null) throw new Exception("Result hasn't the correct format");
	        jsonObject = jsonObject.optJSONObject("gphoto$thumbnail");
	        if (jsonObject == null) throw new Exception("Result hasn't the correct format");
	        String photoUrl = jsonObject.optString("$t");
	        if (photoUrl == null) throw new Exception("Result hasn't the correct format");
 	        
	        LogUtilities.show(this, String.format("Trying to download photo for '%s'", iRemotePhotoIdentifier));
	    	// Example: a URL containing "s64-c" is first requested with "s100-c"; if that yields
	    	// no drawable, the unchanged URL is tried. A URL without the token is fetched as is,
	    	// twice if the first attempt fails.
	    	result = getDrawableFromInternet(photoUrl.replace(String.format("s%d-c", DEFAULT_PHOTOS_RESOLUTION), String.format("s%d-c", PREFERRED_PHOTOS_RESOLUTION)));
	    	if (result == null) result = getDrawableFromInternet(photoUrl);
	    	
	    	if (result != null) {
	    		// The saved copy is what get() and the failure path below read when memory holds
	    		// nothing.
	    		storeToFile(iContext, iRemotePhotoIdentifier, result);
	    		LogUtilities.show(this, String.format("Photo for '%s' has been downloaded", iRemotePhotoIdentifier));
	    		synchronized (ProfilePhotosDownloader.class) {
	    			iCache.put(iRemotePhotoIdentifier, result);
	    		}
	    	} else throw new Exception(String.format("Can't download photo for %s", iRemotePhotoIdentifier));
		} catch (Exception e) {
			LogUtilities.show(this, e);
			// Fall back to a photo stored by an earlier download
			Drawable stored = loadFromFile(iContext, iRemotePhotoIdentifier);
			synchronized (ProfilePhotosDownloader.class) {
				// May store null, which makes the next get() call try the file again.
				iCache.put(iRemotePhotoIdentifier, stored);
			}
    	}
		return null;
  	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread after doInBackground and passes the application identifier, not
		// the remote one, so the listener gets back the identifier it asked about.
		if (iListener != null) iListener.onProfilePhotoLoadedListener(iApplicationPhotoIdentifier, iCache.get(iRemotePhotoIdentifier));
	}
	
	/**
	 * One file per remote identifier, with no extension, in a "photos" subdirectory of the files
	 * directory.
	 */
	private static File getPhotoFile(Context context, String remotePhotoIdentifier) { return new File(new File(context.getFilesDir(), "photos"), remotePhotoIdentifier); }
	
	/**
	 * Returns null when the file is missing, can't be decoded, or both decoding attempts throw.
	 */
	private static Drawable loadFromFile(Context context, String remotePhotoIdentifier) {
		File file = getPhotoFile(context, remotePhotoIdentifier);
		if (file.exists()) {
			try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
				if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
			} catch (Exception e) {
				// If decodeFile throws, the same path is tried once more through
				// Drawable.createFromPath.
				try {
					LogUtilities.show(ProfilePhotosDownloader.class, e);
					return Drawable.createFromPath(file.getPath());
				} catch (Exception e2) {
					LogUtilities.show(ProfilePhotosDownloader.class, e2);
				}
			}
		}
		return null;
	}
	
	/**
	 * Writes the bitmap as PNG, where the quality value has no effect; errors are logged, not
	 * thrown. The cast relies on the drawable being a BitmapDrawable, which is what
	 * getDrawableFromInternet creates.
	 */
	private static void storeToFile(Context context, String remotePhotoIdentifier, Drawable drawable) {
		try {
			File file = getPhotoFile(context, remotePhotoIdentifier);
			// Creates the photos directory on first use; its result is ignored, since it is false
			// when the directory already exists.
			file.getParentFile().mkdirs();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try {
				((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			} catch (Exception e) {
				LogUtilities.show(ProfilePhotosDownloader.class, e);
			} finally {
				// Flushing and closing run even when compress throws, so the stream is released.
				fileOutputStream.flush();
				fileOutputStream.close();
			}
		} catch (Exception e) {
			LogUtilities.show(ProfilePhotosDownloader.class, e);
		}
	}
	
	/**
	 * Strips the account suffix to give the remote identifier, e.g. "user" followed by the suffix
	 * gives "user"; null or any other input gives null, meaning there is no remote photo.
	 */
	private static String getIdentifier(String applicationPhotoIdentifier) {
		if ((applicationPhotoIdentifier != null) && (applicationPhotoIdentifier.endsWith(GMAIL_ACCOUNT_SUFFIX)))
			return applicationPhotoIdentifier.substring(0, applicationPhotoIdentifier.length()-GMAIL_ACCOUNT_SUFFIX.length());
		else return null;
	}
	
	/**
	 * Being static and synchronized, it takes the class lock that also guards the cache, so two
	 * callers can't both pass the check for one identifier.
	 */
	public synchronized static void download(Context context, String applicationPhotoIdentifier, OnProfilePhotoLoadedListener listener) {
		// Only accounts with a remote photo are downloaded, and each at most once a session.
		String remotePhotoIdentifier = getIdentifier(applicationPhotoIdentifier);
		if ((remotePhotoIdentifier == null) || iSessionDownloads.containsKey(remotePhotoIdentifier)) return;
		// Marked before the task runs, so a second call during the download returns at once and
		// its listener is never called.
		iSessionDownloads.put(remotePhotoIdentifier, true);
		AsyncTaskUtilities.execute(new ProfilePhotosDownloader(context, remotePhotoIdentifier, applicationPhotoIdentifier, listener));
	}
	
	/**
	 * The photo in memory, or else the one saved by an earlier download; null when there is none.
	 */
	public static Drawable get(Context context, String applicationPhotoIdentifier) {
		synchronized (ProfilePhotosDownloader.class) {
			String remotePhotoIdentifier = getIdentifier(applicationPhotoIdentifier);
			if (remotePhotoIdentifier == null) return null;
			// A null entry, including one cached after a failed download, causes another file
			// read; a missing file leaves it null.
			if (iCache.get(remotePhotoIdentifier) == null) iCache.put(remotePhotoIdentifier, loadFromFile(context, remotePhotoIdentifier));
			return iCache.get(remotePhotoIdentifier);
		}
	}
}

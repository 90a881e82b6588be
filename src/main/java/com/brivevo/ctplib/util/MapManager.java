/*
 * Keeps offline tile files (.mbtiles) in an "osmdroid" folder at the root of external storage. It
 * fills that folder in two ways: by copying bundled assets, or by downloading one file per city.
 * Both ways build file locations from getOsmDroidPath and treat a file that exists as a complete
 * map, which is why every failure path deletes what it wrote. A city download runs in
 * DownloadMapTask: a progress dialog opens on the UI thread, bytes are streamed in the background,
 * and the result either closes the dialog or shows an error alert.
 */
package com.brivevo.ctplib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.brivevo.ctplib.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class MapManager {
    private static final String TAG = MapManager.class.getName();
    private static final String OSMDROID_PATH = "osmdroid";

    /**
     * Asset names that copyMaps copies; each name is both the asset path and the file name written
     * under the osmdroid folder.
     */
    private static String[] maps = {"brugge.mbtiles"};

    /**
     * The result ends with a separator, so callers append a bare file name, e.g. "brugge.mbtiles"
     * lands directly inside the osmdroid folder.
     */
    static final String getOsmDroidPath() {
        File sdCard = Environment.getExternalStorageDirectory();
        return sdCard.getAbsoluteFile() + File.separator + OSMDROID_PATH + File.separatorChar;
    }
	
	public static void copyMaps(Context context) {
		AssetManager assetManager = context.getAssets();
		// The folder must exist before FileOutputStream can create files in it.
		new File(getOsmDroidPath()).mkdirs();
		
		for(String mapfile : maps) {
            File mapFile = new File(getOsmDroidPath() + mapfile);
			// An existing file is never overwritten, so each bundled map is copied only while it
			// is absent from the folder.
			if(!mapFile.exists()) {
                copyFileFromAssets(mapfile, assetManager, mapFile.getAbsolutePath());
            }
		}
	}
	
	/**
	 * Streams the asset in 1 KB chunks. Any failure is logged and swallowed, so the only sign of a
	 * failed copy is that the file is absent afterwards.
	 */
	private static void copyFileFromAssets(String filename, AssetManager assetManager, String destination){
		InputStream in = null;
		OutputStream out = null;
		try {
			
			in = assetManager.open(filename);
			   
			out = new FileOutputStream(destination);
			 
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		 } 
		 catch(Exception ex)
		 {
			 try {
				 if (out != null) out.close();
				 if (in != null) in.close();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 // A partly copied map would pass the exists check in copyMaps and never be copied again.
			 new File(destination).delete();
			 Log.e("tag", ex.getMessage());
		 }
	}

    public static void downloadMapForCity(Activity activity, long cityId) {
        // Uses the same naming rule as mapExists(long), e.g. city 12 becomes city_12.mbtiles; the
        // two must stay in step or a downloaded map would never be found.
        String mapFileName = "city_" + cityId + ".mbtiles";
        // When the file is already present nothing happens and no dialog is shown.
        if (!mapExists(mapFileName)) {
            // AsyncTask must be created and executed on the UI thread, and the task holds the
            // activity until it finishes so it can show its dialogs.
            DownloadMapTask downloadMapTask = new DownloadMapTask(activity, mapFileName);
            downloadMapTask.execute(new String[]{ "http://www.appserver.example/maps/" + mapFileName });
        }
    }

    public static boolean mapExists(long cityId) {
        String mapFileName = "city_" + cityId + ".mbtiles";
        return mapExists(mapFileName);
    }

    private static boolean mapExists(String mapFileName) {
        File mapFile = new File(getOsmDroidPath() + mapFileName);
        return mapFile.exists();
    }

    /**
     * The alert is not cancelable, so it stays until the OK button dismisses it; the context must
     * be able to host a dialog, which is why the task passes its activity.
     */
    private static void showErrorDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(R.string.unable_to_load_the_map);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    static class DownloadMapTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * A bare file name, resolved against getOsmDroidPath; the source URL arrives separately as
         * params[0].
         */
        String mapFileName;
        private ProgressDialog mProgressDialog;
        private Activity mParentActivity;

        public DownloadMapTask(Activity activity, String mapFileName) {
            this.mParentActivity = activity;
            this.mapFileName = mapFileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(mParentActivity);
            mProgressDialog.setMessage(mParentActivity.getString(R.string.lskLoadingMapInfoTitle));
            // A determinate bar from 0 to 100, fed through onProgressUpdate with the percentages
            // computed in doInBackground.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // cancel(true) may interrupt the worker thread, and the read loop also checks
                    // isCancelled after each read and stops by throwing.
                    DownloadMapTask.this.cancel(true);

                    // Remove the partially downloaded map
                    File mapFile = new File(getOsmDroidPath() + mapFileName);
                    if(mapFile.exists() && mapFile.canWrite()) {
                        mapFile.delete();
                    }

                }
            });

            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only the first value is used, because doInBackground publishes one percentage per
            // call.
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String state = Environment.getExternalStorageState();
            // Without mounted, writable storage the task fails at once and onPostExecute shows the
            // error alert.
            if(!state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                return false;
            }

            InputStream input = null;
            OutputStream output = null;

            File osmdroidDir = new File(getOsmDroidPath());
            if (!osmdroidDir.exists()) {
                osmdroidDir.mkdirs();
            }
            try {
                URL url = new URL(params[0]);
                // This connection only supplies the content length, which is -1 when the server
                // sends none; the bytes themselves are read through a separate stream opened on
                // the same URL.
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();

                // Download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(getOsmDroidPath() + mapFileName);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Throwing routes the cancellation through the catch block, so the partial
                    // file is deleted and false is returned.
                    if (isCancelled()) throw new IOException("Map download cancelled");
                    total += count;
                    // The sum is computed in long so that total * 100 cannot overflow on large
                    // files, e.g. 512000 of 2048000 bytes gives 25. When the length is unknown or
                    // zero, no progress is published and the bar stays at 0.
                    if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
            }
            catch(Exception e) {
                Log.w(TAG, "Error downloading map from " + params[0]);
                // A partial map would pass mapExists and never be downloaded again.
                new File(getOsmDroidPath() + mapFileName).delete();
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no
                // error alert follows a user cancel even though false is returned here.
                return false;
            }
            finally {
                try {
                    // This runs on both success and failure, and output is flushed before it is
                    // closed, so a written file is complete before onPostExecute runs.
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The guard skips dismissing a dialog that is no longer showing.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (!result) {
                showErrorDialog(mParentActivity);
            }
        }
    }
}

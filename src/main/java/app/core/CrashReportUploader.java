/*
 * Uploads the crash report file from the app's files directory as a plain-text HTTP POST on an
 * AsyncTask worker thread, then reports the outcome to a callback. Constructing the object starts
 * the task at once, so the caller only creates it and waits for onResult. doInBackground returns
 * null on success or an error message otherwise, and onPostExecute deletes the report only on
 * success, so a failed upload leaves the file in place.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class CrashReportUploader extends AsyncTask<Void, Void, String> {
	//=============================== INTERFACES ===============================
	public interface CrashReportCallback {
		public void onResult(CrashReportUploader uploader, String error);
	}
	//==================================== DATA ====================================
	private final File reportFile;
	private final CrashReportCallback listener;
	//==================================== METHODS ====================================
	public CrashReportUploader(Context context, CrashReportCallback listener) {
		reportFile = new File(context.getFilesDir(), "crash.txt");
		this.listener = listener;
		execute();
	}
	@Override
	protected String doInBackground(Void... params) {
		FileInputStream input = null;
		HttpURLConnection con = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(reportFile);

			String destUrl = "https://reports.example/crash-report";
			// Below KitKat the same address is used with the http scheme instead of https.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				destUrl = destUrl.replace("https://", "http://");
			}

			URL url = new URL(destUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/plain");
			con.setDoOutput(true);

			output = new BufferedOutputStream(con.getOutputStream());

			byte[] buffer = new byte[4096];
			int count = 0;
			while ((count = input.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
			output.flush();
			output.close();
			output = null;

			// Only a 200 response counts as accepted; any other code becomes an error message.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Server rejected report");
			}

			con.disconnect();
			con = null;
		} catch (Exception ex) {
			// The message becomes the error passed to onPostExecute; null means success, so an
			// exception without a message is named by its class.
			return ex.getMessage() != null ? ex.getMessage() : ex.toString();
		} finally {
			// These null checks release only what the success path did not already close, since
			// that path nulls each reference once it is done with it.
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
				}
			}
			if (con != null) {
				con.disconnect();
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
				}
			}
		}
		return null;
	}
	@Override
	protected void onPostExecute(String error) {
		if (error == null) {
			reportFile.delete();
		}
		this.listener.onResult(this, error);
	}
}

/*
 * Activity that unpacks a zip bundled as an app asset into a target directory on a background task
 * and then records that installation finished. onCreate reads the file name and location extras
 * and starts Install. Install copies the asset beside the target files, extracts each entry,
 * deletes the archive and post-processes the engines folder. Each extracted file name is appended
 * to the details view. On success the current version code is stored and RESULT_OK is set; the
 * activity finishes in every case.
 */
package com.lorlanex.qtandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Installer extends Activity {

	private String location, zipName;
	private TextView instDetails;
	private Install install;

	/**
	 * Creates a directory, and any missing parents, relative to location; it is used for directory
	 * entries.
	 */
	protected void dirChecker(String dir) {
		File f = new File(location, dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * Stores the current version code under "version" in the default preferences; commit writes
	 * synchronously. It is called only after a successful install.
	 */
	void setInstalled() {
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor ed = sharedPref.edit();
	    ed.putInt("version", Util.getVersionCode());
	    ed.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installer);

		Intent intent = getIntent();
		zipName = intent.getStringExtra("file");
		location = intent.getStringExtra("location");
		instDetails = findViewById(R.id.textInstallingDetails);
		install = new Install();
		install.execute(location, zipName);
	}

	/**
	 * Returns null on success and -1 when any exception ends the run.
	 */
	private class Install extends AsyncTask<String, String, Integer> {

		private String location;
		private String zipName;
		private String zipFileName;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... params) {
			location = params[0];
			zipName = params[1];

			// The archive is copied into the target directory itself and deleted after extraction.
			zipFileName = location + File.separator + zipName;

			byte[] buffer = new byte[1024];
			int count;

			try {
                Util.copyAsset(Installer.this, zipName, zipFileName);
                ZipEntry ze;
				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(new FileInputStream(zipFileName), 1024));
				while ((ze = zis.getNextEntry()) != null) {
					File file = new File(location, ze.getName());
					// An entry such as "../x" resolves outside location, fails the prefix test and
					// throws, so the catch ends the whole install with -1.
					String dirname = file.getCanonicalPath();
					if (!dirname.startsWith(location)) {
						throw new SecurityException("Zip Path Traversal Vulnerability found!");
					}
					if (ze.isDirectory()) {
						dirChecker(ze.getName());
					} else {
						// Sends the entry name to the UI thread, where onProgressUpdate appends
						// it.
						publishProgress(ze.getName());
						String fname = location + File.separator + ze.getName();
						// false opens the file for overwrite, so files from an earlier install are
						// replaced.
						FileOutputStream fout = new FileOutputStream(fname, false);
						BufferedOutputStream bufferOut = new BufferedOutputStream(fout, 1024);

						while ((count = zis.read(buffer, 0, 1024)) != -1) {
							bufferOut.write(buffer, 0, count);
							// Cancellation stops copying partway through an entry; the check below
							// then leaves the entry loop.
							if (isCancelled())
								break;
						}

						zis.closeEntry();
						bufferOut.flush();
						bufferOut.close();
						Log.d("chess", "Installing: " + fname);
					}
					if (isCancelled())
						break;
				}
				zis.close();
				new File(zipFileName).delete();
				// ".pie" engine binaries replace the plain ones on API 16+, otherwise they are removed
				File[] files = new File(location + File.separator + "engines").listFiles();
				if(files != null) {
					for (File f : files) {
						String path = f.getAbsolutePath();
						if (path.endsWith(".pie")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								// Drops the four-character ".pie" suffix, for example
								// engines/foo.pie becomes engines/foo. The old file is deleted
								// first so the rename can take its place.
								path = path.substring(0, path.length() - 4);
								File dst = new File(path);
								dst.delete();
								f.renameTo(dst);
							} else {
								f.delete();
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("chess", Log.getStackTraceString(e));
				return -1;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			instDetails.append(values[0] + "\n");
		}

		@Override
		protected void onPostExecute(Integer result) {
			install = null;
			// When the task fails or is cancelled, no result is set, so the activity finishes with
			// the default RESULT_CANCELED.
			if (!isCancelled() && result == null) {
			    setInstalled();
				setResult(Activity.RESULT_OK);
			}

			finish();
		}

	}

}

/*
 * Launch screen that opens the main activity only when three conditions hold: installed assets
 * match the current version code, the open-exchange engine sync has finished, and one second has
 * passed. onCreate shows an error on unavailable external storage; otherwise it starts Installer
 * for a result unless the stored version matches, then starts OpenExchangeTask and the timer. Each
 * completion sets its flag and calls startMainActivity, which launches once all three flags are
 * set, or finishes on error.
 */
package com.lorlanex.qtandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.kalab.chess.enginesupport.ChessEngine;
import com.kalab.chess.enginesupport.ChessEngineResolver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Starter extends Activity {

	/**
	 * Set in onCreate when checkInstalled matches, or by an OK installer result.
	 */
	private boolean isInstalled = false;
	private boolean isOexUpdated = false;
	/**
	 * Set by the one-second timer posted in onCreate.
	 */
	private boolean isTimerDone = false;
	/**
	 * Once true, any later startMainActivity call finishes the activity instead of launching.
	 */
	private boolean isError = false;
	private static final int RC_INSTALL = 1000;
	protected Handler timer = new Handler();

	/**
	 * Background sync of the engines other apps expose through ChessEngineResolver with copies in
	 * the files directory, recorded in engines_ox.txt under the install location.
	 */
	private class OpenExchangeTask extends AsyncTask<String, String, Integer> {
		private final File enginesDir;
		private final String enginesFile;
		private List<ChessEngine> engines;
		// UCI | Title | File
		private TreeMap<String, String> enginesTxt = new TreeMap<String, String>();
		/**
		 * Engine name to file name, as reported by the resolver on this run.
		 */
		private TreeMap<String, String> enginesReal = new TreeMap<String, String>();

		OpenExchangeTask() {
			enginesDir = getFilesDir();
			enginesFile = Util.getLocation(Starter.this).getAbsolutePath() + "/engines_ox.txt";
		}

		/**
		 * Only lines with exactly three |-separated fields are kept, keyed by the trimmed middle
		 * field; "UCI | Alpha | alpha" gives Alpha to alpha. A missing or unreadable file leaves
		 * the map empty, so every engine is treated as new.
		 */
		private void readOpenExchangeEnginesTxt() {
			try (BufferedReader b = new BufferedReader(new FileReader(enginesFile))) {
				String line;
				while ((line = b.readLine()) != null) {
					String[] arr = line.split("\\|");
					if (3 == arr.length) {
						enginesTxt.put(arr[1].trim(), arr[2].trim());
					}
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Must run before the next two steps, which read engines and enginesReal.
		 */
		void readOpenExchangeEnginesReal() {
			ChessEngineResolver resolver = new ChessEngineResolver(Starter.this);
			engines = resolver.resolveEngines();
			for (ChessEngine ce : engines) {
				enginesReal.put(ce.getName(), ce.getFileName());
				Log.d("chess", "Found open exchange engine: " + ce.getName());
			}
		}

		/**
		 * Removes through the iterator so the map can shrink during the loop without a
		 * ConcurrentModificationException.
		 */
		void removeObsoleteTxtRecords() {
			for (Iterator<String> i = enginesTxt.keySet().iterator(); i.hasNext();) {
				String name = i.next();
				if (!enginesReal.containsKey(name)) {
					// remove obsolete engine from disk
					Log.d("chess", "Removing obsolete open exchange engine: " + name);
					new File(enginesDir + File.separator + enginesTxt.get(name)).delete();
					i.remove();
				}
			}
		}

		/**
		 * Skips an engine only if it is both recorded and present on disk, so a recorded engine
		 * whose file vanished is copied again. A failed copy leaves it unrecorded, so the next
		 * start retries.
		 */
		void addNewTxtRecords() {
			for (ChessEngine ce : engines) {
				File src = new File(enginesDir + File.separator + ce.getFileName());
				if (enginesTxt.containsKey(ce.getName()) && src.exists()) {
					continue;
				}
				try {
					// add new engine to disk and txt file
					Log.d("chess", "Installing new open exchange engine: " + ce.getName());
					ce.copyToFiles(Starter.this.getContentResolver(), enginesDir);
					enginesTxt.put(ce.getName(), ce.getFileName());
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Rewrites the whole file in the format readOpenExchangeEnginesTxt parses, in TreeMap key
		 * order; write errors are ignored.
		 */
		void storeTxtRecords() {
			BufferedWriter b = null;
			try {
				b = new BufferedWriter(new FileWriter(enginesFile));
				for (Map.Entry<String, String> e : enginesTxt.entrySet()) {
					b.write("UCI | " + e.getKey() + " | " + e.getValue() + "\n");
				}
			} catch (Exception ex) {
			} finally {
				if (b != null) {
					try {
						b.close();
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			readOpenExchangeEnginesTxt();
			readOpenExchangeEnginesReal();
			removeObsoleteTxtRecords();
			addNewTxtRecords();
			storeTxtRecords();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after the sync, setting the second flag.
			isOexUpdated = true;
			startMainActivity();
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starter);
		File home = Util.getLocation(this);
		if (home == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("External storage is not available!");
			builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMainActivity();
				}
			});
			builder.setCancelable(false);
			builder.show();
			// Returning here skips the sync and timer, and isError makes the dialog's OK button
			// finish the activity.
			isError = true;
			return;
		}
		if (checkInstalled()) {
			isInstalled = true;
		} else {
			// A failed mkdirs, for example because the path is an existing file, marks the error.
			if ((!home.exists() || !home.isDirectory()) && !home.mkdirs()) {
				isError = true;
			}
			// Confirms a usable directory after mkdirs reported success.
			if (!isError && (!home.exists() || !home.isDirectory()))
				isError = true;
			if (!isError) {
				Intent intent = new Intent(this, Installer.class);
				intent.putExtra("location", Util.getLocation(this).getAbsolutePath());
				intent.putExtra("file", Util.getAsset());
				startActivityForResult(intent, RC_INSTALL);
			} else
				finish();
		}

		// Starts even while the installer runs, so engine sync and installation proceed
		// concurrently.
		new OpenExchangeTask().execute();

		// Enforces a minimum of 1000 ms on the launch screen.
		timer.postDelayed(new Runnable() {
			@Override
			public void run() {
				isTimerDone = true;
				startMainActivity();
			}
		}, 1000);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK installer result, including backing out, sets isError so the starter finishes
		// without launching.
		if (RC_INSTALL == requestCode) {
			if (resultCode == RESULT_OK) {
				isInstalled = true;
				startMainActivity();
			} else {
				isError = true;
				startMainActivity();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called from every completion path; only the call that finds all three flags set launches,
	 * and finish keeps the screen from reappearing.
	 */
	private void startMainActivity() {
		if (isError) {
			finish();
		} else if (isOexUpdated && isInstalled && isTimerDone) {
			launchMainActivity();
			finish();
		}
	}

	/**
	 * Overridable so a subclass can launch a different main activity.
	 */
	protected void launchMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Compares the saved "version" preference (0 when absent) with Util.getVersionCode(); any
	 * difference sends onCreate to the installer.
	 */
	private boolean checkInstalled() {
		int version = Util.getVersionCode();
		int lastVersion = PreferenceManager.getDefaultSharedPreferences(Starter.this).getInt("version", 0);
		return lastVersion == version;
	}
}

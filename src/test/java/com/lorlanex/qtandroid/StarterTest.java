/*
 * Robolectric tests of the launch path. On first launch Starter gives an Installer the home folder
 * and the data asset; the Installer unpacks the asset and records the version code, and only an OK
 * result makes Starter open the main activity. When the version is already stored, Starter opens
 * its main activity once the main looper has run for a second. Launches also sync the Open
 * Exchange engine list, and missing external storage ends in an error dialog.
 */
package com.lorlanex.qtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorageAndRunTasksInline() {
		// Storage is mounted unless a test says otherwise, and AsyncTask background work runs
		// inline, so idling the main looper is enough to finish an install.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void idleFor(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void assertOpened(Activity starter, Class<?> mainActivity) {
		assertEquals(mainActivity.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
		assertTrue(starter.isFinishing());
	}

	private Starter launchAtSameVersion(Class<? extends Starter> starterClass) {
		// Storing the current version code makes Starter skip the install; commit writes
		// synchronously, so the value is there before setup reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("version", Util.getVersionCode()).commit();
		Starter starter = Robolectric.buildActivity(starterClass).setup().get();
		// Nothing starts during setup; the main activity opens only after the looper clock
		// advances, which idleFor(1) does.
		assertNull(shadowOf(starter).getNextStartedActivity());
		idleFor(1);
		return starter;
	}

	@Test
	public void firstLaunchInstallsTheDataThenOpensMainActivity() throws IOException {
		Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
		// With no stored version, the first started activity is the Installer, which gets the home
		// folder path and the asset name as extras.
		Intent install = shadowOf(starter).getNextStartedActivity();
		File home = Util.getLocation(starter);
		assertEquals(Installer.class.getName(), install.getComponent().getClassName());
		assertEquals(home.getAbsolutePath(), install.getStringExtra("location"));
		assertEquals(Util.getAsset(), install.getStringExtra("file"));

		Installer installer = Robolectric.buildActivity(Installer.class, install).setup().get();
		// Runs the work the Installer posted to the main looper, after which the install has
		// finished.
		shadowOf(Looper.getMainLooper()).idle();
		TextView details = installer.findViewById(R.id.textInstallingDetails);
		// The details list both extracted entries, yet afterwards only engines/placeholder exists,
		// holding pie and a newline; the .pie entry and the copied zip are gone.
		assertEquals("engines/placeholder\nengines/placeholder.pie\n", details.getText().toString());
		assertEquals("pie\n", read(new File(home, "engines/placeholder")));
		assertFalse(new File(home, "engines/placeholder.pie").exists());
		assertFalse(new File(home, Util.getAsset()).exists());
		assertEquals(Util.getVersionCode(), PreferenceManager.getDefaultSharedPreferences(context).getInt("version", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
		assertTrue(installer.isFinishing());

		// Starter does not move on by itself, even after a second; only the Installer's RESULT_OK,
		// delivered here, makes it open MainActivity.
		idleFor(1);
		assertNull(shadowOf(starter).getNextStartedActivity());
		shadowOf(starter).receiveResult(install, Activity.RESULT_OK, null);
		assertOpened(starter, MainActivity.class);
	}

	@Test
	public void failedInstallIsNotRecordedAndDoesNotOpenMainActivity() throws IOException {
		Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
		Intent install = shadowOf(starter).getNextStartedActivity();
		// A plain file where the engines folder must go makes the unpack fail, so the Installer
		// cancels and records no version.
		Files.write(new File(Util.getLocation(starter), "engines").toPath(), new byte[] {1});

		Installer installer = Robolectric.buildActivity(Installer.class, install).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("version", 0));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
		assertTrue(installer.isFinishing());

		// Given the cancelled result, Starter finishes without starting anything.
		shadowOf(starter).receiveResult(install, shadowOf(installer).getResultCode(), null);
		assertTrue(starter.isFinishing());
		assertNull(shadowOf(starter).getNextStartedActivity());
	}

	@Test
	public void nextLaunchOpensMainActivityWithoutInstalling() {
		Starter starter = launchAtSameVersion(Starter.class);
		assertOpened(starter, MainActivity.class);
	}

	@Test
	public void starterGoogOpensMainActivityGoog() {
		Starter starter = launchAtSameVersion(StarterGoog.class);
		assertOpened(starter, MainActivityGoog.class);
	}

	@Test
	public void noExternalStorageShowsAnErrorAndFinishes() {
		// Unmounted storage makes Starter show an error dialog and start nothing; pressing OK and
		// letting a second pass finishes it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("External storage is not available!", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(1);
		assertTrue(starter.isFinishing());
		assertNull(shadowOf(starter).getNextStartedActivity());
	}

	@Test
	public void launchSyncsTheOpenExchangeEngines() throws IOException {
		File enginesTxt = new File(Util.getLocation(context), "engines_ox.txt");
		// The list starts with a record for an engine that no app offers and a line that is not a
		// record; gone.bin sits where that engine's copy would be.
		Files.write(enginesTxt.toPath(), "UCI | Gone | gone.bin\nnot a record\n".getBytes(StandardCharsets.UTF_8));
		File gone = new File(context.getFilesDir(), "gone.bin");
		Files.write(gone.toPath(), new byte[] {1});

		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.engine";
		info.activityInfo.name = "org.example.engine.EngineActivity";
		info.activityInfo.nonLocalizedLabel = "Example Engine";
		info.activityInfo.metaData = new Bundle();
		info.activityInfo.metaData.putString("chess.provider.engine.filename", "example.bin");
		info.activityInfo.metaData.putString("chess.provider.engine.authority", "org.example.engine.provider");
		// Registers one engine app that answers the engine action, with its label, file name and
		// provider authority, plus the bytes its provider serves for that file.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("intent.chess.provider.ENGINE"), info);
		byte[] engine = {0x7f, 'E', 'L', 'F'};
		shadowOf(context.getContentResolver()).registerInputStream(
				Uri.parse("content://org.example.engine.provider/example.bin"), new ByteArrayInputStream(engine));

		launchAtSameVersion(Starter.class);
		// After launch the list holds only the found engine, in the same bar-separated form, and
		// the malformed line is dropped; the engine's bytes are copied into the files folder and
		// made executable, and gone.bin is deleted.
		assertEquals("UCI | Example Engine | example.bin\n", read(enginesTxt));
		File copied = new File(context.getFilesDir(), "example.bin");
		assertArrayEquals(engine, Files.readAllBytes(copied.toPath()));
		assertTrue(copied.canExecute());
		assertFalse(gone.exists());
	}
}

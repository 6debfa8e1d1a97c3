package com.lorlanex.qtandroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

	// Play product id of the full version
	public static String getSkuKeyGoog() {
		return "full_version";
	}

	public static int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	// the program's home folder on external storage, null when there is none
	public static File getLocation(Context context) {
		return context.getExternalFilesDir(null);
	}

	// the program's data zip in the assets
	public static String getAsset() {
		return "data.zip";
	}

	public static void copyAsset(Context context, String asset, String path) throws IOException {
		// Any file already at path is overwritten.
		try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(path)) {
			byte[] buffer = new byte[1024];
			int count;
			// A read may fill less than the buffer, so only count bytes are written. A return of
			// -1 marks the end of the asset.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}
}

// Stand-in for the Open Exchange engine library com.kalab.chess.enginesupport, which no registry here serves:
// own code written from its callers. An engine app declares an activity that answers the intent action
// "intent.chess.provider.ENGINE"; that activity's label is the engine's name, its meta-data
// "chess.provider.engine.filename" the engine's file name, and its meta-data "chess.provider.engine.authority"
// the authority of the content provider that serves the engine as content://<authority>/<file name>.
package com.kalab.chess.enginesupport;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ChessEngine {
	private final String name;
	private final String fileName;
	private final String authority;

	ChessEngine(String name, String fileName, String authority) {
		this.name = name;
		this.fileName = fileName;
		this.authority = authority;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	// copies the engine into dir under its file name and makes it executable
	public void copyToFiles(ContentResolver resolver, File dir) throws IOException {
		File file = new File(dir, fileName);
		try (InputStream in = resolver.openInputStream(Uri.parse("content://" + authority + "/" + fileName))) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		file.setExecutable(true);
	}
}

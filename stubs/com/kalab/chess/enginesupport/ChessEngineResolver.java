// Stand-in for the Open Exchange engine library com.kalab.chess.enginesupport, which no registry here serves:
// own code written from its callers. An engine app declares an activity that answers the intent action
// "intent.chess.provider.ENGINE"; that activity's label is the engine's name, its meta-data
// "chess.provider.engine.filename" the engine's file name, and its meta-data "chess.provider.engine.authority"
// the authority of the content provider that serves the engine as content://<authority>/<file name>.
package com.kalab.chess.enginesupport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ChessEngineResolver {
	private final Context context;

	public ChessEngineResolver(Context context) {
		this.context = context;
	}

	public List<ChessEngine> resolveEngines() {
		PackageManager pm = context.getPackageManager();
		List<ChessEngine> engines = new ArrayList<>();
		Intent intent = new Intent("intent.chess.provider.ENGINE");
		for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
			Bundle meta = info.activityInfo.metaData;
			engines.add(new ChessEngine(info.loadLabel(pm).toString(),
					meta.getString("chess.provider.engine.filename"),
					meta.getString("chess.provider.engine.authority")));
		}
		return engines;
	}
}

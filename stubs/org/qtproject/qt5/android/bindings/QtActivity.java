// Stand-in for Qt for Android's QtActivity, which can't run here: a plain Activity whose
// onCreate calls onCreateHook, where Qt loads the C++ program.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateHook(savedInstanceState);
	}

	public void onCreateHook(Bundle savedInstanceState) {
		// the C++ program would be loaded here
	}
}

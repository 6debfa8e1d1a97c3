/*
 * Both shadows replace the native registrationChanged with record, which appends the reporting
 * object and the flag to two parallel static lists, so the entry at index i of callers goes with
 * the entry at index i of registrations. Nothing here clears the lists; tests must clear them.
 */
package qtside;

import com.lorlanex.billing.AbstractBillingManager;
import com.lorlanex.qtandroid.MainActivityBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

// The Qt C++ side's registrationChanged, as test shadows that record each call and its caller.
public class QtSide {
	public static final List<Boolean> registrations = new ArrayList<>();
	public static final List<Object> callers = new ArrayList<>();

	static void record(Object caller, boolean isOk) {
		callers.add(caller);
		registrations.add(isOk);
	}

	@Implements(AbstractBillingManager.class)
	public static class ShadowAbstractBillingManager {
		/**
		 * RealObject is the shadowed instance, so callers holds the billing manager or the
		 * activity that reported.
		 */
		@RealObject private AbstractBillingManager realObject;

		@Implementation
		protected void registrationChanged(boolean isOk) {
			record(realObject, isOk);
		}
	}

	@Implements(MainActivityBase.class)
	public static class ShadowMainActivityBase extends ShadowActivity {
		@RealObject private MainActivityBase realObject;

		@Implementation
		protected void registrationChanged(boolean isOk) {
			record(realObject, isOk);
		}
	}
}

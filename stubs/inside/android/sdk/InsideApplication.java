// Stand-in for the Inside analytics SDK, not the real one: records nothing and sends nothing.
package inside.android.sdk;

import android.app.Application;

public final class InsideApplication {

	private InsideApplication() {
	}

	public static void init(Application application) {
	}
}

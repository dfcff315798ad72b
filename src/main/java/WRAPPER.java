/*
 * Extends the base application with a wrapper stage that builds an AppContext holding the app id
 * and this MIDlet, then shows a start or exit screen. The static active flag is raised whenever
 * that happens and makes startApp return early until restart or destroy lowers it.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends ampe {

	private boolean started;
	private static boolean active;

	public static void launch(MIDlet midlet) {
		if (!(midlet instanceof WRAPPER)) {
			midlet.notifyDestroyed();
			return;
		}
		active = true;
		final AppContext screen = new AppContext(midlet);
		screen.setAppId("YOUR_APP_ID");
		final WRAPPER application = (WRAPPER) midlet;
		screen.setWrapper(application);
		screen.showExit();
	}

	public final void destroy() {
		active = false;
		super.notifyDestroyed();
	}

	public void startApp() {
		// The first start goes through the wrapper screen; later starts resume the application.
		if (!started) {
			active = true;
			started = true;
			final AppContext screen = new AppContext(this);
			screen.setAppId("YOUR_APP_ID");
			screen.setWrapper(this);
			screen.showStart();
			return;
		}
		if (active) {
			return;
		}
		try {
			super.startApp();
		} catch (Exception e) {}
	}

	/**
	 * Lowers active and clears the base paused field first, so that after the first start the
	 * startApp call below reaches the base startApp; any exception is rethrown as an Error.
	 */
	public final void restart() {
		active = false;
		try {
			super.paused = false;
		} catch (Exception ex) {
			throw new Error(ex.toString());
		}
		try {
			startApp();
		} catch (Exception ex) {
			throw new Error(ex.getMessage());
		}
	}

}

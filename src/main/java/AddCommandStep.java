/*
 * Network listener step that adds a stored command to the app screen once the connection closes
 * and passes any error to the screen's error reporting.
 */
import javax.microedition.lcdui.Command;

final class AddCommandStep implements NetworkListener {
	private final AppContext screen;
	private final Command command;

	public AddCommandStep(final AppContext screen, final Command command) {
		this.screen = screen;
		this.command = command;
	}

	public final void onClose() {
		screen.addCommand(command);
	}

	public final void onOpen() {
	}

	public final void onError(final Exception e) {
		screen.reportError(e);
	}

}

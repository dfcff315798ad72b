/**
 * Wraps an optional next listener, showing progress on open and hiding it on close or error before
 * passing each event on; without a next listener, errors go to the screen's error display instead.
 */
final class ForwardingListener implements NetworkListener {
	private final AppContext screen;
	private final NetworkListener next;

	public ForwardingListener(final AppContext screen, final NetworkListener next) {
		this.screen = screen;
		this.next = next;
	}

	public final void onClose() {
		screen.hideProgress();
		if (next != null) {
			next.onClose();
		}
	}

	public final void onError(final Exception e) {
		screen.hideProgress();
		if (next != null) {
			next.onError(e);
		} else {
			screen.showError(e);
		}
	}

	public final void onOpen() {
		screen.showProgress();
		if (next != null) {
			next.onOpen();
		}
	}

}

// Runs a fetch on its own thread and tells a NetworkListener how it went.
abstract class AdTask implements Runnable {
	final AppContext context;
	private NetworkListener listener;

	public AdTask(final AppContext context) {
		this.context = context;
	}

	protected abstract void fetch();

	public final void start(final NetworkListener listener) {
		this.listener = listener;
		new Thread(this).start();
	}

	public final void run() {
		listener.onOpen();
		try {
			fetch();
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		listener.onClose();
	}
}

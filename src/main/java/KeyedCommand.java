/*
 * LCDUI command that also carries a key, a hint, a value and an action, each exposed through a
 * getter, while the label, type and priority go to the base Command.
 */
import javax.microedition.lcdui.Command;

final class KeyedCommand extends Command {

	private final String key;
	private final String hint;
	private final String value;
	private final Runnable action;

	/**
	 * Both public constructors delegate here and pass a null action, so getAction returns null for
	 * every instance built through them.
	 */
	private KeyedCommand(final String key, final int type,
	        final int priority, final String value, final String hint, final String label, final Runnable action) {
		super(label, type, priority);
		this.key = key;
		this.value = value;
		this.hint = hint;
		this.action = action;
	}

	/**
	 * Value-only form, leaving key and hint null.
	 */
	public KeyedCommand(final String value, final String label, final int type,
	        final int priority) {
		this(null, type, priority, value, null, label, null);
	}

	public KeyedCommand(final String key, final int type, final int priority,
	        final String value, final String hint, final String label) {
		this(key, type, priority, value, hint, label, null);
	}

	public final String getKey() {
		return key;
	}

	public final String getHint() {
		return hint;
	}

	public final String getValue() {
		return value;
	}

	public final Runnable getAction() {
		return action;
	}

}

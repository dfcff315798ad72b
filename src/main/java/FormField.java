import javax.microedition.lcdui.TextField;

// An input field of a page's form: its name and what the user typed.
final class FormField extends TextField {
	private final String name;

	public FormField(final String label, final String name, final String value) {
		super(label, value, 256, TextField.ANY);
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return getString();
	}
}

import javax.microedition.lcdui.TextField;

/**
 * A text field that also keeps the name it is submitted under
 */
final class FormField extends TextField {

	private final String name;

	/**
	 * Creates a new form field
	 * 
	 * @param label The label shown beside the field
	 * @param name The name the field is submitted under
	 * @param value The initial text
	 */
	public FormField(String label, String name, String value) {
		// The field holds at most 256 characters of any kind; MIDP's TextField throws when the
		// initial value is longer.
		super(label, value, 256, TextField.ANY);
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Gets the text typed into the field
	 */
	public final String getValue() {
		return getString();
	}
}

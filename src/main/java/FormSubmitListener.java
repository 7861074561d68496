import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Collects the fields of a form and submits them when the form is confirmed
 */
public final class FormSubmitListener extends Vector implements ItemCommandListener {

	/**
	 * Shared with the submit path; the controller's screen is cleared and replaced with a wait
	 * message before the request starts.
	 */
	private final MainForm controller;
	private final String method;
	private final String targetUrl;

	/**
	 * Creates a new listener for a form
	 * 
	 * @param controller The controller that owns the form
	 * @param method The HTTP method to use (GET or POST)
	 * @param targetUrl The URL to go to when submitting
	 */
	public FormSubmitListener(MainForm controller, String method, String targetUrl) {
		super();
		this.controller = controller;
		this.method = method;
		this.targetUrl = targetUrl;
	}

	/**
	 * Called when an item is activated
	 * 
	 * @param cmd The command
	 * @param item The item being activated
	 * @see javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Item)
	 */
	public final void commandAction(Command cmd, Item item) {
		StringBuffer query = new StringBuffer();
		
		// Only FormField elements contribute; anything else stored in this vector is ignored.
		for (int i = 0; i < size(); i++) {
			Object element = elementAt(i);
			
			if (element instanceof FormField) {
				FormField field = (FormField) element;
				
				MainForm.appendField(query, field.getName(), field.getValue());
			}
		}
		
		controller.deleteAll();
		controller.append("Please wait.");
		
		// The method match ignores case, and a null or unrecognised method falls back to GET with
		// the fields in the query string.
		if (method != null && method.toLowerCase().equals("post")) {
			controller.post(this.targetUrl, query.toString());
		} else {
			// With no fields this still appends a bare "?" to the target URL.
			controller.get(this.targetUrl + "?" + query.toString());
		}
	}
}

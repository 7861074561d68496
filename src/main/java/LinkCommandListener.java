import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * A class that moves to a specified URL when a command is activated
 */
public final class LinkCommandListener implements ItemCommandListener {

	/**
	 * Holds the link target and its argument until the item command fires.
	 */
	private final MainForm controller;
	private final String url;
	private final String argument;
	
	/**
	 * Creates a new link listener
	 * 
	 * @param controller The controller to pass events to
	 * @param url The URL to go to when activated
	 * @param argument Its argument
	 */
	public LinkCommandListener(MainForm controller, String url, String argument) {
		this.controller = controller;
		this.url = url;
		this.argument = argument;
	}
	
	/**
	 * Called when the command is invoked
	 * 
	 * @param cmd The command that is being executed
	 * @param item The item to issue
	 * @see javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Item)
	 */
	public final void commandAction(Command cmd, Item item) {
		// The command and item are ignored; every activation opens the same URL with the same
		// argument.
		controller.openLink(this.url, this.argument);
	}
}

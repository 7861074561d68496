import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The controller of the game menu: runs its commands and shows the portal's pages, one item a
 * line of the page (link|LABEL|URL|ARGUMENT, field|LABEL|NAME|VALUE, submit|LABEL|METHOD|URL or
 * plain text).
 */
public final class MainForm extends Form implements CommandListener, DataReceiver {

	private final MIDlet midlet;
	private final String portal;
	private final Command back = new Command("Back", Command.BACK, 1);

	/**
	 * The commands of the page's links and buttons, each with its listener. MicroEmulator never
	 * focuses a StringItem, so these are offered as commands of the form too.
	 */
	private final Hashtable actions = new Hashtable();

	/**
	 * The request under way and what it received
	 */
	private String url;
	private Hashtable headers;
	private byte[] body;

	/**
	 * Creates the controller
	 * 
	 * @param midlet The MIDlet, whose Portal-URL setting is the portal's address
	 */
	public MainForm(MIDlet midlet) {
		// The form starts untitled; each portal command sets its own title before fetching.
		super(null);
		this.midlet = midlet;
		this.portal = midlet.getAppProperty("Portal-URL");
		addCommand(back);
		setCommandListener(this);
	}

	/**
	 * Runs a link or button of the page; Back, or the dismissal of an error, shows the menu
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Only link and button commands are in actions; Back and an alert's dismiss command fall
		// through to the menu. The listener gets no item.
		ItemCommandListener action = (ItemCommandListener) actions.get(cmd);
		if (action != null) {
			action.commandAction(cmd, null);
		} else {
			WRAPPER.exit(midlet);
		}
	}

	/**
	 * Clears the page, with the commands of its links and buttons
	 */
	public void deleteAll() {
		super.deleteAll();
		// Commands are removed before actions is cleared, because the keys are the only record of
		// which commands the page added.
		for (Enumeration e = actions.keys(); e.hasMoreElements();) {
			removeCommand((Command) e.nextElement());
		}
		actions.clear();
	}

	/**
	 * Runs a menu command by its title
	 */
	public final void runCommand(TextCommand cmd) {
		String title = cmd.getTitle();
		if ("cmd:start".equals(title)) {
			GameCanvasBase game = new GameCanvasBase(midlet, (short) 128, (short) 128) {
			};
			game.screens = new GameScreen[] { new RacerScreen(game) };
			game.start();
		} else if ("cmd:exit".equals(title)) {
			midlet.notifyDestroyed();
		} else if ("cmd:help".equals(title)) {
			// Shown apart from the form: MicroEmulator's Form, once shown with nothing to focus,
			// focuses nothing on the pages after it.
			Alert help = new Alert(cmd.getLabel(), cmd.getHelp(), null, AlertType.INFO);
			help.setTimeout(Alert.FOREVER);
			help.addCommand(back);
			help.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(help);
		} else {
			setTitle(cmd.getLabel());
			get(portal + title.substring(4));
		}
	}

	public final void openLink(String url, String argument) {
		// A null or empty argument adds no "?"; the argument is appended as given, with no
		// encoding.
		if (argument == null || argument.length() == 0) {
			get(url);
		} else {
			get(url + "?" + argument);
		}
	}

	public final void get(String url) {
		request(url, null);
	}

	public final void post(String url, String data) {
		request(url, data);
	}

	/**
	 * Fetches url on its own thread, posting data when it is not null, and shows the page
	 */
	private void request(final String url, final String data) {
		TaskRunner task = new TaskRunner(this) {
			protected void doTask() {
				HttpConnection connection = null;
				InputStream in = null;
				try {
					connection = (HttpConnection) Connector.open(url);
					if (data != null) {
						// Content-Length counts UTF-8 bytes, not characters: "né" is 3 bytes.
						byte[] bytes = data.getBytes("UTF-8");
						connection.setRequestMethod(HttpConnection.POST);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
						OutputStream out = connection.openOutputStream();
						out.write(bytes);
						out.close();
					}
					// Any status but 200, redirects included, becomes an IOException, so the
					// half-built page is cleared.
					if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
					}
					Hashtable headers = new Hashtable();
					// Keys are lower-cased so finish finds "x-flag" whatever case the server
					// sends; the loop ends at the first index with no key.
					for (int i = 0; connection.getHeaderFieldKey(i) != null; i++) {
						headers.put(connection.getHeaderFieldKey(i).toLowerCase(), connection.getHeaderField(i));
					}
					// getLength is -1 when the size is unknown; then the stream is read until it
					// ends.
					long length = connection.getLength();
					in = connection.openInputStream();
					controller.receive(headers, connection.getType(), length, length >= 0 ? new LimitedInputStream(in, length) : in);
					// finish runs only after receive has read the whole body.
					controller.finish();
				} catch (IOException ex) {
					controller.abort();
					// toString keeps the exception's class name in the message that showError
					// shows.
					throw new RuntimeException(ex.toString());
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (connection != null) {
							connection.close();
						}
					} catch (IOException ex) {
					}
				}
			}
		};
		// startTask removes Back while the request runs.
		task.setListener(new ChainedListener(this, new CommandAdder(this, back)));
		// Set before the thread starts, so finish saves the URL of the request that was made.
		this.url = url;
		new Thread(task).start();
	}

	/**
	 * Reads the page and shows it, one item a line
	 */
	public final void receive(Hashtable headers, String mime, long size, InputStream data) throws IOException {
		// An unknown or zero size starts from a 1024-byte buffer, which grows as needed.
		ExposedByteStream bytes = new ExposedByteStream(size > 0 ? (int) size : 1024);
		byte[] buffer = new byte[512];
		for (int n; (n = data.read(buffer, 0, buffer.length)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		this.headers = headers;
		this.body = bytes.toByteArray();
		// Decodes straight from the stream's buffer; body keeps its own copy of the bytes.
		String text = new String(bytes.getBuffer(), 0, bytes.getCount(), "UTF-8");
		Vector fields = new Vector();
		// The old page is cleared only once the new body has been read in full.
		deleteAll();
		// A trailing '\n' adds no empty line: "a\nb\n" gives two lines. A '\r' stays part of its
		// line.
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			appendLine(text.substring(start, end), fields);
		}
	}

	private void appendLine(String line, Vector fields) {
		// A line needs exactly four parts; "link|Go|x" has three and is shown as plain text.
		String[] parts = split(line);
		if (parts.length == 4 && "link".equals(parts[0])) {
			appendAction(new StringItem(null, parts[1], Item.HYPERLINK), new LinkCommandListener(this, parts[2], parts[3]));
		} else if (parts.length == 4 && "field".equals(parts[0])) {
			FormField field = new FormField(parts[1], parts[2], parts[3]);
			fields.addElement(field);
			append(field);
		} else if (parts.length == 4 && "submit".equals(parts[0])) {
			// A submit takes every field since the previous submit; fields after the last submit
			// belong to none.
			FormSubmitListener submit = new FormSubmitListener(this, parts[2], parts[3]);
			for (int i = 0; i < fields.size(); i++) {
				submit.addElement(fields.elementAt(i));
			}
			fields.removeAllElements();
			appendAction(new StringItem(null, parts[1], Item.BUTTON), submit);
		} else {
			append(line);
		}
	}

	private void appendAction(StringItem item, ItemCommandListener listener) {
		// Priorities follow page order, the first action getting 1.
		Command command = new Command(item.getText(), Command.ITEM, actions.size() + 1);
		item.setDefaultCommand(command);
		item.setItemCommandListener(listener);
		// Command keeps identity equality, so two links with the same label still get separate
		// entries.
		actions.put(command, listener);
		addCommand(command);
		append(item);
	}

	private static String[] split(String line) {
		Vector parts = new Vector();
		int start = 0;
		// Empty parts are kept: "link|Go|url|" gives four parts, the last empty.
		for (int end; (end = line.indexOf('|', start)) >= 0; start = end + 1) {
			parts.addElement(line.substring(start, end));
		}
		parts.addElement(line.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Saves the user when the response carries an X-Flag header
	 */
	public final void finish() {
		// The save runs on its own thread.
		String flag = (String) headers.get("x-flag");
		if (flag != null) {
			new RecordSaveThread(SaveData.STORE_NAME, url, (String) headers.get("x-name"), (String) headers.get("x-email"), flag,
					(String) headers.get("x-level"), (String) headers.get("x-token"), body).start();
		}
	}

	/**
	 * Clears the half-built page
	 */
	public final void abort() {
		deleteAll();
	}

	/**
	 * Appends name=value to a query, URL-encoded as UTF-8 with space as +, joined by &
	 */
	public static void appendField(StringBuffer query, String name, String value) {
		// Only the first pair goes without '&'.
		if (query.length() > 0) {
			query.append('&');
		}
		encode(query, name);
		query.append('=');
		encode(query, value);
	}

	private static void encode(StringBuffer query, String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Falls back to the platform's default encoding.
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			// Letters, digits and - _ . * pass unchanged: "a b@" becomes "a+b%40".
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
				query.append((char) b);
			} else if (b == ' ') {
				query.append('+');
			} else {
				// The byte was masked with 0xFF, so both nibbles index 0 to 15: 0xC3 becomes
				// "%C3".
				query.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
	}

	/**
	 * Called just before a task runs: Back is removed while it runs
	 */
	public final void startTask() {
		removeCommand(back);
	}

	/**
	 * Called when a task ends: shows the form
	 */
	public final void finishTask() {
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Shows an error, then the menu
	 */
	public final void showError(Exception ex) {
		// Dismissing the alert reaches commandAction, which shows the menu. The message may be
		// null.
		Alert alert = new Alert("Error", ex.getMessage(), null, AlertType.ERROR);
		alert.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(alert);
	}

	/**
	 * Closes a store that is not null, ignoring errors
	 */
	public static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}
}

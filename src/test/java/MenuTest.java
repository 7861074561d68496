/*
 * Drives the menu and the portal's pages end to end. A portal server script runs in a child JVM on
 * a free port for the whole class. Each test boots a new MIDlet, sends key codes straight to the
 * menu canvas or fires the shown screen's commands through DisplayAccess, and then polls with
 * until for the displayable, page text or record store it expects. Painting is checked by drawing
 * the menu into an image and matching the pixels of the text colour.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * The game menu and the portal's pages, driven as the user drives them, against the portal stand-in
 */
public class MenuTest {

	/**
	 * Carries a full alpha byte, because getRGB returns opaque pixels with alpha 0xFF, so a
	 * painted text pixel compares equal to it.
	 */
	private static final int TEXT = 0xFF499BD5;
	private static Process server;
	private static String portal;
	private WRAPPER midlet;

	@BeforeClass
	public static void startPortal() throws Exception {
		int port = freePort();
		// The java launcher runs a .java source file directly as a program, and error output is
		// merged into the output that startPortal reads.
		server = new ProcessBuilder("java", "stubs/PortalServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints a line containing listening, or until its output ends, so
		// no test sends a request before the server accepts connections.
		for (String line; (line = out.readLine()) != null && !line.contains("listening");) {
		}
		portal = "http://127.0.0.1:" + port + "/";
	}

	@AfterClass
	public static void stopPortal() {
		server.destroy();
	}

	@Test
	public void menuPaintsFiveItemsAndTheSavedUsersName() throws Exception {
		GameMenuCanvas menu = start(portal);
		Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The blank form hides the menu so that its own paints stop opening the user store while
		// this test saves to it.
		cover(midlet);
		int y = -1;
		for (String label : new String[] { "Play", "Login", "Community", "Help", "Exit" }) {
			int row = find(menu, label, large);
			// Each label must be found lower than the one before it, which proves the five items
			// are painted in this order from top to bottom.
			assertTrue(label, row > y);
			y = row;
		}
		assertTrue(find(menu, "Unregistered", small) >= 0);
		// Calling run rather than start saves on this thread, so the next paint already reads the
		// saved name.
		new RecordSaveThread(SaveData.STORE_NAME, portal, "Ann", "ann@example.org", "1", "1", "t", new byte[0]).run();
		assertTrue(find(menu, "Welcome Ann", small) >= 0);
		assertEquals(-1, find(menu, "Unregistered", small));
	}

	@Test
	public void playRunsTheRacerUntilItsLoopStops() throws Exception {
		GameMenuCanvas menu = start(portal);
		// 5 opens the first item, Play, which runCommand turns into a GameCanvasBase holding one
		// RacerScreen.
		menu.keyPressed(Canvas.KEY_NUM5);
		GameCanvasBase game = (GameCanvasBase) shown(GameCanvasBase.class);
		assertTrue(game.screens[0] instanceof RacerScreen);
		game.stop();
		assertSame(menu, shown(GameMenuCanvas.class));
	}

	@Test
	public void helpShowsItsTextUntilBack() throws Exception {
		GameMenuCanvas menu = start(portal);
		// Three 8 presses move from Play to Help, the fourth item, and 5 opens it.
		keys(menu, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		Alert help = (Alert) shown(Alert.class);
		assertEquals("Help", help.getTitle());
		assertTrue(help.getString().startsWith("Choose an item with the arrow keys"));
		fire("Back");
		assertSame(menu, shown(GameMenuCanvas.class));
	}

	@Test
	public void loginSavesANamedUserOnly() throws Exception {
		GameMenuCanvas menu = start(portal);
		keys(menu, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		// The login page is a title line, two empty fields shown as a bare =, and the Login
		// button, so field(1) and field(2) are the fields.
		assertEquals("Portal login\n=\n=\nLogin", page("Portal login"));
		assertEquals("name", field(1).getName());
		assertEquals("email", field(2).getName());
		fire("Login");
		page("A name is needed.");
		// The half-second wait gives any save thread time to run; a null list of stores shows that
		// no user was saved.
		Thread.sleep(500);
		assertNull(RecordStore.listRecordStores());
		// The error page adds a line at the top, which moves the name field down to item 2.
		assertEquals("name", field(2).getName());
		field(2).setString("Ann Lee");
		field(3).setString("ann@example.org");
		fire("Login");
		page("Welcome Ann Lee");
		// Polls until the store holds seven records, the count a finished save leaves here.
		until(new Callable() {
			public Object call() throws Exception {
				// Left open: one close in MicroEmulator would close the store under RecordSaveThread too
				return Boolean.valueOf(RecordStore.listRecordStores() != null && RecordStore.openRecordStore(SaveData.STORE_NAME, false).getNumRecords() == 7);
			}
		});
		String[] user = (String[]) until(new Callable() {
			public Object call() {
				return SaveData.loadUserFields();
			}
		});
		assertEquals("Ann Lee", user[0]);
		assertEquals("ann@example.org", user[1]);
		// The third field loadUserFields returns, record 6, must be 32 lowercase hex digits.
		assertTrue(user[2].matches("[0-9a-f]{32}"));
	}

	@Test
	public void communityLinksEachPlayerToTheirLevel() throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(portal + "login").openConnection();
		login.setDoOutput(true);
		OutputStream body = login.getOutputStream();
		// Form-encoded as appendField would do it, space as + and @ as %40, so the community list
		// has a player to link.
		body.write("name=Bea+Quinn&email=bea%40example.org".getBytes("UTF-8"));
		body.close();
		assertEquals(200, login.getResponseCode());
		GameMenuCanvas menu = start(portal);
		keys(menu, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		// The leading newline in the expected text requires the player's name to follow at least
		// one other item.
		page("\nBea Quinn");
		fire("Bea Quinn");
		// Firing the player's link fetches its URL with its argument, and that page shows the name
		// followed by the level line.
		assertEquals("Bea Quinn\nLevel 1", page("Level"));
	}

	@Test
	public void anUnreachablePortalShowsAnErrorThenTheMenu() throws Exception {
		// A port that was just found free and closed has no server, so the login request fails and
		// showError puts up an Error alert.
		GameMenuCanvas menu = start("http://127.0.0.1:" + freePort() + "/");
		keys(menu, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		Alert error = (Alert) shown(Alert.class);
		assertEquals("Error", error.getTitle());
		// Dismissal reaches MainForm.commandAction with no page action, which calls WRAPPER.exit
		// and so shows the menu again.
		access().commandAction(Alert.DISMISS_COMMAND, error);
		assertSame(menu, shown(GameMenuCanvas.class));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		GameMenuCanvas menu = start(portal);
		int down = menu.getKeyCode(Canvas.DOWN);
		// Exit is the fifth item, four steps down, and the key codes come from the game actions
		// rather than the digits.
		keys(menu, down, down, down, down, menu.getKeyCode(Canvas.FIRE));
		// notifyDestroyed makes the emulator drop the MIDlet's context, so null here means Exit
		// ran.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void pageLinesBecomeItemsAndFieldsJoinTheNextSubmitOnly() throws Exception {
		start(portal);
		MainForm form = new MainForm(midlet);
		Display.getDisplay(midlet).setCurrent(form);
		shown(MainForm.class);
		// The lines are plain text, a link with an empty argument, a field, a submit, a second
		// field and submit, and a link line with only three parts.
		String text = "Hi\nlink|Go|" + portal + "community|\nfield|Name|name|Zed\nsubmit|One|POST|" + portal
				+ "login\nfield|Email|email|z@x\nsubmit|Two|POST|" + portal + "login\nlink|Go|x";
		// A size of -1 makes receive start from a 1024-byte buffer and read until the stream ends.
		form.receive(new Hashtable(), "text/plain", -1, new ByteArrayInputStream(text.getBytes("UTF-8")));
		// The three-part link line fails every four-part test in appendLine and is shown as plain
		// text.
		assertEquals("Hi\nGo\n=Zed\nOne\n=z@x\nTwo\nlink|Go|x", text(form));
		assertEquals("name", ((FormField) form.get(2)).getName());
		assertEquals("Name", form.get(2).getLabel());
		// Each link and button added a command beside Back; the plain-text line added none, so Go
		// appears once.
		assertEquals("[Back, Go, One, Two]", commands());
		fire("Two");
		// One took the name field and the field list is cleared after each submit, so Two posts
		// only the email field and the portal asks for a name.
		page("A name is needed.");
	}

	private GameMenuCanvas start(String url) throws Exception {
		midlet = Emulator.start(url);
		return (GameMenuCanvas) shown(GameMenuCanvas.class);
	}

	/**
	 * Shows a blank form over the menu and waits for it: the menu reads the user's store as it
	 * paints, and one close in MicroEmulator closes the store for every opener
	 */
	static void cover(WRAPPER midlet) throws Exception {
		Form blank = new Form(null);
		Display.getDisplay(midlet).setCurrent(blank);
		// Waits at most 500 rounds of 20 ms, about ten seconds, for the blank form to become
		// current.
		for (int i = 0; i < 500 && Emulator.current(midlet) != blank; i++) {
			Thread.sleep(20);
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, and the socket is closed so that the number can
		// be used elsewhere.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static Object until(Callable probe) throws Exception {
		// Polls every 20 ms for up to ten seconds; a result counts once it is neither null nor
		// Boolean.FALSE, so a probe may return either a value or a Boolean.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Object result = probe.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
		}
		throw new AssertionError("timed out");
	}

	private Displayable shown(final Class type) throws Exception {
		until(new Callable() {
			public Object call() {
				return Boolean.valueOf(type.isInstance(Emulator.current(midlet)));
			}
		});
		return Emulator.current(midlet);
	}

	/**
	 * The shown page's items, one a line (a field as =VALUE), once they include expected
	 */
	private String page(final String expected) throws Exception {
		return (String) until(new Callable() {
			public Object call() {
				// Anything other than a MainForm counts as empty text, so an alert or the menu
				// keeps the poll going.
				String text = Emulator.current(midlet) instanceof MainForm ? text((Form) Emulator.current(midlet)) : "";
				return text.contains(expected) ? text : null;
			}
		});
	}

	private static String text(Form form) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// A field shows as = followed by its value; every other item is cast to StringItem and
			// shown by its text.
			text.append(i > 0 ? "\n" : "").append(item instanceof FormField ? "=" + ((FormField) item).getValue() : ((StringItem) item).getText());
		}
		return text.toString();
	}

	private FormField field(int index) {
		return (FormField) ((Form) Emulator.current(midlet)).get(index);
	}

	/**
	 * The codes go straight to the canvas's keyPressed, so they bypass the emulator's key
	 * handling.
	 */
	private static void keys(GameMenuCanvas menu, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			menu.keyPressed(keys[i]);
		}
	}

	private DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * The labels of the shown screen's commands, sorted
	 */
	private String commands() {
		List labels = new ArrayList();
		Vector ui = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < ui.size(); i++) {
			labels.add(((CommandUI) ui.elementAt(i)).getCommand().getLabel());
		}
		Collections.sort(labels);
		return labels.toString();
	}

	/**
	 * Runs the shown screen's command labelled label, as MicroEmulator's soft keys do
	 */
	private void fire(String label) {
		// The commands are read from the emulator's current UI, which also holds those MainForm
		// added for its links and buttons.
		Vector ui = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < ui.size(); i++) {
			Command cmd = ((CommandUI) ui.elementAt(i)).getCommand();
			if (label.equals(cmd.getLabel())) {
				// Runs on the test thread through DisplayAccess, the way a soft key press is
				// delivered to the shown screen.
				access().commandAction(cmd, access().getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/**
	 * The top of the first place where the menu paints text in its text colour, or -1
	 */
	private static int find(GameMenuCanvas menu, String text, Font font) {
		// Draws the text alone in TEXT on black, then slides that pattern over the painted menu; a
		// position matches when every pixel agrees on being TEXT or not.
		int w = menu.getWidth(), h = menu.getHeight(), tw = font.stringWidth(text), th = font.getHeight();
		Image screen = Image.createImage(w, h), glyphs = Image.createImage(tw, th);
		menu.paint(screen.getGraphics());
		Graphics g = glyphs.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, tw, th);
		g.setColor(TEXT);
		g.setFont(font);
		g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
		int[] s = new int[w * h], t = new int[tw * th];
		screen.getRGB(s, 0, w, 0, 0, w, h);
		glyphs.getRGB(t, 0, tw, 0, 0, tw, th);
		// Rows are scanned from the top, so the smallest matching y is the one returned.
		for (int y = 0; y + th <= h; y++) {
			for (int x = 0, i = 0; x + tw <= w; x++, i = 0) {
				// i walks the pattern row by row: i / tw is its row and i % tw its column, so with
				// tw 20 an i of 45 checks screen pixel (x + 5, y + 2).
				while (i < t.length && (t[i] == TEXT) == (s[(y + i / tw) * w + x + i % tw] == TEXT)) {
					i++;
				}
				if (i == t.length) {
					return y;
				}
			}
		}
		return -1;
	}
}

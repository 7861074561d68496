/*
 * Builds the game menu with its controller and five commands on the first start, and shows it on
 * every start. exit puts the menu back on screen, and MainForm calls it when Back, or the
 * dismissal of an error or help alert, matches no page action.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game menu and its controller, and shows the menu
 */
public final class WRAPPER extends MIDlet {

	private static final String HELP = "Choose an item with the arrow keys or 2 and 8, and open it with the centre key or 5.\n"
			+ "Play starts the racing game: up, 2 or 5 accelerates, down or 8 brakes, left, right, 4 and 6 steer, and the right soft key pauses.\n"
			+ "Login signs you in to the portal, and Community lists its players.";

	private GameMenuCanvas menu;

	protected void startApp() {
		// The menu is built only once, so a later startApp after a pause shows the same menu and
		// controller again.
		if (menu == null) {
			// runCommand acts on each title; cmd:login and cmd:community fetch the portal address
			// plus the title after its four-character prefix, such as login.
			menu = new GameMenuCanvas(new MainForm(this), new TextCommand[] {
					new TextCommand("cmd:start", "Play", Command.SCREEN, 1),
					new TextCommand("cmd:login", "Login", Command.SCREEN, 2),
					new TextCommand("cmd:community", "Community", Command.SCREEN, 3),
					new TextCommand(null, Command.HELP, 4, "cmd:help", HELP, "Help"),
					new TextCommand("cmd:exit", "Exit", Command.EXIT, 5) });
		}
		exit(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Shows the game menu again
	 */
	public static void exit(MIDlet midlet) {
		// Casts to WRAPPER to reach the menu field, which stays null until the first startApp.
		Display.getDisplay(midlet).setCurrent(((WRAPPER) midlet).menu);
	}
}

/*
 * Boots MicroEmulator for tests without a window. Emulator itself is the EmulatorContext and hands
 * out a display component with no UI plus J2SE input, display and font parts. start then has
 * Common load WRAPPER from the JAD's settings and returns the MIDlet that MIDletBridge reports as
 * current, while current gives whatever that MIDlet's Display shows.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator's runtime with no display, with record stores in memory, and starts the
 * MIDlet through the JAD's settings, as the emulator does.
 */
final class Emulator implements EmulatorContext {

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();

	/**
	 * Starts a new MIDlet whose portal is at portalUrl, or as the JAD names it when null
	 */
	static WRAPPER start(String portalUrl) throws Exception {
		String jad = "src/main/jad/phonegame.jad";
		// With a portal address, the JAD is copied to a temporary file deleted when the JVM exits,
		// and its Portal-URL line is rewritten, so MainForm's getAppProperty reads the given
		// address.
		if (portalUrl != null) {
			File copy = File.createTempFile("portal", ".jad");
			copy.deleteOnExit();
			String text = new String(Files.readAllBytes(Paths.get(jad)), "UTF-8");
			// In the regular expression the .* stops at the line end, so only the value of that
			// setting is replaced.
			Files.write(copy.toPath(), text.replaceAll("Portal-URL: .*", "Portal-URL: " + portalUrl).getBytes("UTF-8"));
			jad = copy.getPath();
		}
		Common common = new Common(new Emulator());
		// Asks for record stores in memory, the system class loader and WRAPPER as the MIDlet
		// class, with settings read from the chosen JAD path.
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system", "WRAPPER",
				"--propertiesjad", jad })), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Once initMIDlet has started the MIDlet, MIDletBridge reports it as current, and the cast
		// expects that MIDlet to be a WRAPPER.
		common.initMIDlet(true);
		return (WRAPPER) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current(WRAPPER midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	public InputStream getResourceAsStream(String name) {
		// Resources are looked up on the current MIDlet's class, so an absolute name such as one
		// of Indicator's sound files resolves from the classpath root.
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}

	/**
	 * Always answers false and does nothing with the URL.
	 */
	public boolean platformRequest(String url) {
		return false;
	}
}

/*
 * Draws a full-screen menu of TextCommand items under a title bar, a welcome line built from saved
 * user fields and a logo, and passes the chosen item to the controller's runCommand. Unselected
 * rows are drawn once into a cached image that is rebuilt only when the width changes, and each
 * paint draws just the selected row on top in highlight colours. Key presses move selectedIndex
 * or, when the target row would be off screen, scroll by one row height through scrollOffset,
 * which paint applies as a vertical translation. Icons come from one horizontal strip image whose
 * height is used as the square icon size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas to render the main game menu
 */
public final class GameMenuCanvas extends Canvas {

	private final TextCommand[] items;
	private final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final int lineHeight = titleFont.getHeight();
	private final int topPadding = 0;
	
	/**
	 * Fits the taller of a text line and an icon, plus 2 pixels above and below; a 16 pixel font
	 * with a 20 pixel icon gives 24.
	 */
	private final int rowHeight;

	private final MainForm controller;
	
	private final int normalTextColor = (0x499BD5);
	private final int selectedTextColor = (0x499BD5);
	private final int selectedFillColor = (0x0E283A);
	private final int selectedBorderColor = (0x323232);
	
	private int selectedIndex;
	/**
	 * Zero or negative: selectNext only subtracts from it, and selectPrevious clamps it back to at
	 * most 0.
	 */
	private int scrollOffset;
	private Image iconImage;
	/**
	 * Stays 0 if the icon strip fails to load, and rows are then sized from the font alone.
	 */
	private int iconSize;
	private Image logoImage;
	private Image titleBarImage;

	private Image menuImageCache;

	/**
	 * Attempts to load an image, returning null if it cannot
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Creates a new menu
	 * 
	 * @param controller The controller that owns the menu
	 * @param items The menu items to be rendered
	 */
	public GameMenuCanvas(MainForm controller, TextCommand[] items) {
		super();
		setTitle("Game Menu");

		setFullScreenMode(true);

		this.controller = controller;
		this.items = items;

		logoImage = loadImage("/hovr/hovr.png");
		iconImage = loadImage("/hovr/icon.png");

		if (iconImage != null) {
			iconSize = iconImage.getHeight();
		}

		rowHeight = (lineHeight > iconSize ? lineHeight : iconSize) + 2 + 2;
	}

	private void drawIcon(Graphics g, int index, int x, int y) {
		if (iconImage == null) {
			return;
		}

		// Saves the current clip so that narrowing it to a single icon cell does not restrict
		// later drawing.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(x, y, iconSize, iconSize);
		// Moving the strip left by iconSize times index brings that frame into the clip window;
		// with iconSize 16 and index 2 the strip is drawn at x minus 32.
		g.drawImage(iconImage, x - (iconSize * index), y, Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
	}

	private Image buildMenuImage() {
		int width = getWidth();
		
		// Rebuilt only when there is no cache yet or the canvas width differs from the cached
		// image's width.
		if (menuImageCache == null || menuImageCache.getWidth() != width) {
			menuImageCache = Image.createImage(width, (items.length * rowHeight));
			Graphics g = menuImageCache.getGraphics();
			g.setFont(titleFont);
			
			for (int i = 0; i < items.length; i++) {
				TextCommand item = items[i];
				
				// Fill and border are both 0, so rows in the cache are black; highlighting is
				// added only in paint.
				drawMenuItem(item, g, width, i, 0, 0, 0, normalTextColor);
			}
		}
		
		return menuImageCache;
	}

	private void drawMenuItem(TextCommand item, Graphics g, int width, int i, int y0, int fillColor, int borderColor, int textColor) {
		// y0 lets the same routine draw into the cache with y0 0 and onto the screen below the
		// header with y0 set to the header height.
		int y = y0 + (rowHeight * i);
		
		g.setColor(fillColor);
		g.fillRect(0, y, width, rowHeight);
		g.setColor(borderColor);
		g.drawRect(0, y, width, rowHeight);
		String command = item.getTitle();
		// The item's title picks a frame of the icon strip, and unmatched titles fall back to
		// frame 3; frame 0 is used by the title bar.
		int iconId = 3;
		if ("cmd:start".equals(command)) {
			iconId = 1;
		} else if ("cmd:login".equals(command)) {
			iconId = 2;
		} else if ("cmd:exit".equals(command)) {
			iconId = 6;
		} else if ("cmd:help".equals(command)) {
			iconId = 4;
		} else if ("cmd:community".equals(command)) {
			iconId = 5;
		}
		drawIcon(g, iconId, 5, y + (rowHeight - iconSize) / 2);
		g.setColor(textColor);
		g.drawString(item.getLabel(), 10 + iconSize, y + (rowHeight - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
	}

	private Image buildTitleBar() {
		String title = this.getTitle();
		if (title == null)
			return null;
		int width = getWidth();
		if (titleBarImage == null || titleBarImage.getWidth() != width) {
			// Bar height is the larger of icon and font height plus 3 pixels above and below, and
			// is cached like the menu image.
			int height = (iconSize > titleFont.getHeight() ? iconSize : titleFont.getHeight()) + 3 + 3;
			titleBarImage = Image.createImage(width, height);
			Graphics g = titleBarImage.getGraphics();
			g.setColor(0x282828);
			g.fillRect(0, 0, width, height);
			g.setColor(0x3B3B3B);
			g.drawLine(0, height - 1, width, height - 1);
			drawIcon(g, 0, 4, 3);
			g.setFont(titleFont);
			g.setColor(0xFF9905);
			g.drawString(title, 8 + iconSize, (height - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
		return titleBarImage;
	}

	protected final void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		Image titleBar;
		int y = 0;
		g.setColor(0);

		g.fillRect(0, 0, getWidth(), getHeight());

		if ((titleBar = buildTitleBar()) != null) {
			g.drawImage(titleBar, 0, 0, Graphics.LEFT | Graphics.TOP);
			y += titleBar.getHeight();
			// Clipping below the bar stops the scrolled content from drawing over it.
			g.setClip(0, titleBar.getHeight(), width, getHeight() - titleBar.getHeight());
		}

		// Applied after the title bar is drawn, so the bar stays fixed while everything below it
		// moves up as scrollOffset becomes more negative.
		g.translate(0, this.scrollOffset);

		String userName = null;
		// Saved fields are read again on every paint, and a name is shown only when exactly three
		// fields come back.
		String[] fields = SaveData.loadUserFields();
		if ((fields != null) && (fields.length == 3))
			userName = fields[0];

		g.setColor(normalTextColor);
		g.setFont(smallFont);
		String welcome = "Unregistered";
		if (userName != null)
			welcome = "Welcome " + userName;
		// Right-aligned with a 5 pixel margin.
		g.drawString(welcome, width - smallFont.stringWidth(welcome) - 5, y, Graphics.LEFT | Graphics.TOP);
		y += smallFont.getHeight();

		Image logo;
		if ((logo = logoImage) != null) {
			g.drawImage(logo, (width - logo.getWidth()) / 2, y, Graphics.LEFT | Graphics.TOP);
			y += logo.getHeight();
		}

		Image img;
		if ((img = buildMenuImage()) != null) {
			g.drawImage(img, 0, y, Graphics.LEFT | Graphics.TOP);
			g.setFont(titleFont);
			// Redraws the selected row at the same place as its cached copy, covering it with the
			// highlight colours.
			drawMenuItem(items[this.selectedIndex], g, width, this.selectedIndex, y, selectedFillColor, selectedBorderColor, selectedTextColor);
		}
	}

	/**
	 * Called when non-textual keys are pressed
	 * 
	 * @param key
	 */
	protected final void keyPressed(int key) {
		// Game actions are checked first; keys 2, 8 and 5 act only when the key maps to no game
		// action handled here.
		switch (getGameAction(key)) {
		case UP:
		case LEFT:
			selectPrevious();
			break;
		case DOWN:
		case RIGHT:
			selectNext();
			break;
		case FIRE:
			activateSelected();
			break;
		default:
			switch (key) {
			case KEY_NUM2:
				selectPrevious();
				break;
			case KEY_NUM8:
				selectNext();
				break;
			case KEY_NUM5:
				activateSelected();
				break;
			}
			break;
		}
	}

	private final void activateSelected() {
		TextCommand item = items[selectedIndex];
		if (items != null) {
			controller.runCommand(item);
		}
	}

	private final void selectNext() {
		if ((selectedIndex + 1) < items.length) {
			// If the next row is off screen, the view scrolls and the selection stays; a later
			// press moves the selection once that row is visible.
			if (isRowVisible(selectedIndex + 1)) {
				selectedIndex++;
			} else {
				scrollOffset -= rowHeight;
			}
			repaint();
		}
	}

	private final void selectPrevious() {
		if ((selectedIndex - 1) >= 0) {
			if (isRowVisible(selectedIndex - 1)) {
				selectedIndex--;
			} else {
				scrollOffset += rowHeight;
				if (scrollOffset > 0)
					scrollOffset = 0;
			}
		} else {
			scrollOffset += rowHeight;
			if (scrollOffset > 0)
				scrollOffset = 0;
		}
		repaint();
	}

	/**
	 * Computes the row's screen y from scrollOffset plus the same header stack paint uses (welcome
	 * line, title bar, logo) and requires one row height above it and two below it. With a 22
	 * pixel bar, a 12 pixel small font, no logo, rowHeight 24 and a 100 pixel screen, row 0 gives
	 * y 34 and is visible; row 2 gives 82, and 82 plus 48 exceeds 100, so it is not.
	 */
	private boolean isRowVisible(int row) {
		int offset = scrollOffset;
		offset += smallFont.getHeight();
		Image titleBar;
		if ((titleBar = buildTitleBar()) != null) {
			offset += titleBar.getHeight();
		}

		if (logoImage != null)
			offset += logoImage.getHeight();

		int y = offset + (row * rowHeight);

		if (y < rowHeight)
			return false;

		if ((y + (2 * rowHeight)) > getHeight()) {
			return false;
		}

		return true;
	}

	/**
	 * Called when the menu is shown
	 */
	protected final void showNotify() {
		// Full-screen mode is set again each time the menu is shown.
		setFullScreenMode(true);
	}
}

/*
 * Runs a fixed-rate game loop on its own thread and forwards updates, painting, key events and
 * pauses to the GameScreen that currentScreen picks out of screens, so screens must be filled
 * before start. Each tick calls onUpdate, then repaint and serviceRepaints, then sleeps for what
 * is left of frameDelay. hideNotify pauses both the loop and the screen; showNotify either resumes
 * or works out offsets that centre a 128 by 128 area. Screen calls are synchronized on the canvas,
 * so updates, paints and key handlers never overlap. After stop, the loop ends and passes the
 * MIDlet to WRAPPER.exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvasBase extends Canvas implements Runnable {

	protected GameScreen[] screens;
	
	protected byte currentScreen;

	private SpriteSheet buffer;

	private int frameDelay = 100;

	private MIDlet midlet;
	
	/**
	 * Set by stop from another thread and read by the loop; volatile so the loop sees the change.
	 */
	private volatile boolean stopped;

	private volatile boolean paused;

	private boolean resumePending;

	private boolean centered= true;

	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	private int offsetX;
	
	private int offsetY;
	
	private int marginColor;
	
	public GameCanvasBase(MIDlet midlet, short logicalViewW, short logicalViewH) {
		super();
		
		this.midlet = midlet;
		this.setFullScreenMode(true);
		
		buffer = new SpriteSheet((short) 36);
		
		new Indicator((short) 7, Display.getDisplay(this.midlet));
	}
	
	public final void start() {
		new Thread(this).start();
		
		Display disp = Display.getDisplay(midlet);
		disp.setCurrent(this);
	}
	
	private synchronized void pauseCurrentScreen() {
		screens[currentScreen].onPause();
	}
	
	protected synchronized void paint(Graphics g) {
		g.setFont(font);
		
		buffer.setGraphics(g);
		buffer.translate(offsetX, offsetY);
		
		screens[currentScreen].onPaint(buffer);

		// Fills the margins around the centred 128 by 128 play area in marginColor.
		if (offsetY > 0 || offsetX > 0) {
			buffer.translate(-offsetX, -offsetY);
			buffer.setClipRect(0, 0, getWidth(), getHeight());
			buffer.setColor(marginColor);
		}
		if (offsetY > 0) {
			buffer.fillRect(0, 0, getWidth(), offsetY); // top
			buffer.fillRect(0, 128 + offsetY, getWidth(), offsetY + 1);
		}
		if (offsetX > 0) {
			buffer.fillRect(0, offsetY, offsetX, 128);
			buffer.fillRect(offsetX + 128, offsetY, offsetX + 1, 128);
		}
		
	}
	
	protected synchronized void keyReleased(int keyCode) {
		screens[currentScreen].onKeyReleased(keyCode);
	}
	
	protected synchronized void keyPressed(int keyCode) {
		screens[currentScreen].onKeyPressed(keyCode);
	}
	
	private synchronized void updateCurrentScreen() {
		screens[currentScreen].onUpdate();
	}
	
	public final void setFrameDelay(int delay) {
		this.frameDelay = delay;
	}
	
	public void run() {
		while (!stopped) {
			// Read once per tick, so a setFrameDelay call during the tick does not change how long
			// this tick sleeps.
			int frameDelay = this.frameDelay;
			long start = System.currentTimeMillis();
			
			if (!paused) {
				if (resumePending) {
					
					resumePending = false;
				}
				
				updateCurrentScreen();
				
				this.repaint();
				
				// Blocks until the pending paint has run, so drawing time counts toward this
				// frame's duration.
				this.serviceRepaints();
			}
			
			long end = System.currentTimeMillis();
			long duration = end - start;
			
			// With frameDelay 100 and a 30 ms tick, the loop sleeps 70 ms; a tick of 100 ms or
			// more goes straight to the next.
			if (duration < frameDelay) {
				try {
					Thread.sleep(frameDelay - duration);
				} catch (Exception e) {
				}
			}
		}
		
		WRAPPER.exit(this.midlet);
	}

	public final SpriteSheet getScreenBuffer() {
		return buffer;
	}

	public final void stop() {
		stopped = true;
	}
	
	protected void hideNotify() {
		this.paused = true;
		pauseCurrentScreen();
	}
	
	protected void showNotify() {
		if (paused) {
			this.paused = false;
			
			resumePending = true;
		} else {
			if (this.centered) {
				// On a 176 by 208 screen this gives offsets 24 and 40; shifting right by one
				// halves the slack so opposite margins match.
				this.offsetX = (this.getWidth() - 128) >> 1;
				this.offsetY = (this.getHeight() - 128) >> 1;
			} else {
				this.offsetX = 0;
				this.offsetY = 0;
			}
		}
	}
}

/*
 * Shows the splash image on black for 1.5 seconds from its own thread, calls loadTitleImage(2) and
 * repaints, waits another 1.5 seconds, then hands over to the menu canvas; nothing happens until
 * start is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Start-up screen: the splash image, then the title image, then the main menu.
 */
final class SplashCanvas extends Canvas implements Runnable {
	private static final long SHOW_MS = 1500L;
	private final Pinyin midlet;

	SplashCanvas(Pinyin midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		pause();
		midlet.loadTitleImage(2);
		repaint();
		pause();
		midlet.showMenuCanvas();
	}

	private void pause() {
		try {
			Thread.sleep(SHOW_MS);
		} catch (InterruptedException e) {
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Until the midlet holds an image, only the black fill is drawn.
		if (midlet.splashImage != null)
			g.drawImage(midlet.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the MIDlet in the headless emulator with the game's phone, presses its keys
 * and reads what the current screen draws.
 */
final class Phone {
	static final String DEVICE = "org/microemu/device/default/pinyin.xml";
	final Pinyin midlet;
	/** The y at which the last text() drew each string. */
	final java.util.Map<String, Integer> ys = new java.util.HashMap<>();

	private Phone(Pinyin midlet) {
		this.midlet = midlet;
	}

	/** Starts a fresh emulator (with empty record stores) and waits for the main menu. */
	static Phone start() {
		System.setProperty("java.awt.headless", "true");
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device", DEVICE, "Pinyin" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Pinyin && MIDletBridge.getCurrentMIDlet() != before, 5000);
		Phone phone = new Phone((Pinyin) MIDletBridge.getCurrentMIDlet());
		waitFor(() -> phone.current() instanceof GameMenuCanvas, 8000);
		// The emulator keeps its in-memory record stores from one start to the next in this JVM.
		try {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i < stores.length; i++)
				RecordStore.deleteRecordStore(stores[i]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A new start of the MIDlet begins with the classes' statics as new.
		setStatic(GameMenuCanvas.class, "multiplayerMode", false);
		setStatic(GameMenuCanvas.class, "commandArmed", false);
		setStatic(Codec.class, "ready", false);
		phone.midlet.showMenuCanvas();
		pause(100);
		return phone;
	}

	static void setStatic(Class<?> c, String field, Object value) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a button of the device: SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0-9, *, #. */
	void press(String name) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object o : DeviceFactory.getDevice().getButtons()) {
			J2SEButton b = (J2SEButton) o;
			if (b.getName().equals(name)) {
				input.buttonPressed(b, '\0');
				input.buttonReleased(b, '\0');
				pause(150);
				return;
			}
		}
		throw new IllegalArgumentException("no button " + name);
	}

	void press(String... names) {
		for (String n : names)
			press(n);
	}

	/**
	 * Chooses the command with this label on the current form, as its soft key would, and once
	 * more if the form stays (the menu's forms ignore their first command).
	 */
	void confirm(String label) {
		Displayable d = current();
		command(label);
		if (current() == d)
			command(label);
	}

	/** Chooses the command with this label on the current screen, as its soft key would. */
	void command(String label) {
		Displayable d = current();
		for (Object o : commands(d)) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
				pause(150);
				return;
			}
		}
		throw new IllegalArgumentException("no command " + label + " on " + d);
	}

	private static Vector commands(Displayable d) {
		try {
			java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector) m.invoke(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The strings the current canvas draws, joined by "|". */
	String text() {
		StringBuilder out = new StringBuilder();
		ys.clear();
		Graphics g = new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				out.append(s).append('|');
				ys.put(s, y);
			}

			public void drawChar(char c, int x, int y, int anchor) {
				out.append(c).append('|');
			}

			public void drawImage(Image i, int x, int y, int anchor) {
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void setColor(int rgb) {
			}

			public void setColor(int r, int g, int b) {
			}

			public void setFont(Font f) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
			}
		};
		try {
			java.lang.reflect.Method paint = current().getClass().getDeclaredMethod("paint", Graphics.class);
			paint.setAccessible(true);
			paint.invoke(current(), g);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return out.toString();
	}

	/** Whether the current screen draws this text; false while it can't draw it yet. */
	boolean shows(String part) {
		try {
			return text().contains(part);
		} catch (RuntimeException e) {
			return false;
		}
	}

	static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}

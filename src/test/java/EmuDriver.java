import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.UIFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs in the JVM of its own that {@link Emu} starts: boots the MIDlet in MicroEmulator's
 * headless mode (the arguments are MicroEmulator's) and answers one command a line on stdin with
 * one line "\u0001 ok RESULT" or "\u0001 err MESSAGE" on stdout. Commands:
 * key NAME [HOLD_MS] | down NAME | up NAME | code N | sleep MS | get PATH | set PATH VALUE |
 * call Class.method [ARG...] | shot FILE | pixel X Y | pause | resume | rms STORE ID.
 * PATH is Class.field[.field][[index]]...; ARG is an int, true/false or "text".
 */
public class EmuDriver {
	static final PrintStream reply = System.out;

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.err), true));
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			if ("event-thread".equals(t.getName())) {
				reply.println("\u0001 err event-thread died: " + e);
				System.exit(3);
			}
		});
		new Thread(() -> boot(args), "emu-boot").start();
		long end = System.currentTimeMillis() + 20000;
		while (display() == null || display().getCurrent() == null || deviceDisplay().getDisplayImage() == null) {
			if (System.currentTimeMillis() > end) {
				reply.println("\u0001 err MIDlet showed nothing");
				System.exit(2);
			}
			Thread.sleep(20);
		}
		reply.println("\u0001 ok started");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				reply.println("\u0001 ok " + run(tokens(line)));
			} catch (Throwable t) {
				t.printStackTrace();
				reply.println("\u0001 err " + String.valueOf(t).replace('\n', ' '));
			}
		}
		System.exit(4); // the test that drove it has gone
	}

	/** What Headless.main does, with the device's event dispatcher swapped before the MIDlet starts. */
	static void boot(String[] args) {
		try {
			Headless headless = new Headless();
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common emulator = (Common) f.get(headless);
			List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory"));
			params.addAll(Arrays.asList(args));
			emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			Field ui = J2SEDevice.class.getDeclaredField("ui");
			ui.setAccessible(true);
			UIFactory factory = (UIFactory) ui.get(DeviceFactory.getDevice());
			ui.set(DeviceFactory.getDevice(), Proxy.newProxyInstance(UIFactory.class.getClassLoader(), new Class<?>[] { UIFactory.class }, (p, m, a) -> {
				if (!m.getName().equals("createEventDispatcher"))
					return m.invoke(factory, a);
				PaintSafeDispatcher dispatcher = new PaintSafeDispatcher();
				Thread t = new Thread(dispatcher, "event-thread");
				t.setDaemon(true);
				t.start();
				return dispatcher;
			}));
			emulator.initMIDlet(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * MicroEmulator 2.0.4's dispatcher thread clears its pending paint holding serviceRepaintsLock
	 * only, while put merges into that paint holding the dispatcher: a repaint from the game thread
	 * then now and then meets null, and the game thread dies. Here put also holds
	 * serviceRepaintsLock first, in the order serviceRepaints takes the two.
	 */
	static class PaintSafeDispatcher extends EventDispatcher {
		final Object lock;

		PaintSafeDispatcher() throws Exception {
			Field f = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
			f.setAccessible(true);
			lock = f.get(this);
		}

		@Override
		public void put(Event event) {
			synchronized (lock) {
				super.put(event);
			}
		}
	}

	static String run(List<String> c) throws Exception {
		switch (c.get(0)) {
		case "key":
			input().buttonPressed(button(c.get(1)), '\0');
			Thread.sleep(c.size() > 2 ? Long.parseLong(c.get(2)) : 80);
			input().buttonReleased(button(c.get(1)), '\0');
			awaitRelease();
			return "";
		case "down":
			input().buttonPressed(button(c.get(1)), '\0');
			return "";
		case "up":
			input().buttonReleased(button(c.get(1)), '\0');
			awaitRelease();
			return "";
		case "code": {
			int k = Integer.parseInt(c.get(1));
			display().keyPressed(k);
			Thread.sleep(80);
			display().keyReleased(k);
			sync();
			return "";
		}
		case "sleep":
			Thread.sleep(Long.parseLong(c.get(1)));
			return "";
		case "get":
			return show(resolve(c.get(1), null, false));
		case "set":
			resolve(c.get(1), c.get(2), true);
			return "";
		case "call":
			return call(c);
		case "shot":
			ImageIO.write(snapshot(), "png", new File(c.get(1)));
			return "";
		case "pixel":
			return Integer.toHexString(snapshot().getRGB(Integer.parseInt(c.get(1)), Integer.parseInt(c.get(2))) & 0xffffff);
		case "pause":
			MIDletBridge.getMIDletAccess().pauseApp();
			return "";
		case "resume":
			MIDletBridge.getMIDletAccess().startApp();
			return "";
		case "rms": {
			RecordStore rs = RecordStore.openRecordStore(c.get(1), false);
			byte[] r = rs.getRecord(Integer.parseInt(c.get(2)));
			rs.closeRecordStore();
			StringBuilder s = new StringBuilder();
			for (byte b : r)
				s.append(String.format("%02x", b & 0xff));
			return s.toString();
		}
		default:
			throw new IllegalArgumentException("unknown command " + c.get(0));
		}
	}

	/** Reads (or, with set, writes) a static field path such as GameCanvas.instance.x or Cls.table[3]. */
	static Object resolve(String path, String value, boolean set) throws Exception {
		String[] parts = path.split("\\.");
		Class<?> cls = Class.forName(parts[0]);
		Object owner = null, current = null;
		for (int i = 1; i < parts.length; i++) {
			String name = parts[i].replaceAll("\\[.*", "");
			Field f = field(owner == null ? cls : owner.getClass(), name);
			String[] index = parts[i].contains("[") ? parts[i].substring(parts[i].indexOf('[') + 1, parts[i].length() - 1).split("\\]\\[") : new String[0];
			boolean last = i == parts.length - 1;
			if (set && last && index.length == 0) {
				f.set(owner, parse(value, f.getType()));
				return null;
			}
			current = f.get(owner);
			for (int k = 0; k < index.length; k++) {
				int n = Integer.parseInt(index[k]);
				if (set && last && k == index.length - 1) {
					Array.set(current, n, parse(value, current.getClass().getComponentType()));
					return null;
				}
				current = Array.get(current, n);
			}
			owner = current;
		}
		return current;
	}

	static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}

	static Object parse(String v, Class<?> type) {
		if (type == int.class || type == Integer.class) return Integer.decode(v);
		if (type == byte.class) return (byte) (int) Integer.decode(v);
		if (type == short.class) return (short) (int) Integer.decode(v);
		if (type == long.class) return Long.decode(v);
		if (type == boolean.class) return Boolean.valueOf(v);
		if (type == char.class) return v.charAt(0);
		if (type == String.class) return v.equals("null") ? null : unquote(v);
		throw new IllegalArgumentException("cannot set a " + type);
	}

	static String call(List<String> c) throws Exception {
		int dot = c.get(1).lastIndexOf('.');
		Class<?> cls = Class.forName(c.get(1).substring(0, dot));
		String name = c.get(1).substring(dot + 1);
		List<String> args = c.subList(2, c.size());
		for (Method m : cls.getDeclaredMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.size())
				continue;
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = parse(args.get(i), m.getParameterTypes()[i]);
			m.setAccessible(true);
			return show(m.invoke(null, values));
		}
		throw new NoSuchMethodException(c.get(1));
	}

	static String show(Object v) {
		if (v == null) return "null";
		String s;
		if (v instanceof Object[]) s = Arrays.deepToString((Object[]) v);
		else if (v.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(v); i++)
				list.add(Array.get(v, i));
			s = list.toString();
		} else s = String.valueOf(v);
		return s.replace("\\", "\\\\").replace("\n", "\\n");
	}

	static String unquote(String v) {
		if (!v.startsWith("\"")) return v;
		return v.substring(1, v.length() - 1).replace("\\n", "\n").replace("\\\"", "\"");
	}

	static List<String> tokens(String line) {
		List<String> t = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(\\\\.|[^\"\\\\])*\"|\\S+").matcher(line);
		while (m.find())
			t.add(m.group());
		return t;
	}

	static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

	static J2SEButton button(String name) {
		J2SEButton b = J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(name));
		if (b == null) throw new IllegalArgumentException("no button " + name);
		return b;
	}

	static DisplayAccess display() {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		return ma == null ? null : ma.getDisplayAccess();
	}

	static J2SEDeviceDisplay deviceDisplay() { return (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay(); }

	/** The whole emulated screen, copied on the event thread after all queued repaints. */
	static BufferedImage snapshot() throws Exception {
		BufferedImage[] out = new BufferedImage[1];
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(() -> {
			try {
				BufferedImage img = (BufferedImage) ((J2SEMutableImage) deviceDisplay().getDisplayImage()).getImage();
				BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
				copy.getGraphics().drawImage(img, 0, 0, null);
				out[0] = copy;
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				done.countDown();
			}
		});
		if (!done.await(5, TimeUnit.SECONDS) || out[0] == null) throw new IllegalStateException("event thread busy or dead");
		return out[0];
	}

	/** keyReleased comes 50 ms late from the input method's timer: wait for it, then for the event queue. */
	static void awaitRelease() throws Exception {
		if (DeviceFactory.getDevice().hasRepeatEvents()) {
			Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
			f.setAccessible(true);
			CountDownLatch fired = new CountDownLatch(1);
			((java.util.Timer) f.get(input())).schedule(new java.util.TimerTask() {
				public void run() { fired.countDown(); }
			}, 51);
			fired.await(5, TimeUnit.SECONDS);
		}
		sync();
	}

	static void sync() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread busy or dead");
	}
}

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A port's real MIDlet, started in MicroEmulator's headless mode in a JVM of its own (EmuDriver)
 * from the port's jar and device profile, with file RecordStores under its own home folder, so a
 * second start on the same home sees what the first one saved. The emulator's log goes to
 * target/emu-logs/.
 */
public class Emu implements AutoCloseable {
	static final File TARGET = new File(System.getProperty("target.dir", "target"));
	final Process process;
	final BufferedReader replies;
	final PrintWriter commands;
	final PrintWriter log;
	public final File home;

	/** device: a profile of stubs/devices (e.g. "GameCanvas.xml"), or null for the default device. */
	public static Emu start(String midlet, String device, File home) throws IOException {
		return new Emu(midlet, device, home == null ? newHome() : home);
	}

	/** A fresh home folder (RecordStores, the emulator's MIDI sound bank) under target/homes. */
	public static File newHome() throws IOException {
		new File(TARGET, "homes").mkdirs();
		return Files.createTempDirectory(new File(TARGET, "homes").toPath(), "emu").toFile();
	}

	Emu(String midlet, String device, File home) throws IOException {
		this.home = home;
		String sep = File.pathSeparator;
		String cp = new File(TARGET, "microemulator.jar") + sep + new File(TARGET, "stubs.jar") + sep
				+ new File(TARGET, midlet + ".jar") + sep + new File(TARGET, "test-classes");
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-Duser.home=" + home);
		cmd.add("-cp");
		cmd.add(cp);
		cmd.add("EmuDriver");
		cmd.add("--appclassloader");
		cmd.add("system");
		cmd.add("--rms");
		cmd.add("file");
		cmd.add("--quit");
		if (device != null) {
			cmd.add("--device");
			cmd.add("devices/" + device);
		}
		cmd.add(midlet);
		File logs = new File(TARGET, "emu-logs");
		logs.mkdirs();
		log = new PrintWriter(new FileWriter(new File(logs, midlet + ".log"), true), true);
		log.println("==== " + new java.util.Date() + " " + String.join(" ", cmd));
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.appendTo(new File(logs, midlet + ".log"))).start();
		replies = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		commands = new PrintWriter(process.getOutputStream(), true);
		reply("start");
	}

	String reply(String what) throws IOException {
		for (String line; (line = replies.readLine()) != null;) {
			if (line.startsWith("\u0001 ok ")) return line.substring(5);
			if (line.startsWith("\u0001 ok")) return "";
			if (line.startsWith("\u0001 err ")) throw new AssertionError(what + ": " + line.substring(6));
			log.println(line);
		}
		throw new AssertionError(what + ": the emulator ended");
	}

	/** Sends one EmuDriver command and returns its result. */
	public String cmd(String line) throws IOException {
		log.println("> " + line);
		commands.println(line);
		return reply(line);
	}

	/** Presses each key (a MicroEmulator button name) in turn, with a pause after each. */
	public Emu keys(String... names) throws IOException {
		for (String name : names) {
			cmd("key " + name);
			sleep(150);
		}
		return this;
	}

	/** Record 1 of a RecordStore, to read the way the game wrote it. */
	public DataInputStream record(String store) throws IOException {
		String hex = cmd("rms " + store + " 1");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	/** The high-score record 4200, alike in every port: 50 ints, then 20 UTF strings, nothing after. */
	public static class Scores {
		public final int[] values = new int[50];
		public final String[] names = new String[20];
	}

	public Scores scores() throws IOException {
		DataInputStream in = record("4200");
		Scores s = new Scores();
		for (int i = 0; i < 50; i++)
			s.values[i] = in.readInt();
		for (int i = 0; i < 20; i++)
			s.names[i] = in.readUTF();
		if (in.available() != 0)
			throw new AssertionError("4200 holds " + in.available() + " bytes after its names");
		return s;
	}

	public String get(String path) throws IOException {
		return cmd("get " + path);
	}

	public int getInt(String path) throws IOException {
		return Integer.parseInt(get(path));
	}

	public Emu set(String path, Object value) throws IOException {
		cmd("set " + path + " " + value);
		return this;
	}

	public String call(String method, Object... args) throws IOException {
		StringBuilder s = new StringBuilder("call " + method);
		for (Object a : args)
			s.append(' ').append(a instanceof String ? "\"" + ((String) a).replace("\"", "\\\"").replace("\n", "\\n") + "\"" : a);
		return cmd(s.toString());
	}

	/** Waits until the path reads as expected; fails with the last value after ms. */
	public Emu waitFor(String path, Object expected, long ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		String v;
		while (!(v = get(path)).equals(String.valueOf(expected))) {
			if (System.currentTimeMillis() > end) throw new AssertionError(path + " is " + v + ", not " + expected);
			sleep(50);
		}
		return this;
	}

	public Emu sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	/** Pauses the MIDlet as the system does, and waits until running reads false. */
	public Emu pause(String running) throws IOException {
		cmd("pause");
		return waitFor(running, false, 10000);
	}

	/** Waits for the emulator's JVM to end; returns its exit code, or -1 if it still runs. */
	public int waitExit(long ms) throws InterruptedException {
		return process.waitFor(ms, TimeUnit.MILLISECONDS) ? process.exitValue() : -1;
	}

	public void close() {
		process.destroyForcibly();
		try {
			process.waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		log.close();
	}
}

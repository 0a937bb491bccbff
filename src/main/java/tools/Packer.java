package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The build's resource packer. For each port it writes the resource files from the readable
 * sources in src/main/res/CANVAS/NAME.txt (one resource NAME each) into target/res/CANVAS/, then
 * packs target/MIDLET.jar: the port's MIDlet and canvas classes, its resources at the root and a
 * MIDlet-suite manifest. It also packs target/stubs.jar from the stand-ins of stubs/.
 *
 * Source lines (a line starting with # is a comment; numbers are expressions of decimal or 0x
 * numbers, 'c' characters, @label offsets, + - * and parentheses-free, without spaces):
 *   u8 | u16 | u32 EXPR...     bytes, big-endian shorts, big-endian ints
 *   utf "TEXT"...              DataOutput.writeUTF (Java escapes: \n \" \\ \\uXXXX)
 *   str8 "TEXT"...             a length byte, then the text's bytes (ISO-8859-1)
 *   bytes "TEXT"               the text's bytes alone
 *   fill COUNT VALUE           COUNT bytes of VALUE
 *   pad OFFSET [VALUE]         VALUE (0) up to the file offset OFFSET
 *   midi                       a minimal valid MIDI file (one note)
 *   :LABEL                     marks the current offset in this file; @LABEL reads it
 *   repeat N ... end           the lines between, N times
 *   macro NAME P... ... endmacro, then NAME ARG...: the lines with $P replaced by ARG
 * Files whose name starts with _ write nothing; they are read first and may hold macros.
 */
public final class Packer {
	static final String[][] PORTS = { { "GameHost", "GameCanvas" }, { "GameMidlet", "GameView" },
			{ "Main", "MainScreen" }, { "MainMidlet", "MainCanvas" }, { "MidletMain", "GameScreen" } };

	final Map<String, Integer> labels = new HashMap<String, Integer>();
	final Map<String, List<String>> macros = new HashMap<String, List<String>>();
	boolean unresolved;
	ByteArrayOutputStream out;
	String where;

	public static void main(String[] args) throws Exception {
		File base = new File(args[0]), target = new File(args[1]), classes = new File(target, "classes");
		for (String[] port : PORTS) {
			Map<String, byte[]> files = new Packer().packPort(new File(base, "src/main/res/" + port[1]));
			File resDir = new File(target, "res/" + port[1]);
			resDir.mkdirs();
			for (Map.Entry<String, byte[]> e : files.entrySet())
				Files.write(new File(resDir, e.getKey()).toPath(), e.getValue());
			for (String cls : classes.list())
				for (int k = 0; k < 2; k++)
					if (cls.equals(port[k] + ".class") || cls.startsWith(port[k] + "$"))
						files.put(cls, Files.readAllBytes(new File(classes, cls).toPath()));
			writeJar(new File(target, port[0] + ".jar"), files, port[0]);
		}
		Map<String, byte[]> stubs = new HashMap<String, byte[]>();
		collect(new File(classes, "com"), "com/", stubs);
		collect(new File(classes, "javax"), "javax/", stubs);
		collect(new File(base, "stubs/devices"), "devices/", stubs);
		writeJar(new File(target, "stubs.jar"), stubs, null);
	}

	static void collect(File dir, String prefix, Map<String, byte[]> into) throws IOException {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File f : list)
			if (f.isDirectory())
				collect(f, prefix + f.getName() + "/", into);
			else if (!f.getName().endsWith(".java"))
				into.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
	}

	static void writeJar(File jar, Map<String, byte[]> files, String midlet) throws IOException {
		Manifest manifest = new Manifest();
		Attributes a = manifest.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (midlet != null) {
			a.putValue("MIDlet-Name", "Racer " + midlet);
			a.putValue("MIDlet-Version", "1.0.0");
			a.putValue("MIDlet-Vendor", "Racer");
			a.putValue("MIDlet-1", "Racer " + midlet + ",," + midlet);
			a.putValue("MicroEdition-Profile", "MIDP-2.0");
			a.putValue("MicroEdition-Configuration", "CLDC-1.1");
		}
		JarOutputStream jo = new JarOutputStream(new FileOutputStream(jar), manifest);
		String[] names = files.keySet().toArray(new String[0]);
		Arrays.sort(names);
		for (String name : names) {
			jo.putNextEntry(new JarEntry(name));
			jo.write(files.get(name));
			jo.closeEntry();
		}
		jo.close();
	}

	/** Packs every NAME.txt of dir; labels are resolved over all files of the port. */
	Map<String, byte[]> packPort(File dir) throws IOException {
		String[] names = dir.list();
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		if (names == null)
			return result;
		Arrays.sort(names, (x, y) -> (x.startsWith("_") ? "0" + x : "1" + x).compareTo(y.startsWith("_") ? "0" + y : "1" + y));
		for (int pass = 0; pass < 4; pass++) {
			unresolved = false;
			Map<String, Integer> before = new HashMap<String, Integer>(labels);
			labels.clear();
			macros.clear();
			for (String name : names) {
				if (!name.endsWith(".txt"))
					continue;
				out = new ByteArrayOutputStream();
				where = dir.getName() + "/" + name;
				List<String> lines = Files.readAllLines(new File(dir, name).toPath());
				run(lines, 0, lines.size(), before);
				if (!name.startsWith("_"))
					result.put(name.substring(0, name.length() - 4), out.toByteArray());
			}
			if (!unresolved && labels.equals(before))
				return result;
		}
		throw new IllegalStateException(dir + ": labels do not resolve");
	}

	void run(List<String> lines, int from, int to, Map<String, Integer> known) throws IOException {
		for (int i = from; i < to; i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			List<String> t = tokens(line);
			String op = t.get(0);
			try {
				if (op.equals("repeat") || op.equals("macro")) {
					int end = blockEnd(lines, i, op.equals("repeat") ? "end" : "endmacro");
					if (op.equals("macro"))
						macros.put(t.get(1), new ArrayList<String>(lines.subList(i, end)));
					else
						for (int n = eval(t.get(1), known); n > 0; n--)
							run(lines, i + 1, end, known);
					i = end;
				} else if (macros.containsKey(op)) {
					List<String> body = macros.get(op);
					List<String> params = tokens(body.get(0).trim());
					List<String> expanded = new ArrayList<String>();
					for (String b : body.subList(1, body.size())) {
						for (int p = params.size() - 1; p >= 2; p--)
							b = b.replace("$" + params.get(p), t.get(p - 1));
						expanded.add(b);
					}
					run(expanded, 0, expanded.size(), known);
				} else
					op(op, t, known);
			} catch (RuntimeException e) {
				throw new IllegalStateException(where + ": " + line + ": " + e, e);
			}
		}
	}

	static int blockEnd(List<String> lines, int start, String close) {
		int depth = 0;
		String open = close.equals("end") ? "repeat" : "macro";
		for (int i = start; i < lines.size(); i++) {
			String w = lines.get(i).trim().split("\\s+")[0];
			if (w.equals(open))
				depth++;
			else if (w.equals(close) && --depth == 0)
				return i;
		}
		throw new IllegalStateException("no " + close + " for line " + (start + 1));
	}

	void op(String op, List<String> t, Map<String, Integer> known) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		if (op.startsWith(":")) {
			if (labels.put(op.substring(1), out.size()) != null)
				throw new IllegalStateException("label twice");
		} else if (op.equals("u8") || op.equals("u16") || op.equals("u32")) {
			for (String v : t.subList(1, t.size())) {
				int n = eval(v, known);
				if (op.equals("u8"))
					d.writeByte(n);
				else if (op.equals("u16"))
					d.writeShort(n);
				else
					d.writeInt(n);
			}
		} else if (op.equals("utf")) {
			for (String v : t.subList(1, t.size()))
				d.writeUTF(text(v));
		} else if (op.equals("str8") || op.equals("bytes")) {
			for (String v : t.subList(1, t.size())) {
				byte[] b = text(v).getBytes("ISO-8859-1");
				if (op.equals("str8"))
					d.writeByte(b.length);
				d.write(b);
			}
		} else if (op.equals("fill")) {
			int value = eval(t.get(2), known);
			for (int n = eval(t.get(1), known); n > 0; n--)
				d.writeByte(value);
		} else if (op.equals("pad")) {
			int offset = eval(t.get(1), known), value = t.size() > 2 ? eval(t.get(2), known) : 0;
			if (out.size() > offset)
				throw new IllegalStateException("already at " + out.size());
			while (out.size() < offset)
				d.writeByte(value);
		} else if (op.equals("midi")) {
			d.write(MIDI);
		} else
			throw new IllegalStateException("unknown word " + op);
	}

	/** A format-0 MIDI file, 96 ticks a beat, one middle C of one beat. */
	static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
			0, (byte) 0x90, 60, 100, 96, (byte) 0x80, 60, 0, 0, (byte) 0xff, 0x2f, 0 };

	int eval(String e, Map<String, Integer> known) {
		int sum = 0, sign = 1, i = 0;
		while (i < e.length()) {
			int product = 1;
			while (true) {
				int j = i;
				if (e.charAt(j) == '-' || e.charAt(j) == '+') {
					if (e.charAt(j) == '-')
						sign = -sign;
					i = ++j;
				}
				if (e.charAt(j) == '\'') {
					j += 3;
				} else
					while (j < e.length() && "+-*".indexOf(e.charAt(j)) < 0)
						j++;
				product *= atom(e.substring(i, j), known);
				i = j;
				if (i < e.length() && e.charAt(i) == '*')
					i++;
				else
					break;
			}
			sum += sign * product;
			sign = 1;
		}
		return sum;
	}

	int atom(String a, Map<String, Integer> known) {
		if (a.startsWith("@")) {
			Integer v = known.get(a.substring(1));
			if (v == null)
				unresolved = true;
			return v == null ? 0 : v;
		}
		if (a.startsWith("'"))
			return a.charAt(1);
		return a.startsWith("0x") ? (int) Long.parseLong(a.substring(2), 16) : Integer.parseInt(a);
	}

	static String text(String token) {
		if (!token.startsWith("\""))
			throw new IllegalStateException("text must be quoted: " + token);
		StringBuilder s = new StringBuilder();
		for (int i = 1; i < token.length() - 1; i++) {
			char c = token.charAt(i);
			if (c == '\\') {
				c = token.charAt(++i);
				if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
				else if (c == 'u') {
					c = (char) Integer.parseInt(token.substring(i + 1, i + 5), 16);
					i += 4;
				}
			}
			s.append(c);
		}
		return s.toString();
	}

	static List<String> tokens(String line) {
		List<String> t = new ArrayList<String>();
		int i = 0;
		while (i < line.length()) {
			if (Character.isWhitespace(line.charAt(i))) {
				i++;
				continue;
			}
			int j = i;
			if (line.charAt(i) == '"') {
				for (j = i + 1; line.charAt(j) != '"'; j++)
					if (line.charAt(j) == '\\')
						j++;
				j++;
			} else
				while (j < line.length() && !Character.isWhitespace(line.charAt(j)))
					j++;
			t.add(line.substring(i, j));
			i = j;
		}
		return t;
	}
}

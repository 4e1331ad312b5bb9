/*
 * Stand-in for the app's backup/sharing/trading server, written from the client's calls
 * (util/BackupManager, util/HttpHelper). This file keeps its state in the data folder: one
 * properties file per table (<dataDir>/<table>.properties, key "<rowKey>\t<column>") and the
 * contents (backups, collections, coin images) as files under <dataDir>/blobs/.
 */
package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

class Store {
	static final String[] TABLES = {"devices", "sessions", "backups", "cols", "shares", "states", "locks", "images", "reports"};
	private final File dir;
	private final Map<String, TreeMap<String, Map<String, String>>> tables = new HashMap<>();
	private final Map<String, String> saved = new HashMap<>();

	Store(File dir) throws IOException {
		this.dir = dir;
		new File(dir, "blobs").mkdirs();
		for (String name : TABLES) {
			TreeMap<String, Map<String, String>> t = new TreeMap<>();
			tables.put(name, t);
			File f = new File(dir, name + ".properties");
			if (!f.isFile())
				continue;
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
			for (String k : p.stringPropertyNames()) {
				int i = k.lastIndexOf('\t');
				t.computeIfAbsent(k.substring(0, i), x -> new TreeMap<>()).put(k.substring(i + 1), p.getProperty(k));
			}
			saved.put(name, text(name));
		}
	}

	TreeMap<String, Map<String, String>> table(String name) {
		return tables.get(name);
	}

	/** The row, or null when there is none. */
	Map<String, String> get(String table, String key) {
		return tables.get(table).get(key);
	}

	/** The row, created empty when there is none. */
	Map<String, String> row(String table, String key) {
		return tables.get(table).computeIfAbsent(key, x -> new TreeMap<>());
	}

	void remove(String table, String key) {
		tables.get(table).remove(key);
	}

	private String text(String name) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> r : tables.get(name).entrySet())
			for (Map.Entry<String, String> c : r.getValue().entrySet())
				if (c.getValue() != null)
					b.append(r.getKey()).append('\t').append(c.getKey()).append('\n').append(c.getValue()).append('\n');
		return b.toString();
	}

	/** Writes every table that changed since it was last written. */
	void save() throws IOException {
		for (String name : TABLES) {
			String now = text(name);
			if (now.equals(saved.getOrDefault(name, "")))
				continue;
			Properties p = new Properties();
			for (Map.Entry<String, Map<String, String>> r : tables.get(name).entrySet())
				for (Map.Entry<String, String> c : r.getValue().entrySet())
					if (c.getValue() != null)
						p.setProperty(r.getKey() + "\t" + c.getKey(), c.getValue());
			File tmp = new File(dir, name + ".properties.tmp");
			try (OutputStream out = new FileOutputStream(tmp)) {
				p.store(out, "stand-in server table " + name);
			}
			Files.move(tmp.toPath(), new File(dir, name + ".properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
			saved.put(name, now);
		}
	}

	private File blobFile(String kind, String key) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder(kind).append('_');
			for (int i = 0; i < 16; i++)
				b.append(String.format("%02x", h[i]));
			return new File(new File(dir, "blobs"), b.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stored bytes, or null when there are none. */
	byte[] blob(String kind, String key) throws IOException {
		File f = blobFile(kind, key);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	void putBlob(String kind, String key, byte[] data) throws IOException {
		Files.write(blobFile(kind, key).toPath(), data);
	}

	void deleteBlob(String kind, String key) {
		blobFile(kind, key).delete();
	}
}

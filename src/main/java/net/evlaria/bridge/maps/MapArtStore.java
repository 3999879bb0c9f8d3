package net.evlaria.bridge.maps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Durable storage for one map tile per file, plus a small index that ties tiles back to build codes.
 *
 * <p>Per-tile files keep each write small and atomic (temp + {@link Files#move}). The index is a separate YAML file so the
 * maps made from a code can be found without walking the whole directory.
 */
public final class MapArtStore {

	private final File dir;

	public MapArtStore(File dir) {
		this.dir = dir;
	}

	public File dir() {
		return dir;
	}

	/** Persist a tile's 16384 colour bytes, gzip-compressed. Blocking. */
	public synchronized void saveTile(int mapId, byte[] colors) throws IOException {
		if (colors.length != 16384) {
			throw new IllegalArgumentException("tile must be 128x128");
		}
		ensureDir();
		// Writing to a temp file and moving it over the target means a crash never leaves a
		// half-written .bin file.
		File tmp = new File(dir, mapId + ".bin.tmp");
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(tmp.toPath()))) {
			out.write(colors);
		}
		Files.move(tmp.toPath(), new File(dir, mapId + ".bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Load one tile, or {@code null} if it was never saved. Blocking. */
	public synchronized byte[] loadTile(int mapId) throws IOException {
		File f = new File(dir, mapId + ".bin");
		if (!f.isFile()) {
			return null;
		}
		try (InputStream in = new GZIPInputStream(Files.newInputStream(f.toPath()))) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(16384);
			in.transferTo(bos);
			byte[] b = bos.toByteArray();
			// Any other length, including a truncated gzip body, is treated as corrupt rather than
			// returned.
			if (b.length != 16384) {
				throw new IOException(f.getName() + " has " + b.length + " bytes");
			}
			return b;
		}
	}

	/** Load every stored tile, keyed by Bukkit map id. A bad file is skipped (and reported), never fatal. */
	public synchronized Map<Integer, byte[]> loadAll(List<String> errors) {
		Map<Integer, byte[]> out = new HashMap<>();
		// The pattern excludes .bin.tmp leftovers; the optional minus sign lets negative ids match
		// too.
		File[] files = dir.listFiles((d, name) -> name.matches("-?\\d+\\.bin"));
		// listFiles gives null when the directory is missing, as before the first save; that means
		// no tiles.
		if (files == null) {
			return out;
		}
		for (File f : files) {
			// Drops the 4-character ".bin" suffix; the name pattern guarantees the rest is an
			// integer.
			int id = Integer.parseInt(f.getName().substring(0, f.getName().length() - 4));
			try {
				out.put(id, loadTile(id));
			} catch (IOException e) {
				errors.add(f.getName() + ": " + e.getMessage());
			}
		}
		return out;
	}

	/** Record that {@code buildCode} was made of the given maps, appending a new set to any earlier ones. */
	public synchronized void addToIndex(String buildCode, String name, int mapsX, int mapsY, List<Integer> mapIds)
			throws IOException {
		ensureDir();
		File idx = new File(dir, "index.yml");
		YamlConfiguration yml = readIndex(idx);
		String key = "builds." + buildCode + ".sets";
		List<Map<String, Object>> sets = new ArrayList<>();
		// Earlier sets are copied with string keys so creating the same code again adds a set
		// instead of replacing the old one.
		for (Map<?, ?> existing : yml.getMapList(key)) {
			Map<String, Object> copy = new HashMap<>();
			existing.forEach((k, v) -> copy.put(String.valueOf(k), v));
			sets.add(copy);
		}
		Map<String, Object> set = new HashMap<>();
		set.put("maps-x", mapsX);
		set.put("maps-y", mapsY);
		set.put("ids", new ArrayList<>(mapIds));
		sets.add(set);
		// The name is overwritten by the latest call, while sets accumulate.
		yml.set("builds." + buildCode + ".name", name);
		yml.set(key, sets);
		File tmp = new File(dir, "index.yml.tmp");
		// Saved to a temp file and moved over index.yml, so a failed save leaves the old index
		// whole.
		yml.save(tmp);
		Files.move(tmp.toPath(), idx.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Every indexed build code mapped to the ids of all its recorded sets, or an empty map if there is no index. */
	public synchronized Map<String, List<Integer>> index() throws IOException {
		YamlConfiguration yml = readIndex(new File(dir, "index.yml"));
		Map<String, List<Integer>> out = new HashMap<>();
		ConfigurationSection builds = yml.getConfigurationSection("builds");
		if (builds == null) {
			return out;
		}
		for (String code : builds.getKeys(false)) {
			List<Integer> ids = new ArrayList<>();
			for (Map<?, ?> set : builds.getMapList(code + ".sets")) {
				Object list = set.get("ids");
				if (list instanceof List<?> l) {
					for (Object o : l) {
						// Only numeric entries are kept; anything else in an ids list is skipped
						// silently.
						if (o instanceof Number n) {
							ids.add(n.intValue());
						}
					}
				}
			}
			out.put(code, ids);
		}
		return out;
	}

	private static YamlConfiguration readIndex(File idx) throws IOException {
		YamlConfiguration yml = new YamlConfiguration();
		if (idx.isFile()) {
			try {
				yml.load(idx);
			} catch (InvalidConfigurationException e) {
				// Wrapped as IOException so callers deal with one checked exception type.
				throw new IOException("Invalid " + idx.getName() + ": " + e.getMessage(), e);
			}
		}
		return yml;
	}

	private void ensureDir() throws IOException {
		// mkdirs also fails if another process creates the directory first, so the isDirectory
		// check comes first.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
	}
}

package net.evlaria.bridge.statue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The statues of {@code statues.yml}: each statue's fields, the next id number and the ids of
 * removed statues. Main thread, except {@link #write}, which touches only the file.
 */
public final class StatueRegistry {

    /** One statue; {@code rotation} is normalized degrees, {@code displays} the pieces spawned. */
    public record Statue(String id, String code, String name, String world, int x, int y, int z,
                         int scale, float rotation, int sizeX, int sizeY, int sizeZ, int displays) {

        public Statue withDisplays(int displays) {
            return new Statue(id, code, name, world, x, y, z, scale, rotation, sizeX, sizeY, sizeZ, displays);
        }

        public Statue withRotation(float rotation) {
            return new Statue(id, code, name, world, x, y, z, scale, rotation, sizeX, sizeY, sizeZ, displays);
        }
    }

    private final File file;
    /**
     * Insertion order is kept, so all() and the saved file list statues in the order they were
     * added.
     */
    private final Map<String, Statue> statues = new LinkedHashMap<>();
    private final Set<String> removed = new LinkedHashSet<>();
    /**
     * Ids start at s1.
     */
    private int next = 1;

    public StatueRegistry(File file) {
        this.file = file;
    }

    /** Replaces the contents with the file's; a missing file means no statues. */
    public void load() throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        // Without a file, yml stays empty. The result is no statues, no removed ids and a counter
        // of 1.
        if (file.isFile()) {
            try {
                yml.load(file);
            } catch (InvalidConfigurationException e) {
                throw new IOException("Invalid " + file.getName() + ": " + e.getMessage(), e);
            }
        }
        // Cleared only after a successful parse, so an invalid file leaves the current contents in
        // place.
        statues.clear();
        removed.clear();
        removed.addAll(yml.getStringList("removed"));
        // A missing or non-positive next-id falls back to 1.
        next = Math.max(1, yml.getInt("next-id"));
        ConfigurationSection all = yml.getConfigurationSection("statues");
        if (all == null) return;
        for (String id : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(id);
            // A missing field reads as null for strings and 0 for numbers.
            statues.put(id, new Statue(id, s.getString("code"), s.getString("name"), s.getString("world"),
                    s.getInt("x"), s.getInt("y"), s.getInt("z"), s.getInt("scale"), (float) s.getDouble("rotation"),
                    s.getInt("size-x"), s.getInt("size-y"), s.getInt("size-z"), s.getInt("displays")));
        }
    }

    /** In insertion order; a live read-only view. */
    public Collection<Statue> all() {
        // Later calls to put and remove show through this view.
        return Collections.unmodifiableCollection(statues.values());
    }

    public Set<String> ids() {
        return Collections.unmodifiableSet(statues.keySet());
    }

    public Optional<Statue> get(String id) {
        return Optional.ofNullable(statues.get(id));
    }

    /** Adds, or replaces the statue with the same id in place. */
    public void put(Statue statue) {
        // Replacing a statue that already has this id keeps its place in the order.
        statues.put(statue.id(), statue);
    }

    /** Drops the statue and remembers its id, so leftover displays can be deleted on sight. */
    public void remove(String id) {
        // Only ids that were actually present are recorded. Nothing shown here ever removes them
        // from the set.
        if (statues.remove(id) != null) removed.add(id);
    }

    public boolean isRemoved(String id) {
        return removed.contains(id);
    }

    /** "s1", "s2", ...; the counter is saved, so an id is never given twice. */
    public String newId() {
        // Returns the current number and then advances the counter. The id is unique only once the
        // counter has been saved.
        return "s" + next++;
    }

    /**
     * Builds the text on the calling thread, so write can then run off the main thread without
     * reading the maps.
     */
    public String serialize() {
        YamlConfiguration yml = new YamlConfiguration();
        for (Statue s : statues.values()) {
            String p = "statues." + s.id() + ".";
            yml.set(p + "code", s.code());
            yml.set(p + "name", s.name());
            yml.set(p + "world", s.world());
            yml.set(p + "x", s.x());
            yml.set(p + "y", s.y());
            yml.set(p + "z", s.z());
            yml.set(p + "scale", s.scale());
            // As a double: float -> double -> text -> double -> float gives back the same float.
            yml.set(p + "rotation", (double) s.rotation());
            yml.set(p + "size-x", s.sizeX());
            yml.set(p + "size-y", s.sizeY());
            yml.set(p + "size-z", s.sizeZ());
            yml.set(p + "displays", s.displays());
        }
        yml.set("next-id", next);
        // Copied into a list so YAML saves it as a plain sequence.
        yml.set("removed", new ArrayList<>(removed));
        return yml.saveToString();
    }

    /** Writes {@code yaml} to a temp file beside the target, then moves it over. Blocking. */
    public void write(String yaml) throws IOException {
        // Made absolute so that a bare file name still has a parent directory.
        File dir = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(dir.toPath());
        // The temp file sits beside the target, so a failed write leaves the target untouched and
        // only the temp file is partial.
        File tmp = new File(dir, file.getName() + ".tmp");
        Files.writeString(tmp.toPath(), yaml, StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}

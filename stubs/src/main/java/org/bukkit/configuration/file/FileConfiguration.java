// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

/** Settings read from YAML by dotted path; a key the file lacks comes from the defaults. */
public class FileConfiguration {
    private final Map<?, ?> values;
    private final Map<?, ?> defaults;

    public FileConfiguration(Map<?, ?> values, Map<?, ?> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    private static Object find(Map<?, ?> map, String path) {
        Object value = map;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(part) : null;
        }
        return value;
    }

    private Object get(String path) {
        Object value = find(values, path);
        // Falls back to the defaults map even when the caller passes its own default, whereas
        // Bukkit's two-argument getters return the caller's default instead.
        return value != null ? value : find(defaults, path);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}

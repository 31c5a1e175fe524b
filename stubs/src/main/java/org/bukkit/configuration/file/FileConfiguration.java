/*
 * Both files are read once when built; an unreadable or malformed file throws here, where Bukkit's
 * YAML loader logs the error and leaves the configuration empty.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit API's FileConfiguration: a YAML file read with SnakeYAML, with the
 * plugin jar's copy as defaults for keys it lacks. Paths are dotted, as "messages.no_tickets".
 */
public class FileConfiguration {
    private final Object values;
    private final Object defaults;

    public FileConfiguration(File file, URL defaults) {
        try {
            this.values = file.exists() ? load(file.toURI().toURL()) : null;
            this.defaults = defaults == null ? null : load(defaults);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object load(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new Yaml().load(in);
        }
    }

    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Object node, String path) {
        for (String key : path.split("\\.")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> maps = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    maps.add(map);
                }
            }
        }
        return maps;
    }
}

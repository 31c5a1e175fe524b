package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

/** Stand-in for the Bukkit API's PluginDescriptionFile, read from plugin.yml's values. */
public class PluginDescriptionFile {
    private final Map<?, ?> values;

    public PluginDescriptionFile(Map<?, ?> values) {
        this.values = values;
    }

    public String getName() {
        return (String) values.get("name");
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        // Null without an authors key, and author is ignored; Bukkit gives a list.
        return (List<String>) values.get("authors");
    }
}

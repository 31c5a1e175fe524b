package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server with Vault, not a Minecraft server: it loads one plugin jar, ticks
 * its scheduled tasks 20 times a second, and runs the commands typed on standard input, as the
 * console ("lt info") or as a named player ("alice: lt buyticket"). What players receive, the
 * broadcasts, the boss bar and the plugin's log go to one stream, with colour codes left out.
 * Start it in the server's folder: java -jar stubs.jar PLUGIN.jar [NAME=BALANCE ...]
 */
public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private final File folder;
    private final PrintStream out;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private Map<?, ?> pluginYml;
    private JavaPlugin plugin;
    private boolean enabled;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        MemoryEconomy economy = new MemoryEconomy();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split("=");
            economy.depositPlayer(account[0], Double.parseDouble(account[1]));
        }
        server.addVault(economy);
        server.load(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            try {
                server.tick(1);
                for (String line; (line = lines.poll()) != null; ) {
                    if (!server.run(line)) {
                        return;
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace(server.out);
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Makes Vault present and, unless economy is null, registers it as the Economy service. */
    public void addVault(Economy economy) {
        plugins.put("Vault", new Plugin() {
        });
        if (economy != null) {
            services.put(Economy.class, economy);
        }
    }

    /** Loads the plugin from a jar (or classes folder) as a server does, and enables it. */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            pluginYml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(pluginYml);
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = loader.loadClass((String) pluginYml.get("main")).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger);
        plugins.put(description.getName(), plugin);
        Bukkit.setServer(this);
        enabled = true;
        plugin.onEnable();
    }

    /** Runs one console line; false once the console has typed stop. */
    public boolean run(String line) {
        CommandSender sender = console;
        int colon = line.indexOf(':');
        if (colon > 0) {
            sender = players.computeIfAbsent(line.substring(0, colon).trim(), Person::new);
            line = line.substring(colon + 1);
        }
        String[] words = line.trim().split("\\s+");
        String label = words[0].replaceFirst("^/", "");
        if (sender == console && label.equals("stop")) {
            disablePlugin(plugin);
            return false;
        }
        // Commands match plugin.yml's keys exactly; unlike Bukkit, case matters, aliases are
        // ignored and a command's own permission is not checked.
        if (enabled && ((Map<?, ?>) pluginYml.get("commands")).containsKey(label)) {
            String[] args = new String[words.length - 1];
            System.arraycopy(words, 1, args, 0, args.length);
            // The result of onCommand is dropped, where Bukkit sends the command's usage text on
            // false.
            plugin.onCommand(sender, new Command(label) {
            }, label, args);
        } else if (!label.isEmpty()) {
            sender.sendMessage("Unknown command");
        }
        return true;
    }

    /** Advances the scheduler by the given ticks, running each task as it falls due. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due <= currentTick && tasks.contains(task)) {
                    if (task.period < 0) {
                        tasks.remove(task);
                    }
                    task.due = currentTick + task.period;
                    task.runnable.run();
                }
            }
        }
    }

    private void print(String text) {
        out.println(text.replaceAll("\u00a7.", ""));
    }

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission here; Bukkit's console, as an operator, still lacks those whose
            // default is false.
            return true;
        }
    };

    /** An online player, not an operator: holds the permissions whose plugin.yml default is true. */
    private class Person implements Player {
        private final String name;

        Person(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            Object declared = ((Map<?, ?>) pluginYml.get("permissions")).get(permission);
            // Only a default of exactly true grants it, and child permissions are not granted
            // along with it as in Bukkit.
            return declared instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) declared).get("default"));
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            print("[" + name + "] title: " + title + " | " + subtitle);
        }
    }

    private class Bar implements BossBar {
        private String title;
        private BarColor color;
        private double progress = 1.0;
        private boolean visible = true;

        Bar(String title, BarColor color) {
            this.title = title;
            this.color = color;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setColor(BarColor color) {
            this.color = color;
        }

        @Override
        public void setProgress(double progress) {
            if (progress < 0 || progress > 1) {
                throw new IllegalArgumentException("Progress must be between 0.0 and 1.0: " + progress);
            }
            this.progress = progress;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void addPlayer(Player player) {
            show(player, "added");
        }

        @Override
        public void removePlayer(Player player) {
            show(player, "removed");
        }

        private void show(Player player, String change) {
            // Setter changes reach no one until the next add or remove prints the bar; Bukkit
            // updates its viewers at once.
            print("[" + player.getName() + "] boss bar " + change + ": " + title + " " + color + " " + progress + (visible ? "" : " hidden"));
        }
    }

    private static class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long due;

        Task(Plugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        Task scheduled = new Task(owner, task, currentTick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return runTaskTimer(owner, task, delay, -1);
    }

    @Override
    public int broadcastMessage(String message) {
        print("[Broadcast] " + message);
        // Counts every name that has run a command, as players never leave; Bukkit counts the
        // senders that received the message.
        return players.size();
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Style and flags are ignored.
        return new Bar(title, color);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Disables the plugin: onDisable runs and its tasks stop. */
    @Override
    public void disablePlugin(Plugin disabled) {
        if (disabled == plugin && enabled) {
            enabled = false;
            // Tasks go before onDisable, so one scheduled there stays; Bukkit calls onDisable
            // first and then cancels the plugin's tasks.
            tasks.removeIf(task -> task.plugin == disabled);
            plugin.onDisable();
        }
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }
}

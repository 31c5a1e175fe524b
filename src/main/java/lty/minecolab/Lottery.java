/*
 * Runs a timed lottery on a Bukkit server, with money handled through a Vault economy. onEnable
 * reads the jackpot and ticket price from config and hooks the economy. It then builds a
 * LotteryDraw that shares the same tickets map and schedules three repeating jobs: the draw, the
 * configured broadcasts and a once-a-second boss bar refresh. Players use /lt or /tl to buy
 * tickets; each purchase withdraws ticketPrice and adds a random number of the configured digit
 * count to that player's list. The draw reads and clears that shared map and updates jackpot and
 * lastWinningNumber through the setters. lastDrawTime is reset after each draw and drives the
 * countdown.
 */
package lty.minecolab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Lottery extends JavaPlugin implements Listener {

    /**
     * Set only by setupEconomy; every balance check, withdrawal and deposit, including
     * LotteryDraw's, goes through this provider object.
     */
    private Economy economy;
    /**
     * Starts at starting_amount; LotteryDraw changes it through setJackpot, resetting it after a
     * win or raising it by jackpot_sum_amount otherwise.
     */
    private int jackpot;
    private int ticketPrice;
    private int lastWinningNumber = 0;
    /**
     * Epoch seconds of the last draw, or of enable time before the first draw; formatRemainingTime
     * and updateBossBar count down from it.
     */
    private long lastDrawTime = 0; 
    /**
     * The same map object is handed to LotteryDraw, which reads it at draw time and clears it, so
     * tickets only count for one draw.
     */
    private Map<Player, List<Integer>> tickets = new HashMap<>();
    private BossBar bossBar;
    private LotteryDraw lotteryDraw;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        jackpot = getConfig().getInt("starting_amount");
        ticketPrice = getConfig().getInt("ticket_price");

        if (!setupEconomy()) {
            getLogger().severe(ChatColor.RED + "Vault is not installed or a compatible economy plugin has not been found.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Built only after setupEconomy has succeeded, because LotteryDraw keeps the economy
        // reference it is given here.
        lotteryDraw = new LotteryDraw(this, economy, tickets);
        
        // On a fresh enable this is still 0, so the countdown starts from enable time.
        if (lastDrawTime == 0) {
            lastDrawTime = System.currentTimeMillis() / 1000;
        }
        
        // draw_interval is in minutes; 5 minutes gives 5 × 60 × 20 = 6000 ticks, used both as the
        // first delay and as the period.
        int drawIntervalTicks = getConfig().getInt("draw_interval") * 60 * 20;

        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                lotteryDraw.draw();
                // Reset after each draw so the countdown restarts; it runs on the main thread in
                // the same tick as the draw.
                lastDrawTime = System.currentTimeMillis() / 1000;
            }
        }, drawIntervalTicks, drawIntervalTicks);

        scheduleAnnouncementMessages();
        createBossBar();
        
        getLogger().info(ChatColor.GREEN + "[Lottery plugin enabled]");
    }

    @Override
    public void onDisable() {
        getLogger().info(ChatColor.DARK_RED + "Lottery plugin disabled!");
    }

    private void scheduleAnnouncementMessages() {
        List<Map<?, ?>> announcementMessages = getConfig().getMapList("announcement_messages");

        for (Map<?, ?> announcementMessage : announcementMessages) {
            // Each entry needs an integer interval and a string message, or these casts throw;
            // each entry gets its own repeating task, with the interval as both first delay and
            // period.
            int interval = (int) announcementMessage.get("interval") * 20 * 60; // Convertir minutos a ticks
            String message = (String) announcementMessage.get("message");

            new BukkitRunnable() {
                @Override
                public void run() {
                    Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
                }
            }.runTaskTimer(this, interval, interval);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning false for any other command name lets Bukkit show the command's usage text.
        if (!cmd.getName().equalsIgnoreCase("lt") && !cmd.getName().equalsIgnoreCase("tl")) {
            return false;
        }

        // lottery.use gates every subcommand; version, buyticket, tickets and reload also need
        // their own node, while info needs nothing more.
        if (!sender.hasPermission("lottery.use")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("info")) {
            showLotteryInfo(sender);
            return true;
        } else if (args[0].equalsIgnoreCase("version")) {
            if (!sender.hasPermission("lottery.version")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            // get(0) requires at least one author in the plugin description, otherwise it throws.
            sender.sendMessage(ChatColor.GREEN + getDescription().getName() + " version: " + getDescription().getVersion()
                    + " created by: " + getDescription().getAuthors().get(0));
            return true;
            
            
        } else if (args[0].equalsIgnoreCase("buyticket") || args[0].equalsIgnoreCase("bt")) {
            if (!sender.hasPermission("lottery.buyticket")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be executed by a player.");
                return true;
            }
            return buyTicket((Player) sender);
        } else if (args[0].equalsIgnoreCase("tickets")) {
            if (!sender.hasPermission("lottery.tickets")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be executed by a player.");
                return true;
            }
            return showTickets((Player) sender);
        } else if (args[0].equalsIgnoreCase("reload")) {
        	if (!sender.hasPermission("lottery.reload")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            // Only values read from getConfig at the time of use follow a reload: messages, digits
            // and the interval used by the countdown. jackpot, ticketPrice and the already
            // scheduled timers keep what onEnable set.
            reloadConfig();
            sender.sendMessage(ChatColor.GREEN + "Lottery config reloaded successfully.");
            return true;
        }
        // Unknown subcommands show the help text and still return true, so Bukkit prints no usage
        // text.
        showHelp(sender);
        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "/lt info" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Displays lottery information");
        sender.sendMessage(ChatColor.GOLD + "/lt version" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Displays plugin version");
        sender.sendMessage(ChatColor.GOLD + "/lt buyticket /lt bt" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Buys a lottery ticket");
        sender.sendMessage(ChatColor.GOLD + "/lt tickets" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Shows purchased lottery tickets");
        sender.sendMessage(ChatColor.GOLD + "/lt reload" + ChatColor.WHITE + " - " + ChatColor.YELLOW + "Reloads lottery configuration");
    }

    public boolean buyTicket(Player player) {
        // A first-time buyer gets a fresh list that is stored in tickets only by the put after a
        // successful purchase.
        List<Integer> playerTickets = tickets.getOrDefault(player, new ArrayList<>());
        // Cap is the size of the number range, 9 × 10^(digits − 1). With the default 5 digits that is 90000.
        int maxTickets = 9 * (int) Math.pow(10, getConfig().getInt("lottery_digits", 5) - 1);

        // Checked before any money is taken, so a player at the cap is not charged.
        if (playerTickets.size() >= maxTickets) {
            player.sendMessage(getConfigMessage("messages.full_tickets"));
            return true;
        }
        getLogger().info("Player name: " + player.getName());
        getLogger().info("Player balance: " + economy.getBalance(player.getName()));

        // The money is withdrawn before the number is picked.
        if (hasEnoughMoney(player, ticketPrice)) {
            subtractMoney(player, ticketPrice);
            // For a returning buyer, the list this method looks up is the same object as
            // playerTickets.
            int ticketNumber = generateUniqueTicketNumber(player);
            playerTickets.add(ticketNumber);
            tickets.put(player, playerTickets);
            player.sendMessage(getConfigMessage("messages.buy_ticket_success").replace("%ticket_number%", String.valueOf(ticketNumber)));
            getLogger().info("Tickets de " + player.getName() + ": " + tickets.get(player).toString());
            
        } else {
            player.sendMessage(getConfigMessage("messages.not_enough_money"));
        }
        return true;
    }

    public boolean showTickets(Player player) {
        // A player with no entry gets an empty list and so receives the no_tickets message.
        List<Integer> playerTickets = tickets.getOrDefault(player, Collections.emptyList());
        if (!playerTickets.isEmpty()) {
            player.sendMessage(getConfigMessage("messages.your_lottery_tickets"));
            playerTickets.forEach(ticketNumber -> player.sendMessage("" + ChatColor.GOLD + ticketNumber));
        } else {
            player.sendMessage(ChatColor.YELLOW + getConfigMessage("messages.no_tickets"));
        }
        return true;
    }

    public Economy getEconomy() {
        return economy;
    }

    public int getJackpot() {
        return jackpot;
    }

    public int getTicketPrice() {
        return ticketPrice;
    }

    public Map<Player, List<Integer>> getTickets() {
        return tickets;
    }

    public int getLastWinningNumber() {
        return lastWinningNumber;
    }

    public void setLastWinningNumber(int lastWinningNumber) {
        this.lastWinningNumber = lastWinningNumber;
    }

    /**
     * Needs both the Vault plugin and a registered Economy service; a false result makes onEnable
     * disable the plugin before it schedules anything.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return economy != null;
    }

    /**
     * Redraws while the player already holds the number. The size check ends the loop once the
     * player holds every possible number, and a duplicate is then returned. buyTicket refuses
     * purchases at that cap before calling this.
     */
    public int generateUniqueTicketNumber(Player player) {
        List<Integer> playerTickets = tickets.getOrDefault(player, new ArrayList<>());
        int maxTickets = 9 * (int) Math.pow(10, getConfig().getInt("lottery_digits", 5) - 1);
        int ticketNumber;
        do {
            ticketNumber = generateRandomNumber();
        } while (playerTickets.contains(ticketNumber) && playerTickets.size() < maxTickets);
        return ticketNumber;
    }

    /**
     * With 5 digits, min is 10000 and max is 99999. nextInt excludes its upper bound, hence max +
     * 1, so both ends can be drawn and no number has a leading zero.
     */
    public int generateRandomNumber() {
        int digits = getConfig().getInt("lottery_digits", 5);
        int min = (int) Math.pow(10, digits - 1);
        int max = (int) Math.pow(10, digits) - 1;
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    private boolean hasEnoughMoney(Player player, double amount) {
        // The economy is queried by player name rather than by the Player object.
        return economy.has(player.getName(), amount);
    }

    private void subtractMoney(Player player, double amount) {
        economy.withdrawPlayer(player.getName(), amount);
    }

    private String getConfigMessage(String path) {
        // Turns & color codes into Minecraft color codes; the path is expected to exist in config.
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString(path));
    }

    private void showLotteryInfo(CommandSender sender) {
        sender.sendMessage(getConfigMessage("messages.lottery_info"));
        sender.sendMessage(getConfigMessage("messages.prize_amount").replace("%jackpot%", String.valueOf(jackpot)));
        sender.sendMessage(getConfigMessage("messages.last_winner").replace("%last_winner%", String.valueOf(lastWinningNumber)));
        sender.sendMessage(getConfigMessage("messages.ticket_price_info").replace("%ticket_price%", String.valueOf(ticketPrice)));

        // Only players can be shown the boss bar; console senders get only the text lines.
        if (sender instanceof Player) {
            showBossBar((Player) sender);
        }
    }
    
    /**
     * Uses the same countdown as updateBossBar. For example, an interval of 3600 s with 1075 s
     * elapsed leaves 2525 s, which formats as 00:42:05.
     */
    private String formatRemainingTime() {
        int drawIntervalSeconds = getConfig().getInt("draw_interval") * 60;
        long currentTime = System.currentTimeMillis() / 1000;
        long remainingTime = drawIntervalSeconds - (currentTime - lastDrawTime);
        
        // Once the interval has passed but lastDrawTime has not yet been reset, the display shows
        // zeros instead of a negative time.
        if (remainingTime <= 0) {
            return "00:00:00";
        }
        
        long hours = remainingTime / 3600;
        long minutes = (remainingTime % 3600) / 60;
        long seconds = remainingTime % 60;
        
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void setJackpot(int jackpot) {
        this.jackpot = jackpot;
    }

    private void createBossBar() {
        // The bar starts with no viewers; showBossBar adds players for ten seconds, and they see
        // whatever state the refresh task has set.
        bossBar = Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID); // El título inicial está vacío
        bossBar.setVisible(false);

        // Refreshes every 20 ticks, about once a second, starting at once.
        new BukkitRunnable() {
            @Override
            public void run() {
                updateBossBar();
            }
        }.runTaskTimer(this, 0L, 20L); // Actualiza cada segundo
    }

    private void updateBossBar() {
        int drawIntervalSeconds = getConfig().getInt("draw_interval") * 60;
        long currentTime = System.currentTimeMillis() / 1000;
        long elapsedTime = currentTime - lastDrawTime;
        long remainingTime = drawIntervalSeconds - elapsedTime;

        // Three bands: past due hides the bar, the last 60 seconds show a full red bar, and
        // otherwise a blue bar shrinks with the time left.
        if (remainingTime <= 0) {
            bossBar.setProgress(0.0);
            bossBar.setVisible(false); // Oculta la boss bar después del sorteo
        } else if (remainingTime <= 60 && remainingTime > 0) {
            bossBar.setProgress(1.0); // Llena la progress bar completamente
            bossBar.setColor(BarColor.RED); // Cambia el color cuando queda menos de 1 minuto
            String bossBarMessage = getConfigMessage("messages.bossbar_message").replace("%time%", formatRemainingTime());
            bossBar.setTitle(bossBarMessage);
            bossBar.setVisible(true); // Muestra la boss bar
        } else {
            // Fraction of the interval still left: 1800 s remaining of 3600 gives 0.5.
            double progress = (double) remainingTime / drawIntervalSeconds;
            bossBar.setProgress(progress);
            String bossBarMessage = getConfigMessage("messages.bossbar_message").replace("%time%", formatRemainingTime());
            bossBar.setTitle(bossBarMessage);
            bossBar.setColor(BarColor.BLUE); // Establece el color inicial a azul
            bossBar.setVisible(true); // Muestra la boss bar
        }
    }

    private void showBossBar(Player player) {
        // Adds this player to the single shared bar; a task removes them 200 ticks later.
        bossBar.addPlayer(player);

        new BukkitRunnable() {
            @Override
            public void run() {
                bossBar.removePlayer(player);
            }
        }.runTaskLater(this, 200L); // 200 ticks = 10 segundos
    }
}

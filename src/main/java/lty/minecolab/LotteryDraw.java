/*
 * Carries out one lottery draw over the ticket map shared with Lottery. draw picks a number in the
 * configured digit range and schedules a title animation for the current ticket holders. It then
 * pays every holder of that number from the jackpot, records the number in the plugin and clears
 * the map. The class keeps only the references Lottery passes in, so the jackpot and last-number
 * changes go through the plugin's setters.
 */
package lty.minecolab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class LotteryDraw {

    private final Lottery plugin;
    private final Economy economy;
    /**
     * The same map object as Lottery's tickets field, so clear() here also empties every player's
     * tickets in the plugin.
     */
    private final Map<Player, List<Integer>> tickets;

    public LotteryDraw(Lottery plugin, Economy economy, Map<Player, List<Integer>> tickets) {
        this.plugin = plugin;
        this.economy = economy;
        this.tickets = tickets;
    }

    public void draw() {
        // Order matters: announceWinner copies the holders and distributePrize reads their numbers
        // before clear() empties the map.
        int winningNumber = generateWinningNumber();
        announceWinner(winningNumber);
        distributePrize(winningNumber);
        plugin.setLastWinningNumber(winningNumber);
        tickets.clear(); // Limpiar los tickets después del sorteo
    }

    private int generateWinningNumber() {
        // Uses the same range as Lottery.generateRandomNumber, so with 5 digits any number from
        // 10000 to 99999 can win.
        int digits = plugin.getConfig().getInt("lottery_digits", 5);
        int min = (int) Math.pow(10, digits - 1);
        int max = (int) Math.pow(10, digits) - 1;
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    private void announceWinner(int winningNumber) {
        String winningNumberStr = String.valueOf(winningNumber);
        int length = winningNumberStr.length();
        // Copied now because the title tasks run after draw has already cleared tickets.
        List<Player> playersWithTickets = new ArrayList<>(tickets.keySet());
        String title = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.lottery_title"));

        // length + 1 steps each reveal one more digit, starting with all digits masked in MAGIC
        // format; with 5 digits they run at 40, 80, …, 240 ticks.
        for (int i = 0; i <= length; i++) {
            final int index = i;
            new BukkitRunnable() {
                @Override
                public void run() {
                    StringBuilder subtitle = new StringBuilder();
                    for (int j = 0; j < length; j++) {
                        if (j < index) {
                            subtitle.append(winningNumberStr.charAt(j));
                        } else {
                            subtitle.append(ChatColor.MAGIC).append('*');
                        }
                    }
                    String subtitleStr = subtitle.toString();
                    for (Player player : playersWithTickets) {
                        sendTitle(player, title, ChatColor.GREEN + subtitleStr);
                    }
                }
            }.runTaskLater(plugin, 40L * (i + 1));
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : playersWithTickets) {
                    sendTitle(player, title, ChatColor.GREEN + winningNumberStr);
                }
            }
        }.runTaskLater(plugin, (30L * (length + 1)) + 90L); 
    }

    private void sendTitle(Player player, String title, String subtitle) {
        // Timings are in ticks: 10 to fade in, 40 to stay and 20 to fade out.
        player.sendTitle(title, subtitle, 10, 40, 20);
    }

    private void distributePrize(int winningNumber) {
        int jackpot = plugin.getJackpot();
        int sumaJackpot = plugin.getConfig().getInt("jackpot_sum_amount");
        int startingAmount = plugin.getConfig().getInt("starting_amount");
        boolean hasWinner = false;
        List<Player> winners = new ArrayList<>();

        for (Map.Entry<Player, List<Integer>> entry : tickets.entrySet()) {
            Player player = entry.getKey();
            List<Integer> playerTickets = entry.getValue();

            // The check runs once per player list, so each player is added at most once and gets
            // one share.
            if (playerTickets.contains(winningNumber)) {
                hasWinner = true;
                winners.add(player);
            }
        }

        if (hasWinner) {
            // Integer division: a jackpot of 1000 with 3 winners pays 333 each, and the remaining
            // 1 is not paid out.
            int prizePerWinner = jackpot / winners.size();

            for (Player winner : winners) {
                economy.depositPlayer(winner.getName(), prizePerWinner);
                String congratulationsMessage = plugin.getConfig().getString("messages.winner_congratulations");
                String formattedMessage = congratulationsMessage.replace("%prize%", String.valueOf(prizePerWinner));
                winner.sendMessage(ChatColor.translateAlternateColorCodes('&', formattedMessage));
            }

            // After a win the pot restarts at starting_amount, read from config at draw time.
            plugin.setJackpot(startingAmount);
        } else {
            plugin.getLogger().info("No hubo ganadores en este sorteo.");
            // With no winner the pot rolls over: 1000 plus a jackpot_sum_amount of 500 makes 1500
            // for the next draw.
            plugin.setJackpot(jackpot+sumaJackpot);
        }
    }
}

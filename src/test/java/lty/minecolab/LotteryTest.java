/*
 * Runs the compiled plugin inside StandInServer, one fresh server per test in a new temporary
 * folder, and checks the text that server prints: log lines, player messages, titles, boss-bar
 * changes and broadcasts. start may rewrite config.yml by plain text replacement before load
 * builds the server, adds Vault with the shared MemoryEconomy and enables the plugin. run and tick
 * clear the shared buffer first, so each returns only what its own commands or ticks printed,
 * while start-up output stays in the buffer until then. Scheduled tasks run only inside tick, so
 * draws, bars and broadcasts happen at exact tick counts.
 */
package lty.minecolab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.MemoryEconomy;
import standin.StandInServer;

/** Each job of the plugin, run through the stand-in server with the built plugin.yml and config.yml. */
class LotteryTest {
    /**
     * Build output holding the plugin's classes, plugin.yml and config.yml; the server loads this
     * folder as if it were the jar, and start reads its config.yml as the text to edit.
     */
    private static final String CLASSES = "target/classes";

    /**
     * JUnit makes a new empty folder for each test and it serves as the server folder, so no
     * config.yml or other state carries over between tests.
     */
    @TempDir
    Path dir;
    /**
     * load wraps this in an autoflushing PrintStream, so text is in the buffer as soon as it is
     * printed.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Balances deposited before start are what players hold once the plugin enables.
     */
    private final MemoryEconomy economy = new MemoryEconomy();
    private StandInServer server;

    /** Starts the server with Vault and the economy; each pair of edits is replaced in the data folder's config.yml. */
    private void start(String... edits) throws Exception {
        // With no edits nothing is written, and enablesWithVaultThenDisablesOnStop shows
        // config.yml still appears in the data folder.
        if (edits.length > 0) {
            String config = Files.readString(Path.of(CLASSES, "config.yml"));
            // Pairs of old text then new: start("draw_interval: 30", "draw_interval: 1") sets a
            // one-minute interval; replace is literal and changes every match, and text that is
            // not found changes nothing without notice.
            for (int i = 0; i < edits.length; i += 2) {
                config = config.replace(edits[i], edits[i + 1]);
            }
            // plugins/Lottery is the data folder the server gives this plugin, and the file must
            // exist before load so the plugin reads the edited copy.
            Files.writeString(Files.createDirectories(dir.resolve("plugins/Lottery")).resolve("config.yml"), config);
        }
        load(true, economy, CLASSES);
    }

    /**
     * vault false leaves Vault out; vault true with a null economy adds Vault but registers no
     * Economy service.
     */
    private void load(boolean vault, MemoryEconomy economy, String plugin) throws Exception {
        server = new StandInServer(dir.toFile(), new PrintStream(output, true));
        if (vault) {
            server.addVault(economy);
        }
        server.load(new File(plugin));
    }

    /**
     * Each line is a console command, or "name: command" to act as that player.
     */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString();
    }

    private String tick(long ticks) {
        output.reset();
        server.tick(ticks);
        return output.toString();
    }

    @Test
    void enablesWithVaultThenDisablesOnStop() throws Exception {
        start();
        assertTrue(Files.exists(dir.resolve("plugins/Lottery/config.yml")));
        // Read from the buffer directly, since nothing has reset it since start.
        assertTrue(output.toString().contains("[INFO] [Lottery] [Lottery plugin enabled]"));
        // stop disables the plugin, which logs this line.
        assertTrue(run("stop").contains("[INFO] [Lottery] Lottery plugin disabled!"));
    }

    @Test
    void disablesWithoutVaultOrWithoutEconomy() throws Exception {
        // Both cases reload in the same folder and must log the same SEVERE message and disable
        // the plugin.
        for (boolean vault : new boolean[] {false, true}) {
            output.reset();
            load(vault, null, CLASSES);
            String log = output.toString();
            assertTrue(log.contains("[SEVERE] [Lottery] Vault is not installed"), log);
            assertTrue(log.contains("Lottery plugin disabled!"));
            assertFalse(log.contains("enabled]"));
            // Once disabled the server no longer dispatches lt, so the console sees Unknown
            // command.
            assertEquals("Unknown command\n", run("lt info"));
        }
    }

    @Test
    void helpForNoOrUnknownArgumentOnBothCommands() throws Exception {
        start();
        String help = run("lt");
        // Five lines; an unknown subcommand and the second command tl print the same help.
        assertEquals(5, help.lines().count());
        assertTrue(help.contains("/lt buyticket /lt bt - Buys a lottery ticket"));
        assertEquals(help, run("lt nothing"));
        assertEquals(help, run("tl"));
    }

    @Test
    void everySubcommandNeedsLotteryUse() throws Exception {
        // Only plugin.yml lives here, with lottery.use changed to op so the non-operator alice
        // lacks it; the plugin class and config.yml still come from the test classpath, which the
        // loader's parent serves.
        Path plugin = Files.createDirectories(dir.resolve("plugin"));
        Files.writeString(plugin.resolve("plugin.yml"), Files.readString(Path.of(CLASSES, "plugin.yml"))
                .replace("lottery.use: {default: true}", "lottery.use: {default: op}"));
        load(true, economy, plugin.toString());
        for (String subcommand : new String[] {"", "info", "version", "bt", "tickets", "reload"}) {
            // The empty subcommand covers bare lt; each case gets the same denial.
            assertEquals("[alice] You do not have permission to use this command.\n", run("alice: lt " + subcommand));
        }
    }

    @Test
    void infoShowsLotteryAndBossBarToPlayerFor200Ticks() throws Exception {
        start();
        server.tick(1);
        String info = run("alice: lt info");
        assertTrue(info.startsWith("[alice] --- Lottery ---\n[alice] Jackpot: 1000\n[alice] Last winning number: 0\n"
                + "[alice] Ticket price: 10\n"), info);
        // A tick has passed, so the time may read 30:00 or 29:59 and progress 1.0 or just under.
        assertTrue(info.matches("(?s).*boss bar added: Next lottery draw in 00:(30:00|29:59) BLUE (1\\.0|0\\.99\\d*)\n"), info);
        // The bar lasts 200 ticks: nothing about it in the next 199, and the 200th removes it from
        // alice.
        assertFalse(tick(199).contains("boss bar"));
        assertTrue(tick(1).startsWith("[alice] boss bar removed"));
        assertFalse(run("lt info").contains("boss bar"));
    }

    @Test
    void bossBarTurnsRedInLastMinuteAndHidesWhenTimeIsUp() throws Exception {
        start("draw_interval: 30", "draw_interval: 1");
        server.tick(1);
        // With a one-minute interval the bar is already in its last minute, hence RED.
        assertTrue(run("alice: lt info").matches("(?s).*boss bar added: Next lottery draw in 00:(01:00|00:59) RED 1\\.0\n"));
        Path config = dir.resolve("plugins/Lottery/config.yml");
        // Interval 0 and a reload; 20 ticks later a new bar for bob shows 0.0 and is hidden.
        Files.writeString(config, Files.readString(config).replace("draw_interval: 1", "draw_interval: 0"));
        run("lt reload");
        server.tick(20);
        assertTrue(run("bob: lt info").endsWith(" 0.0 hidden\n"));
    }

    @Test
    void versionShowsNameVersionAndFirstAuthor() throws Exception {
        start();
        assertEquals("Lottery version: 1.0 created by: minecolab\n", run("lt version"));
    }

    @Test
    void buyTicketChargesPriceForNumberInRange() throws Exception {
        // 25 pays for two tickets at 10 but not a third: 25, 15, then 5.
        economy.depositPlayer("alice", 25);
        start();
        Matcher bought = Pattern.compile("\\[alice\\] You bought ticket number (\\d+)\\.").matcher(run("alice: lt buyticket"));
        assertTrue(bought.find());
        int number = Integer.parseInt(bought.group(1));
        // Five digits by default, so numbers run from 10000 to 99999.
        assertTrue(number >= 10000 && number <= 99999, bought.group());
        assertEquals(15, economy.getBalance("alice"));
        run("alice: lt bt");
        // The third try is refused and the balance stays 5.
        assertTrue(run("alice: lt bt").contains("[alice] You do not have enough money for a ticket."));
        assertEquals(5, economy.getBalance("alice"));
        assertEquals("This command can only be executed by a player.\n", run("lt bt"));
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void fullAtNinetyDistinctTicketsWithTwoDigits() throws Exception {
        economy.depositPlayer("alice", 1000);
        start("lottery_digits: 5", "lottery_digits: 2");
        // Two digits give 90 numbers, 10 to 99; 90 tickets cost 900 of 1000, leaving 100, and the
        // loop below checks each number is held.
        for (int i = 0; i < 90; i++) {
            run("alice: lt bt");
        }
        // The 91st is refused without a charge, so the balance stays 100.
        assertEquals("[alice] You cannot hold any more tickets.\n", run("alice: lt bt"));
        assertEquals(100, economy.getBalance("alice"));
        String tickets = run("alice: lt tickets");
        for (int number = 10; number <= 99; number++) {
            assertTrue(tickets.contains("[alice] " + number + "\n"), tickets);
        }
    }

    @Test
    void ticketsWithNoneAndFromConsole() throws Exception {
        start();
        assertEquals("[bob] You have no lottery tickets.\n", run("bob: lt tickets"));
        assertEquals("This command can only be executed by a player.\n", run("lt tickets"));
    }

    @Test
    void reloadReadsEditedConfigAndNeedsPermission() throws Exception {
        start();
        Path config = dir.resolve("plugins/Lottery/config.yml");
        // Edited on disk only; the header must not change until the console reloads, since alice
        // may not.
        Files.writeString(config, Files.readString(config).replace("--- Lottery ---", "Weekly lottery"));
        assertEquals("[alice] You do not have permission to use this command.\n", run("alice: lt reload"));
        assertFalse(run("lt info").contains("Weekly lottery"));
        assertEquals("Lottery config reloaded successfully.\n", run("lt reload"));
        assertTrue(run("lt info").startsWith("Weekly lottery\n"));
    }

    @Test
    void drawGrowsJackpotWithoutWinnerAndPaysWinner() throws Exception {
        // Nine tickets at 10 spend all 90 and, with one digit, cover every number, so alice must
        // win.
        economy.depositPlayer("alice", 90);
        start("lottery_digits: 5", "lottery_digits: 1", "draw_interval: 30", "draw_interval: 1");
        // 1200 ticks reach the first one-minute draw; with no tickets nobody wins and the jackpot
        // grows from 1000 to 1100.
        assertTrue(tick(1200).contains("No hubo ganadores"));
        assertTrue(run("lt info").contains("Jackpot: 1100\n"));
        for (int i = 0; i < 9; i++) {
            run("alice: lt bt");
        }
        // 1200 ticks reach the next draw and 150 more let the reveal finish: titles show * first,
        // then the digit.
        String draw = tick(1200 + 150);
        assertTrue(draw.contains("[alice] title: Lottery draw | *\n"), draw);
        Matcher revealed = Pattern.compile("\\[alice\\] title: Lottery draw \\| (\\d)\n").matcher(draw);
        assertTrue(revealed.find());
        assertTrue(draw.contains("[alice] You won the lottery! 1100 has been paid to you.\n"));
        // 0 left after nine tickets, plus the 1100 jackpot.
        assertEquals(1100, economy.getBalance("alice"));
        String info = run("lt info");
        // The jackpot resets to 1000 after a win, and the revealed digit becomes the last winning
        // number.
        assertTrue(info.contains("Jackpot: 1000\nLast winning number: " + revealed.group(1) + "\n"), info);
        assertEquals("[alice] You have no lottery tickets.\n", run("alice: lt tickets"));
    }

    @Test
    void announcementBroadcastOnceItsIntervalHasPassed() throws Exception {
        start();
        // Five minutes is 6000 ticks: no broadcast at 5999, one on the next tick.
        assertFalse(tick(5 * 1200 - 1).contains("Broadcast"));
        assertEquals("[Broadcast] Buy a lottery ticket with /lt buyticket!\n", tick(1));
    }
}

package standin;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

/** Stand-in for an economy plugin behind Vault: balances by player name, in memory; unknown names hold 0. */
public class MemoryEconomy implements Economy {
    private final Map<String, Double> balances = new HashMap<>();

    @Override
    public boolean has(String playerName, double amount) {
        return getBalance(playerName) >= amount;
    }

    @Override
    public double getBalance(String playerName) {
        return balances.getOrDefault(playerName, 0.0);
    }

    /** Withdraws only what the player holds; a larger amount leaves the balance as it is. */
    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        return has(playerName, amount) ? depositPlayer(playerName, -amount) : new EconomyResponse();
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        balances.merge(playerName, amount, Double::sum);
        return new EconomyResponse();
    }
}

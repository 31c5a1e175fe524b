package net.milkbowl.vault.economy;

/** Stand-in for Vault's Economy service, with the calls that take a player's name. */
public interface Economy {
    boolean has(String playerName, double amount);

    double getBalance(String playerName);

    EconomyResponse withdrawPlayer(String playerName, double amount);

    EconomyResponse depositPlayer(String playerName, double amount);
}

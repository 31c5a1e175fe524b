package net.milkbowl.vault.economy;

/** Stand-in for Vault's EconomyResponse, which the plugin never reads. */
public class EconomyResponse {
}

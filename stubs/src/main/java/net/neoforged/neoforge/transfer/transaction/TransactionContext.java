// Stand-in for the loader's transaction context; written from the mod's calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {}

// Stand-in for Minecraft's NbtAccounter (no registry serves it): bounds the bytes and depth a read may take.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long used;
    private int depth;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    /**
     * Failures throw a plain RuntimeException here, not Minecraft's NbtAccounterException.
     */
    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }
    public void pushDepth() {
        if (++depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
    }
    public void popDepth() { depth--; }
}

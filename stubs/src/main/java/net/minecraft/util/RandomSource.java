// Stand-in for Minecraft's RandomSource (no registry serves it): a seeded random over java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * Unlike Minecraft's RandomSource, this interface offers no fork or setSeed.
 */
public interface RandomSource {
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();
    double nextGaussian();
    void nextBytes(byte[] bytes);

    static RandomSource create() { return create(System.nanoTime()); }
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt() { return random.nextInt(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextDouble() { return random.nextDouble(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
            @Override public double nextGaussian() { return random.nextGaussian(); }
            @Override public void nextBytes(byte[] bytes) { random.nextBytes(bytes); }
        };
    }
}

// Stand-in for Minecraft's Weighted (no registry serves it): a value with a weight.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
}

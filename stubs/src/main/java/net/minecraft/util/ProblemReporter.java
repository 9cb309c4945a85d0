// Stand-in for Minecraft's ProblemReporter (no registry serves it): collects problems met while reading data.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}

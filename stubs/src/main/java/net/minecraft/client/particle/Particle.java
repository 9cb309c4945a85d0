// Stand-in for Minecraft's Particle (no registry serves it); written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean hasPhysics = true;
    protected int age;
    protected int lifetime;
    protected float alpha = 1.0F;

    protected Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
    }

    public void setColor(float red, float green, float blue) {
    }

    /**
     * Only age and position advance here; Minecraft's particle also applies gravity, friction and
     * collision and is removed once age reaches lifetime.
     */
    public void tick() {
        age++;
        x += xd;
        y += yd;
        z += zd;
    }
}

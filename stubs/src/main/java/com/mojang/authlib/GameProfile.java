// Stand-in for Mojang's GameProfile (no registry serves it); written from the mod's calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}

/*
 * Holds one process-wide ProjectionBlockEntityAdapters that starts empty; register adds to that
 * same instance, so adapters registered earlier are matched first and a duplicate id throws.
 */
package com.weldatra.engineering.projection;

import java.util.List;

/**
 * 全局共享的方块实体适配器注册表。
 */
public final class ProjectionBlockEntityAdapterRegistry {
    private static final ProjectionBlockEntityAdapters ADAPTERS = new ProjectionBlockEntityAdapters(List.of());

    private ProjectionBlockEntityAdapterRegistry() {
    }

    public static ProjectionBlockEntityAdapters adapters() {
        return ADAPTERS;
    }

    public static void register(ProjectionBlockEntityAdapter adapter) {
        ADAPTERS.register(adapter);
    }
}

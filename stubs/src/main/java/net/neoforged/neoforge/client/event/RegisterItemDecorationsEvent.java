// Stand-in for the loader's item decoration registration event; records each decorator.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.IItemDecorator;

public class RegisterItemDecorationsEvent extends Event {
    private final Map<Item, List<IItemDecorator>> decorators = new LinkedHashMap<>();

    public void register(ItemLike item, IItemDecorator decorator) {
        decorators.computeIfAbsent(item.asItem(), key -> new ArrayList<>()).add(decorator);
    }

    public Map<Item, List<IItemDecorator>> decorators() { return decorators; }
}

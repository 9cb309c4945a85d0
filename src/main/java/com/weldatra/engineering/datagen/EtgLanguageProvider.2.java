package com.weldatra.engineering.datagen;
import java.util.Map;
import net.minecraft.data.DataProvider;

/**
 * Language-file data provider; each add* method fills one locale's key-to-text map, and keys must
 * match exactly between locales or the missing language falls back to the raw key.
 */
public final class EtgLanguageProvider implements DataProvider {
    /**
     * Writes the English foundation-material names; every key here has a counterpart in
     * addChineseFoundationEntries, so adding or renaming one means editing both.
     */
    private static void addEnglishFoundationEntries(Map<String, String> entries) {
        entries.put("item.etg_engineering.prism_dust", "Prism Dust");
        entries.put("item.etg_engineering.purified_prism", "Purified Prism");
        entries.put("item.etg_engineering.stabilized_prism", "Stabilized Prism");
        entries.put("item.etg_engineering.crystallized_alloy_ingot", "Crystallized Alloy Ingot");
        entries.put("item.etg_engineering.resonant_alloy_ingot", "Resonant Alloy Ingot");
        entries.put("item.etg_engineering.phase_alloy_ingot", "Phase Alloy Ingot");
        entries.put("item.etg_engineering.void_phase_alloy_ingot", "Void-Phase Alloy Ingot");
        entries.put("item.etg_engineering.resonant_coil", "Resonant Coil");
        // The "ETG" prefix is part of the display text in both languages, not a placeholder.
        entries.put("item.etg_engineering.etg_flow_plate", "ETG Flow Plate");
        entries.put("item.etg_engineering.etg_capacitor", "ETG Capacitor");
        entries.put("item.etg_engineering.spatial_field_coil", "Spatial Field Coil");
        entries.put("item.etg_engineering.logic_core", "Logic Core");
        entries.put("item.etg_engineering.spatial_computation_core", "Spatial Computation Core");
        entries.put("item.etg_engineering.prismatic_memory_matrix", "Prismatic Memory Matrix");
        entries.put("item.etg_engineering.logistics_core", "Logistics Core");
        entries.put("item.etg_engineering.structural_connector", "Structural Connector");

        entries.put("block.etg_engineering.crystallized_machine_casing", "Crystallized Machine Casing");
        entries.put("block.etg_engineering.resonant_machine_casing", "Resonant Machine Casing");
        entries.put("block.etg_engineering.phase_machine_casing", "Phase Machine Casing");
        entries.put("block.etg_engineering.logistics_machine_casing", "Logistics Machine Casing");

        // Tooltip keys are shared across many items, so changing one text changes every item that
        // uses that key.
        entries.put("tooltip.etg_engineering.foundation_material", "Foundation material for machine and logistics recipes.");
        entries.put("tooltip.etg_engineering.advanced_intermediate_material", "Used only as an intermediate in advanced crafting chains.");
        entries.put("tooltip.etg_engineering.machine_casing", "General machine casing reserved for recipe refactors and future modules.");
    }


    /**
     * Chinese counterpart of addEnglishFoundationEntries; it holds the same keys in the same order
     * so the two lists can be compared line by line.
     */
    private static void addChineseFoundationEntries(Map<String, String> entries) {
        entries.put("item.etg_engineering.prism_dust", "棱晶粉");
        entries.put("item.etg_engineering.purified_prism", "纯化棱晶");
        entries.put("item.etg_engineering.stabilized_prism", "稳定棱晶");
        entries.put("item.etg_engineering.crystallized_alloy_ingot", "晶化合金锭");
        entries.put("item.etg_engineering.resonant_alloy_ingot", "共振合金锭");
        entries.put("item.etg_engineering.phase_alloy_ingot", "相位合金锭");
        entries.put("item.etg_engineering.void_phase_alloy_ingot", "虚相合金锭");
        entries.put("item.etg_engineering.resonant_coil", "共振线圈");
        // A space follows "ETG" here to match the English spelling of the prefix.
        entries.put("item.etg_engineering.etg_flow_plate", "ETG 导流片");
        entries.put("item.etg_engineering.etg_capacitor", "ETG 储能单元");
        entries.put("item.etg_engineering.spatial_field_coil", "空间场线圈");
        entries.put("item.etg_engineering.logic_core", "逻辑核心");
        entries.put("item.etg_engineering.spatial_computation_core", "空间演算核心");
        entries.put("item.etg_engineering.prismatic_memory_matrix", "棱晶记忆矩阵");
        entries.put("item.etg_engineering.logistics_core", "物流核心");
        entries.put("item.etg_engineering.structural_connector", "结构连接件");

        entries.put("block.etg_engineering.crystallized_machine_casing", "晶化机壳");
        entries.put("block.etg_engineering.resonant_machine_casing", "共振机壳");
        entries.put("block.etg_engineering.phase_machine_casing", "相位机壳");
        entries.put("block.etg_engineering.logistics_machine_casing", "物流机壳");

        entries.put("tooltip.etg_engineering.foundation_material", "机器和物流配方的基础材料。");
        entries.put("tooltip.etg_engineering.advanced_intermediate_material", "仅用作高级合成链中的中间材料。");
        entries.put("tooltip.etg_engineering.machine_casing", "通用机壳，用于配方重构和后续模块。");
    }

    /**
     * English text for the storage-network configuration screen, warehouse terminal and wireless
     * terminal. Entries with %s are format strings, and the number and order of %s must match the
     * arguments the caller passes, or the text shows the raw marker or drops a value.
     */
    private static void addEnglishStorageNetworkConfigurationEntries(Map<String, String> entries) {
        entries.put("container.etg_engineering.storage_network_configuration", "Logistics Network Configuration");
        entries.put("container.etg_engineering.logistics_network_manager", "Logistics Network Manager");
        entries.put("screen.etg_engineering.storage_network_configuration.search_network", "Find network");
        entries.put("screen.etg_engineering.storage_network_configuration.network_name", "Network name");
        entries.put("screen.etg_engineering.storage_network_configuration.group_name", "Group name");
        entries.put("screen.etg_engineering.storage_network_configuration.priority", "Group priority");
        entries.put("screen.etg_engineering.storage_network_configuration.create_network", "Create network");
        entries.put("screen.etg_engineering.storage_network_configuration.delete_network", "Delete");
        entries.put("screen.etg_engineering.storage_network_configuration.add_group", "Add group");
        entries.put("screen.etg_engineering.storage_network_configuration.delete_group", "Delete group");
        entries.put("screen.etg_engineering.storage_network_configuration.apply_priority", "Set priority");
        entries.put("screen.etg_engineering.storage_network_configuration.join", "Join");
        entries.put("screen.etg_engineering.storage_network_configuration.leave", "Leave");
        entries.put("screen.etg_engineering.storage_network_configuration.refresh", "Refresh");
        entries.put("screen.etg_engineering.storage_network_configuration.tab.network", "Network");
        entries.put("screen.etg_engineering.storage_network_configuration.tab.groups", "Groups");
        entries.put("screen.etg_engineering.storage_network_configuration.tab.filter", "Filter");
        entries.put("screen.etg_engineering.storage_network_configuration.tab.upgrades", "Upgrades");
        // Describes a two-step delete: the first press only arms the confirmation, the second
        // removes the network. The text must stay in step with that behaviour.
        entries.put("screen.etg_engineering.storage_network_configuration.delete_network_confirm", "Press Delete again to confirm network removal.");
        entries.put("screen.etg_engineering.storage_network_configuration.interface_type", "Interface type");
        entries.put("screen.etg_engineering.storage_network_configuration.current_network", "Current network");
        entries.put("screen.etg_engineering.storage_network_configuration.choose_group", "Choose group");
        entries.put("screen.etg_engineering.storage_network_configuration.empty_network", "Select or create a network.");
        // One %s, filled with the selected network's name.
        entries.put("screen.etg_engineering.storage_network_configuration.selected_network", "Selected: %s");
        entries.put("screen.etg_engineering.storage_network_configuration.member_count", "Interfaces: %s");
        // Two %s in order: interface count first, then priority. Swapping them in a translation
        // without reordering the arguments would show the numbers in the wrong places.
        entries.put("screen.etg_engineering.storage_network_configuration.group_summary", "%s interfaces · priority %s");
        entries.put("screen.etg_engineering.storage_network_configuration.mode.input", "Input");
        entries.put("screen.etg_engineering.storage_network_configuration.mode.output", "Output");
        entries.put("screen.etg_engineering.storage_network_configuration.mode.both", "Bidirectional");
        // The "allow_all" mode is shown as "Global"; the mode hint text lists the cycle order
        // Global, Whitelist, Blacklist, so reordering the modes means updating that hint.
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode.allow_all", "Global");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode.whitelist", "Whitelist");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode.blacklist", "Blacklist");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.selector", "Mod, tag, or durability");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode_title", "Filter mode");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode_button", "Mode: %s");
        // Lists the cycle order of the three filter modes above; keep it in the same order as the
        // mode keys.
        entries.put("screen.etg_engineering.storage_network_configuration.filter.mode_hint", "Click to cycle: Global, Whitelist, Blacklist.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.matching_rule", "Matching rule");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind_button", "Rule: %s");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind_hint", "Click to cycle the matching rule type.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.unlimited", "unlimited");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.no_tags", "No tags on this item.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.durability.minimum", "Min");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.durability.maximum", "Max");
        // Durability bounds are entered as percentages, so both hints show the same 0-100 range.
        entries.put("screen.etg_engineering.storage_network_configuration.filter.durability.minimum_hint", "0-100");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.durability.maximum_hint", "0-100");
        // Same two-press confirmation as network deletion, but triggered by Enter on the selected
        // filter rule.
        entries.put("screen.etg_engineering.storage_network_configuration.filter_delete_confirm", "Press Enter again to remove the selected rule.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_exact", "Exact");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_item", "Item");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_mod", "Mod");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_tag", "Tag");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.add_durability", "Durability");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.remove", "Remove");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.clear", "Clear all");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.rules", "Rules");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.empty", "No filter rules.");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.exact", "Exact");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.item", "Item");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.mod", "Mod");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.tag", "Tag");
        entries.put("screen.etg_engineering.storage_network_configuration.filter.kind.durability", "Durability");
        entries.put("screen.etg_engineering.storage_network_configuration.upgrades.title", "Interface upgrades");
        entries.put("screen.etg_engineering.storage_network_configuration.upgrades.capacity", "Capacity upgrade");
        // States the effect of one capacity upgrade: nine more slots for filter rules that are not
        // tag rules. The number must match what the upgrade really grants.
        entries.put("screen.etg_engineering.storage_network_configuration.upgrades.capacity_effect", "+9 non-tag filter slots");
        entries.put("screen.etg_engineering.storage_network_configuration.upgrades.capacity_count", "Installed: %s");

        entries.put("message.etg_engineering.storage_network_configuration.applied", "Storage interface configuration applied.");
        entries.put("message.etg_engineering.storage_network_configuration.left", "Storage interface left its network.");
        entries.put("message.etg_engineering.storage_network_configuration.refreshed", "Logistics network status refreshed.");
        entries.put("message.etg_engineering.storage_network_configuration.wrong_host", "This action is not available for this storage host.");
        entries.put("message.etg_engineering.storage_network_configuration.rejected", "The storage interface rejected this network configuration.");
        entries.put("message.etg_engineering.storage_network_configuration.filter_applied", "Logistics interface filter updated.");
        // One message covers three causes of an unchanged filter: no item slot selected, an
        // invalid selector, or no free rule slot.
        entries.put("message.etg_engineering.storage_network_configuration.filter_unchanged", "Filter unchanged: select an item slot, enter a valid selector, or free a rule slot.");
        entries.put("message.etg_engineering.storage_network_configuration.upgrade_applied", "Interface upgrade installed.");
        entries.put("message.etg_engineering.storage_network_configuration.upgrade_unchanged", "Interface upgrade was not changed.");

        entries.put("container.etg_engineering.logistics_storage_terminal", "Logistics Storage Terminal");
        entries.put("screen.etg_engineering.logistics_storage_terminal.search", "Search warehouse");
        // Hint for the search syntax: a leading @ searches by mod and a leading # by tag;
        // otherwise name or id is matched.
        entries.put("screen.etg_engineering.logistics_storage_terminal.search_hint", "name, id, @mod or #tag");
        entries.put("screen.etg_engineering.logistics_storage_terminal.search_button", "Find");
        entries.put("screen.etg_engineering.logistics_storage_terminal.refresh", "Refresh");
        entries.put("screen.etg_engineering.logistics_storage_terminal.exact_amount", "Exact amount");
        entries.put("screen.etg_engineering.logistics_storage_terminal.exact_hint", "amount");
        entries.put("screen.etg_engineering.logistics_storage_terminal.withdraw_exact", "Withdraw");
        entries.put("screen.etg_engineering.logistics_storage_terminal.deposit_exact", "Deposit");
        entries.put("screen.etg_engineering.logistics_storage_terminal.deposit_all", "Deposit player inventory");
        entries.put("screen.etg_engineering.logistics_storage_terminal.sort_name_ascending", "Name");
        entries.put("screen.etg_engineering.logistics_storage_terminal.sort_quantity_descending", "Quantity");
        entries.put("screen.etg_engineering.logistics_storage_terminal.sort_item_id_ascending", "Item ID");
        // Three %s in order: current page, page count, then number of item types.
        entries.put("screen.etg_engineering.logistics_storage_terminal.page", "Page %s/%s · %s types");
        entries.put("screen.etg_engineering.logistics_storage_terminal.status_online", "Warehouse online");
        // Offline only stops other functions; taking items out still works, and the text says so.
        entries.put("screen.etg_engineering.logistics_storage_terminal.status_offline", "Structure offline · extraction remains available");
        entries.put("screen.etg_engineering.logistics_storage_terminal.matrices", "Matrices: %s");
        // Two %s: types in use, then type capacity.
        entries.put("screen.etg_engineering.logistics_storage_terminal.types", "Types: %s / %s");
        entries.put("screen.etg_engineering.logistics_storage_terminal.selection_help_primary", "Left: stack · Right: one");
        entries.put("screen.etg_engineering.logistics_storage_terminal.selection_help_fill", "Shift-left: fill inventory");
        entries.put("screen.etg_engineering.logistics_storage_terminal.selection_help_deposit", "Carry items + click grid: deposit");
        entries.put("screen.etg_engineering.logistics_storage_terminal.available", "Available: %s");
        entries.put("screen.etg_engineering.logistics_storage_terminal.reserved", "Reserved: %s");
        entries.put("screen.etg_engineering.logistics_storage_terminal.in_transit", "In transit: %s");
        entries.put("message.etg_engineering.logistics_storage_terminal.invalid_host", "Warehouse terminal closed: its core is no longer available.");
        // One %s for the moved amount; "item(s)" avoids separate singular and plural keys.
        entries.put("message.etg_engineering.logistics_storage_terminal.moved", "Moved %s item(s).");
        entries.put("message.etg_engineering.logistics_storage_terminal.blocked", "Warehouse transfer blocked by capacity, stock, or player inventory space.");

        entries.put("container.etg_engineering.wireless_storage_terminal", "Wireless Storage Terminal");
        entries.put("message.etg_engineering.wireless_storage_terminal.bound", "Wireless terminal bound to this Warehouse.");
        // One message covers both an unbound terminal and a grant held by another player.
        entries.put("message.etg_engineering.wireless_storage_terminal.unbound", "This wireless terminal is not bound, or you do not own its grant.");
        // Covers three cases: core unloaded, core missing, or a duplicate identity.
        entries.put("message.etg_engineering.wireless_storage_terminal.unavailable", "The bound Warehouse core is unloaded, missing, or has a duplicate identity.");
        entries.put("message.etg_engineering.wireless_storage_terminal.owner_mismatch", "This terminal identity belongs to another player and cannot be rebound.");
    }

}

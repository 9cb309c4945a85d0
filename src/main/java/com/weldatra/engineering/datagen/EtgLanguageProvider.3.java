package com.weldatra.engineering.datagen;
import java.util.Map;
import net.minecraft.data.DataProvider;

public final class EtgLanguageProvider implements DataProvider {
    /**
     * Fills the Simplified Chinese table for the storage network configuration screen, the storage
     * terminals, the storage core and the logistics interfaces. Each key is a plain string, so a
     * typo here does not fail the build; the game just shows the raw key. Map.put keeps the last
     * value for a repeated key, so a duplicate silently replaces the earlier line.
     */
    private static void addChineseStorageNetworkConfigurationEntries(Map<String, String> entries) {
        entries.put("container.etg_engineering.storage_network_configuration", "物流网络配置");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.search_network",
                "查找网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.network_name",
                "网络名称");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.group_name",
                "组别名称");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.priority",
                "组别优先级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.create_network",
                "创建网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.delete_network",
                "删除网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.add_group",
                "添加组别");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.delete_group",
                "删除组别");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.apply_priority",
                "设置优先级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.join",
                "加入网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.leave",
                "离开网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.refresh",
                "刷新");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.tab.network",
                "网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.tab.groups",
                "组别");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.tab.filter",
                "过滤");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.tab.upgrades",
                "升级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.delete_network_confirm",
                "请再次按下删除以确认移除网络。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.interface_type",
                "接口类型");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.current_network",
                "当前网络");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.choose_group",
                "选择组别");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.empty_network",
                "请选择或创建一个网络。");
        // The %s placeholders are filled in order by whatever builds the component. This entry
        // takes one argument, and changing the count breaks that call.
        entries.put(
                "screen.etg_engineering.storage_network_configuration.selected_network",
                "已选择：%s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.member_count",
                "接口：%s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.group_summary",
                "%s 个接口 · 优先级 %s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.mode.input",
                "输入");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.mode.output",
                "输出");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.mode.both",
                "双向");
        // The three filter modes are listed in the same order as the cycle text under
        // filter.mode_hint. That hint is free text and does not update if the modes are renamed or
        // reordered.
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode.allow_all",
                "全局");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode.whitelist",
                "白名单");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode.blacklist",
                "黑名单");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.selector",
                "模组、标签或耐久范围");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode_title",
                "过滤模式");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode_button",
                "模式：%s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.mode_hint",
                "点击切换：全局、白名单、黑名单。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.matching_rule",
                "匹配规则");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind_button",
                "规则：%s");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind_hint",
                "点击切换匹配规则类型。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.unlimited",
                "不限");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.no_tags",
                "该物品没有标签。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.durability.minimum",
                "下限");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.durability.maximum",
                "上限");
        // Both durability hints show the range as a percentage, 0 to 100. This is display text
        // only and does not limit what the field accepts.
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.durability.minimum_hint",
                "0-100");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.durability.maximum_hint",
                "0-100");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter_delete_confirm",
                "请再次按回车移除选中的规则。");
        // The add_* labels repeat the kind.* labels below. They are separate keys, so a wording
        // change has to be made in both places.
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_exact",
                "精确");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_item",
                "物品");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_mod",
                "模组");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_tag",
                "标签");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.add_durability",
                "耐久");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.remove",
                "移除");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.clear",
                "全部清除");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.rules",
                "规则");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.empty",
                "没有过滤规则。");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.exact",
                "精确");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.item",
                "物品");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.mod",
                "模组");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.tag",
                "标签");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.filter.kind.durability",
                "耐久");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.upgrades.title",
                "接口升级");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.upgrades.capacity",
                "容量升级");
        // The +9 figure is literal text. Nothing here ties it to the upgrade's real effect, so it
        // must be edited by hand if that effect changes.
        entries.put(
                "screen.etg_engineering.storage_network_configuration.upgrades.capacity_effect",
                "非标签规则格 +9");
        entries.put(
                "screen.etg_engineering.storage_network_configuration.upgrades.capacity_count",
                "已安装：%s");
        // This container title sits among the storage network configuration keys, but it uses its
        // own logistics_network_manager key.
        entries.put(
                "container.etg_engineering.logistics_network_manager",
                "物流网络管理终端");
        entries.put(
                "message.etg_engineering.storage_network_configuration.applied",
                "已应用仓储接口配置。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.left",
                "仓储接口已离开当前网络。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.refreshed",
                "已刷新物流网络状态。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.wrong_host",
                "当前仓储主机不支持此操作。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.rejected",
                "仓储接口拒绝了此网络配置。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.filter_applied",
                "物流接口过滤规则已更新。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.filter_unchanged",
                "过滤未变更：请选择物品格、输入有效选择器，或先释放规则位。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.upgrade_applied",
                "接口升级已安装。");
        entries.put(
                "message.etg_engineering.storage_network_configuration.upgrade_unchanged",
                "接口升级未变更。");
        entries.put("container.etg_engineering.logistics_storage_terminal", "物流仓储终端");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.search",
                "搜索仓库");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.search_hint",
                "名称、ID、@模组或 #标签");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.search_button",
                "搜索");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.refresh",
                "刷新");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.exact_amount",
                "精确数量");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.exact_hint",
                "数量");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.withdraw_exact",
                "取出");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.deposit_exact",
                "存入");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.deposit_all",
                "存入玩家物品栏");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.sort_name_ascending",
                "名称");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.sort_quantity_descending",
                "数量");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.sort_item_id_ascending",
                "物品 ID");
        // Takes three arguments in order: current page, page count, and number of distinct item
        // types.
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.page",
                "第 %s/%s 页 · %s 种");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.status_online",
                "仓库在线");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.status_offline",
                "结构离线 · 仍可取出");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.matrices",
                "仓储矩阵：%s");
        // Takes two arguments, shown as used / total type slots.
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.types",
                "物品类型：%s / %s");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.selection_help_primary",
                "左键：一组 · 右键：一个");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.selection_help_fill",
                "Shift+左键：填满物品栏");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.selection_help_deposit",
                "手持物品点网格：存入");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.available",
                "可用：%s");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.reserved",
                "已预留：%s");
        entries.put(
                "screen.etg_engineering.logistics_storage_terminal.in_transit",
                "在途：%s");
        entries.put(
                "message.etg_engineering.logistics_storage_terminal.invalid_host",
                "仓储终端已关闭：核心不再可用。");
        // Takes one argument, the number of items moved.
        entries.put(
                "message.etg_engineering.logistics_storage_terminal.moved",
                "已移动 %s 个物品。");
        entries.put(
                "message.etg_engineering.logistics_storage_terminal.blocked",
                "仓储传输被容量、库存或玩家物品栏空间阻挡。");
        entries.put(
                "container.etg_engineering.wireless_storage_terminal",
                "无线仓储终端");
        entries.put(
                "message.etg_engineering.wireless_storage_terminal.bound",
                "无线终端已绑定到该仓库。");
        entries.put(
                "message.etg_engineering.wireless_storage_terminal.unbound",
                "该无线终端未绑定，或你不是其授权所有者。");
        entries.put(
                "message.etg_engineering.wireless_storage_terminal.unavailable",
                "绑定的仓储核心未加载、已缺失，或存在重复身份。");
        entries.put(
                "message.etg_engineering.wireless_storage_terminal.owner_mismatch",
                "该终端身份属于其他玩家，无法重新绑定。");
        entries.put(
                "message.etg_engineering.logistics_storage_core.incomplete",
                "仓储结构不完整。请建造至少 3x3x3 的已加载长方体外壳，并在内部放置至少一个仓储矩阵。");
        entries.put(
                "message.etg_engineering.logistics_storage_core.nonempty_break_blocked",
                "仓储核心仍有受管库存，请先导出库存再拆除。");
        entries.put(
                "message.etg_engineering.logistics_storage_matrix.capacity_module",
                "仓储矩阵已上线：+54 个逻辑物品类型通道。");
        entries.put(
                "tooltip.etg_engineering.logistics_storage_matrix",
                "仓库容量模块：每块增加 54 个逻辑物品类型通道，同类物品仍使用 long 数量。");
        entries.put(
                "tooltip.etg_engineering.logistics_input_interface",
                "从任意相邻标准物品仓储输入到所选物流网络与分组，不需要仓储核心。");
        entries.put(
                "tooltip.etg_engineering.logistics_output_interface",
                "将所选物流网络与分组的在途物品输出到任意相邻标准仓储。");
    }

    /**
     * Registers the English names for every creative door variant. The feature suffix passed in
     * must be the same as the suffix used for that door's block registry name.
     */
    private static void addEnglishCreativeDoorFeatureNames(Map<String, String> entries) {
        addDoorFeatureNames(entries, "growth", "Growth");
        addDoorFeatureNames(entries, "creatures", "Creatures");
        addDoorFeatureNames(entries, "monsters", "Monsters");
        addDoorFeatureNames(entries, "natural", "Natural");
    }

    /**
     * Chinese counterpart of the English door names. It must list the same four suffixes, or a
     * door variant ends up named in one language only.
     */
    private static void addChineseCreativeDoorFeatureNames(Map<String, String> entries) {
        addChineseDoorFeatureNames(entries, "growth", "生长");
        addChineseDoorFeatureNames(entries, "creatures", "生物");
        addChineseDoorFeatureNames(entries, "monsters", "怪物");
        addChineseDoorFeatureNames(entries, "natural", "自然");
    }

    /**
     * Builds six keys per feature: the unsized door plus the 32, 64, 128, 256 and 648 sizes. For
     * suffix "growth" and label "Growth", this gives block.etg_engineering.creative_door_64_growth
     * -> "Creative Door - Growth (64)".
     */
    private static void addDoorFeatureNames(
            Map<String, String> entries,
            String suffix,
            String label) {
        // The unsized key has no number segment, so it is creative_door_<suffix> rather than
        // creative_door__<suffix>.
        entries.put("block.etg_engineering.creative_door_" + suffix,
                "Creative Door - " + label);
        entries.put("block.etg_engineering.creative_door_32_" + suffix,
                "Creative Door - " + label + " (32)");
        entries.put("block.etg_engineering.creative_door_64_" + suffix,
                "Creative Door - " + label + " (64)");
        entries.put("block.etg_engineering.creative_door_128_" + suffix,
                "Creative Door - " + label + " (128)");
        entries.put("block.etg_engineering.creative_door_256_" + suffix,
                "Creative Door - " + label + " (256)");
        entries.put("block.etg_engineering.creative_door_648_" + suffix,
                "Creative Door - " + label + " (648)");
    }

    /**
     * Same key set and size list as addDoorFeatureNames. Adding a size to one method and not the
     * other leaves that size untranslated in one language.
     */
    private static void addChineseDoorFeatureNames(
            Map<String, String> entries,
            String suffix,
            String label) {
        entries.put("block.etg_engineering.creative_door_" + suffix,
                "创意门 - " + label);
        // The size is wrapped in full-width parentheses to match Chinese typography. The English
        // method uses ASCII parentheses.
        entries.put("block.etg_engineering.creative_door_32_" + suffix,
                "创意门 - " + label + "（32）");
        entries.put("block.etg_engineering.creative_door_64_" + suffix,
                "创意门 - " + label + "（64）");
        entries.put("block.etg_engineering.creative_door_128_" + suffix,
                "创意门 - " + label + "（128）");
        entries.put("block.etg_engineering.creative_door_256_" + suffix,
                "创意门 - " + label + "（256）");
        entries.put("block.etg_engineering.creative_door_648_" + suffix,
                "创意门 - " + label + "（648）");
    }
}

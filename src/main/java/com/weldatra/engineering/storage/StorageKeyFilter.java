/*
 * Decides which storage keys pass a filter and carries that filter over the network. A filter is a
 * mode plus an ordered list of rules: ALLOW_ALL passes every key, WHITELIST passes keys that match
 * any rule, and BLACKLIST passes keys that match none. Each rule keeps its selector as a
 * normalized lower-case string that is checked when the rule is built. Matching rebuilds a
 * one-item stack from the key and compares its item id, namespace, tag or remaining durability.
 * Edits never change a filter in place: add, remove, clear and withMode return a new instance, or
 * this one when nothing changes.
 */
package com.weldatra.engineering.storage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record StorageKeyFilter(Mode mode, List<Rule> rules) {
	/**
	 * Default number of non-tag rules that add(Rule) allows; the two-argument add can raise this
	 * up to MAX_RULES but never below it.
	 */
	public static final int BASE_RULE_SLOTS = 18;
	public static final int MAX_RULES = 256;
	public static final int MAX_SELECTOR_LENGTH = 128;

	public static final StorageKeyFilter ALLOW_ALL = new StorageKeyFilter(Mode.ALLOW_ALL, List.of());
	public static final StreamCodec<RegistryFriendlyByteBuf, StorageKeyFilter> STREAM_CODEC =
			new StreamCodec<>() {
				@Override
				public StorageKeyFilter decode(RegistryFriendlyByteBuf buffer) {
					Mode mode = buffer.readEnum(Mode.class);
					int count = buffer.readVarInt();
					// The count is checked before the list is sized from it, so an out-of-range
					// varint fails at once.
					if (count < 0 || count > MAX_RULES) {
						throw new IllegalArgumentException("Storage filter rule count exceeds its network limit");
					}

					List<Rule> rules = new ArrayList<>(count);
					for (int index = 0; index < count; index++) {
						Kind kind = buffer.readEnum(Kind.class);
						Optional<StorageKey> exactKey = Optional.empty();
						String selector = "";
						if (kind == Kind.EXACT) {
							// An EXACT rule arrives as a stack; an empty stack leaves exactKey
							// empty, which the Rule constructor rejects, so that entry is dropped
							// instead of failing the whole decode.
							ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
							if (!stack.isEmpty()) {
								exactKey = Optional.of(StorageKey.of(stack));
							}
						} else {
							// Selectors are read bounded to MAX_SELECTOR_LENGTH and normalized
							// again by the Rule constructor; a selector that fails validation
							// makes Rule.decode return empty, and the rule is skipped.
							selector = buffer.readUtf(MAX_SELECTOR_LENGTH);
						}
						Rule.decode(kind, exactKey, selector).ifPresent(rules::add);
					}
					// The record constructor dedupes again, so the decoded filter can hold fewer
					// rules than count.
					return new StorageKeyFilter(mode, rules);
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, StorageKeyFilter filter) {
					buffer.writeEnum(filter.mode());
					buffer.writeVarInt(filter.rules().size());
					for (Rule rule : filter.rules()) {
						buffer.writeEnum(rule.kind());
						if (rule.kind() == Kind.EXACT) {
							// The key is written as a one-count stack, and decode turns it back
							// into a key with StorageKey.of; the write order of mode, count, then
							// kind and payload per rule must match decode.
							ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, rule.exactKey().orElseThrow().toStack(1));
						} else {
							buffer.writeUtf(rule.selector(), MAX_SELECTOR_LENGTH);
						}
					}
				}
			};

	public enum Mode {
		ALLOW_ALL,
		WHITELIST,
		BLACKLIST;

		/**
		 * Cycles in declaration order: ALLOW_ALL, then WHITELIST, then BLACKLIST, then back to
		 * ALLOW_ALL.
		 */
		public Mode next() {
			Mode[] values = values();
			return values[(ordinal() + 1) % values.length];
		}
	}

	public enum Kind {
		EXACT,
		ITEM,
		MOD,
		TAG,
		DURABILITY
	}

	public static StorageKeyFilter whitelist(List<Rule> rules) {
		return new StorageKeyFilter(Mode.WHITELIST, rules);
	}

	public static StorageKeyFilter blacklist(List<Rule> rules) {
		return new StorageKeyFilter(Mode.BLACKLIST, rules);
	}

	/**
	 * Null rules are skipped and equal rules (record equality) are kept once, in first-seen order.
	 * Anything after the first MAX_RULES distinct rules is dropped, and the result is an
	 * unmodifiable copy, so later changes to the caller's list do not reach the filter.
	 */
	public StorageKeyFilter {
		Objects.requireNonNull(mode, "mode");
		LinkedHashSet<Rule> normalized = new LinkedHashSet<>();
		for (Rule rule : Objects.requireNonNull(rules, "rules")) {
			if (rule != null && normalized.size() < MAX_RULES) {
				normalized.add(rule);
			}
		}
		rules = List.copyOf(normalized);
	}

	public boolean accepts(StorageKey key) {
		// Null is rejected even in ALLOW_ALL mode, because this check runs before the mode check.
		Objects.requireNonNull(key, "key");
		if (mode == Mode.ALLOW_ALL) {
			return true;
		}
		boolean matched = rules.stream().anyMatch(rule -> rule.matches(key));
		return mode == Mode.WHITELIST ? matched : !matched;
	}

	public StorageKeyFilter withMode(Mode nextMode) {
		return new StorageKeyFilter(nextMode, rules);
	}

	public StorageKeyFilter add(Rule rule) {
		return add(rule, BASE_RULE_SLOTS);
	}

	public StorageKeyFilter add(Rule rule, int nonTagCapacity) {
		Objects.requireNonNull(rule, "rule");
		// For example, a capacity of 0 becomes 18 and a capacity of 300 becomes 256.
		int capacity = Math.clamp(nonTagCapacity, BASE_RULE_SLOTS, MAX_RULES);
		// Tag rules are only bounded by MAX_RULES, not by the non-tag capacity.
		long nonTagRules = rules.stream().filter(existing -> existing.kind() != Kind.TAG).count();
		// Returns this unchanged for a duplicate rule, a full filter, or a non-tag rule once the
		// non-tag count reaches capacity; a tag rule is still added in that case as long as there
		// are fewer than MAX_RULES rules.
		if (rules.contains(rule) || rules.size() >= MAX_RULES || rule.kind() != Kind.TAG && nonTagRules >= capacity) {
			return this;
		}
		List<Rule> updated = new ArrayList<>(rules);
		updated.add(rule);
		return new StorageKeyFilter(mode, updated);
	}

	public StorageKeyFilter remove(int index) {
		// Out-of-range indexes are ignored and return this filter.
		if (index < 0 || index >= rules.size()) {
			return this;
		}
		List<Rule> updated = new ArrayList<>(rules);
		updated.remove(index);
		return new StorageKeyFilter(mode, updated);
	}

	public StorageKeyFilter clear() {
		return rules.isEmpty() ? this : new StorageKeyFilter(mode, List.of());
	}

	/**
	 * One filter condition. EXACT rules carry a key and an empty selector. Every other kind
	 * carries no key and a selector whose form depends on the kind: an item id for ITEM, a
	 * namespace for MOD, a tag id for TAG, and "min-max" percentages for DURABILITY.
	 */
	public record Rule(Kind kind, Optional<StorageKey> exactKey, String selector) {
		public static Rule exact(StorageKey key) {
			return new Rule(Kind.EXACT, Optional.of(Objects.requireNonNull(key, "key")), "");
		}

		public static Rule item(Item item) {
			return item(BuiltInRegistries.ITEM.getKey(Objects.requireNonNull(item, "item")));
		}

		public static Rule item(Identifier itemId) {
			return new Rule(Kind.ITEM, Optional.empty(), Objects.requireNonNull(itemId, "itemId").toString());
		}

		public static Rule mod(String namespace) {
			// A null namespace becomes empty after normalization, which the constructor rejects
			// with IllegalArgumentException.
			return new Rule(Kind.MOD, Optional.empty(), namespace);
		}

		public static Rule tag(Identifier tagId) {
			return new Rule(Kind.TAG, Optional.empty(), Objects.requireNonNull(tagId, "tagId").toString());
		}

		public static Rule durability(int minimumPercent, int maximumPercent) {
			// Both bounds are clamped to 0..100 and swapped if reversed; for example,
			// durability(120, 30) yields the selector "30-100".
			int minimum = Math.clamp(minimumPercent, 0, 100);
			int maximum = Math.clamp(maximumPercent, 0, 100);
			if (minimum > maximum) {
				int swap = minimum;
				minimum = maximum;
				maximum = swap;
			}
			return new Rule(Kind.DURABILITY, Optional.empty(), minimum + "-" + maximum);
		}

		/**
		 * Turns constructor failures into an empty result, so callers such as the stream decoder
		 * can skip bad rules instead of throwing.
		 */
		public static Optional<Rule> decode(Kind kind, Optional<StorageKey> exactKey, String selector) {
			try {
				return Optional.of(new Rule(kind, exactKey, selector));
			} catch (IllegalArgumentException | NullPointerException ignored) {
				return Optional.empty();
			}
		}

		public Rule {
			Objects.requireNonNull(kind, "kind");
			exactKey = Objects.requireNonNull(exactKey, "exactKey");
			// Normalization runs before validation, so " My_Mod " passes as the MOD selector
			// "my_mod".
			selector = normalizeSelector(selector);
			if (kind == Kind.EXACT) {
				if (exactKey.isEmpty() || !selector.isEmpty()) {
					throw new IllegalArgumentException("Exact filter rules require only a Storage key");
				}
			} else if (exactKey.isPresent() || !validSelector(kind, selector)) {
				throw new IllegalArgumentException("Invalid selector for " + kind + " filter rule");
			}
		}

		public boolean matches(StorageKey key) {
			if (kind == Kind.EXACT) {
				return exactKey.orElseThrow().equals(key);
			}
			ItemStack stack = key.toStack(1);
			return switch (kind) {
				// Never reached, because EXACT returns above; the switch expression still has to
				// cover every constant.
				case EXACT -> false;
				case ITEM -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(selector);
				case MOD -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(selector);
				// Identifier.parse reads an id that already passed Identifier.tryParse when the
				// rule was built.
				case TAG -> stack.is(TagKey.create(Registries.ITEM, Identifier.parse(selector)));
				case DURABILITY -> matchesDurability(stack, selector);
			};
		}

		/**
		 * Picks an icon stack. EXACT gives the key itself, ITEM gives the named item, and MOD
		 * gives the first non-air item in registry order whose namespace matches. TAG and
		 * DURABILITY rules, and lookups that find nothing, give ItemStack.EMPTY.
		 */
		public ItemStack displayStack() {
			if (kind == Kind.EXACT) {
				return exactKey.orElseThrow().toStack(1);
			}
			if (kind == Kind.ITEM) {
				Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(selector));
				return item == null ? ItemStack.EMPTY : new ItemStack(item);
			}
			if (kind == Kind.MOD) {
				return BuiltInRegistries.ITEM.stream()
						.filter(item -> BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(selector))
						.filter(item -> item != Items.AIR)
						.findFirst()
						.map(Item::getDefaultInstance)
						.orElse(ItemStack.EMPTY);
			}
			return ItemStack.EMPTY;
		}

		private static String normalizeSelector(String selector) {
			// Null becomes empty; the text is stripped, lower-cased with the root locale so case
			// folding does not depend on the system language, and cut to MAX_SELECTOR_LENGTH
			// characters.
			String normalized = Objects.requireNonNullElse(selector, "").strip().toLowerCase(Locale.ROOT);
			return normalized.substring(0, Math.min(normalized.length(), MAX_SELECTOR_LENGTH));
		}

		private static boolean validSelector(Kind kind, String selector) {
			if (selector.isEmpty()) {
				return false;
			}
			if (kind == Kind.MOD) {
				// MOD selectors allow at most 64 characters, drawn from lower-case letters,
				// digits, underscore, dot and hyphen.
				return selector.length() <= 64 && selector.matches("[a-z0-9_.-]+");
			}
			if (kind == Kind.DURABILITY) {
				return durabilityRange(selector).isPresent();
			}
			return (kind == Kind.ITEM || kind == Kind.TAG) && Identifier.tryParse(selector) != null;
		}

		private static boolean matchesDurability(ItemStack stack, String selector) {
			Optional<int[]> range = durabilityRange(selector);
			// Items that cannot take damage never match a durability rule, whatever the range.
			if (!stack.isDamageableItem() || range.isEmpty()) {
				return false;
			}
			int maximum = stack.getMaxDamage();
			if (maximum <= 0) {
				return false;
			}
			// Remaining durability as a floored whole percent, computed in long so the multiply by
			// 100 cannot overflow. For example, max 250 and damage 100 give 150 * 100 / 250 = 60,
			// which matches "30-100"; damage 1 of 3 gives 66, not 67.
			int remainingPercent = Math.clamp((int) ((long) (maximum - stack.getDamageValue()) * 100L / maximum), 0, 100);
			int[] bounds = range.orElseThrow();
			return remainingPercent >= bounds[0] && remainingPercent <= bounds[1];
		}

		private static Optional<int[]> durabilityRange(String selector) {
			// The -1 limit keeps trailing empty parts, so "5-" splits into two parts and then
			// fails to parse; a leading minus, as in "-5-10", gives three parts and is rejected.
			String[] parts = selector.split("-", -1);
			if (parts.length != 2) {
				return Optional.empty();
			}
			try {
				int minimum = Integer.parseInt(parts[0]);
				int maximum = Integer.parseInt(parts[1]);
				return minimum >= 0 && maximum <= 100 && minimum <= maximum
						? Optional.of(new int[] {minimum, maximum})
						: Optional.empty();
			} catch (NumberFormatException ignored) {
				return Optional.empty();
			}
		}
	}
}

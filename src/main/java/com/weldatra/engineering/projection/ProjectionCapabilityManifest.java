/*
 * Loads a JSON manifest of projection material capabilities from the classpath and turns it into
 * an immutable lookup: a target description, a default adapter id and a map of per-block overrides
 * keyed by exact block id. load reads the resource within a byte budget, parses it and passes the
 * root object to decode. decode checks each object's exact field set, the format and version, and
 * builds Target and Override records through the typed field readers. A missing, extra or mistyped
 * field throws IllegalStateException, so no instance exists until every field has passed.
 */
package com.weldatra.engineering.projection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pinned, fail-closed manifest for projectability decisions. Every override
 * must name an exact namespaced block id.
 */
public final class ProjectionCapabilityManifest {
	/**
	 * decode accepts a manifest only when its "format" string equals this value exactly and its
	 * "version" equals VERSION.
	 */
	public static final String FORMAT = "etg.projection-material-capabilities";
	public static final int VERSION = 1;
	private static final String RESOURCE =
			"/data/etg_engineering/mckr/projection_material_capabilities_v1.json";
	/**
	 * 65536 bytes; load reads one byte past this so it can tell a file that is exactly at the
	 * limit from one that is larger.
	 */
	private static final int MAX_BYTES = 64 * 1024;
	private static final int MAX_OVERRIDES = 256;
	/**
	 * Lowercase namespace, a colon, then a lowercase path that may also contain '/':
	 * "minecraft:stone" and "mod:ores/tin" match, while "Minecraft:Stone" or plain "stone" do not.
	 */
	private static final Pattern NAMESPACED_ID =
			Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

	private final Target target;
	private final String defaultAdapterId;
	/**
	 * Keys are the trimmed block ids. Map.copyOf in the constructor makes the map unmodifiable and
	 * does not keep the file order that decode collected.
	 */
	private final Map<String, Override> overrides;

	private ProjectionCapabilityManifest(Target target, String defaultAdapterId,
			Map<String, Override> overrides) {
		this.target = Objects.requireNonNull(target, "target");
		// The default id is checked here as well as in decode, so the constructor's rule does not
		// depend on how it was called.
		this.defaultAdapterId = namespacedId(defaultAdapterId, "default adapterId");
		this.overrides = Map.copyOf(overrides);
	}

	public static ProjectionCapabilityManifest load() {
		byte[] bytes;
		try (InputStream input = ProjectionCapabilityManifest.class.getResourceAsStream(RESOURCE)) {
			if (input == null) {
				throw new IllegalStateException("Missing projection capability manifest "
						+ RESOURCE);
			}
			// If the resource is 70000 bytes, this returns 65537 bytes and the size check below
			// rejects it; a file of exactly 65536 bytes is accepted.
			bytes = input.readNBytes(MAX_BYTES + 1);
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to read projection capability manifest",
					exception);
		}
		// An empty resource is rejected by this same check, so an empty string is never parsed.
		if (bytes.length == 0 || bytes.length > MAX_BYTES) {
			throw new IllegalStateException("Projection capability manifest exceeds its byte budget");
		}
		JsonElement decoded = JsonParser.parseString(
				new String(bytes, StandardCharsets.UTF_8));
		if (!decoded.isJsonObject()) {
			throw new IllegalStateException("Projection capability manifest root must be an object");
		}
		return decode(decoded.getAsJsonObject());
	}

	public Target target() {
		return target;
	}

	public String defaultAdapterId() {
		return defaultAdapterId;
	}

	/**
	 * The lookup is exact and case-sensitive, and the argument is not trimmed. Stored ids were
	 * trimmed during decode, so " minecraft:stone" would not find "minecraft:stone".
	 */
	public Optional<Override> override(String blockId) {
		return Optional.ofNullable(overrides.get(blockId));
	}

	public Map<String, Override> overrides() {
		return overrides;
	}

	private static ProjectionCapabilityManifest decode(JsonObject root) {
		// Checking the key set first means an unknown or missing top-level field fails before any
		// value is read.
		exactFields(root, Set.of("format", "version", "target", "defaultPolicy", "overrides"), "root");
		// integer() rejects fractional numbers, so a version of 1.5 fails there rather than being
		// truncated to 1 and accepted.
		if (!FORMAT.equals(string(root, "format")) || integer(root, "version") != VERSION) {
			throw new IllegalStateException("Unsupported projection capability manifest contract");
		}
		JsonObject targetValue = object(root, "target");
		exactFields(targetValue, Set.of("minecraftVersion", "loader", "loaderVersion"), "target");
		Target target = new Target(
				token(targetValue, "minecraftVersion"),
				token(targetValue, "loader"),
				token(targetValue, "loaderVersion"));
		JsonObject policy = object(root, "defaultPolicy");
		exactFields(policy, Set.of("adapterId"), "defaultPolicy");
		String defaultAdapterId = namespacedId(string(policy, "adapterId"), "default adapterId");
		JsonArray entries = array(root, "overrides");
		// The count is checked before the loop, so an oversized array is rejected before any entry
		// is decoded.
		if (entries.size() > MAX_OVERRIDES) {
			throw new IllegalStateException("Projection capability manifest has too many overrides");
		}
		// A LinkedHashMap is used so that putIfAbsent can detect duplicates in file order; the
		// constructor later copies it into an immutable map.
		Map<String, Override> overrides = new LinkedHashMap<>();
		for (int index = 0; index < entries.size(); index++) {
			JsonElement element = entries.get(index);
			if (!element.isJsonObject()) {
				throw new IllegalStateException("Projection capability override must be an object");
			}
			JsonObject value = element.getAsJsonObject();
			// All six keys are required in every entry; no override field is optional.
			exactFields(value, Set.of("blockId", "projectable", "adapterId",
					"materialItemId", "placement", "requiresSupport"),
					"override " + index);
			Override entry = new Override(
					namespacedId(string(value, "blockId"), "override blockId"),
					bool(value, "projectable"),
					namespacedId(string(value, "adapterId"), "override adapterId"),
					namespacedId(string(value, "materialItemId"), "override materialItemId"),
					token(value, "placement"),
					bool(value, "requiresSupport"));
			// Ids are trimmed before this insert, so "a:b" and " a:b " count as the same block.
			// The second of the two raises the duplicate error.
			if (overrides.putIfAbsent(entry.blockId(), entry) != null) {
				throw new IllegalStateException("Duplicate projection capability override "
						+ entry.blockId());
			}
		}
		return new ProjectionCapabilityManifest(target, defaultAdapterId, overrides);
	}

	/**
	 * Set equality fails on missing keys and on extra keys alike. The label names the failing
	 * object, for example "override 3", which is the array index.
	 */
	private static void exactFields(JsonObject value, Set<String> expected, String label) {
		if (!value.keySet().equals(expected)) {
			throw new IllegalStateException("Projection capability manifest " + label
					+ " fields are not exact");
		}
	}

	private static JsonObject object(JsonObject value, String field) {
		JsonElement element = value.get(field);
		if (element == null || !element.isJsonObject()) {
			throw new IllegalStateException("Projection capability manifest " + field
					+ " must be an object");
		}
		return element.getAsJsonObject();
	}

	private static com.google.gson.JsonArray array(JsonObject value, String field) {
		JsonElement element = value.get(field);
		if (element == null || !element.isJsonArray()) {
			throw new IllegalStateException("Projection capability manifest " + field
					+ " must be an array");
		}
		return element.getAsJsonArray();
	}

	private static String string(JsonObject value, String field) {
		JsonElement element = value.get(field);
		if (element == null || !element.isJsonPrimitive()
				|| !element.getAsJsonPrimitive().isString()) {
			throw new IllegalStateException("Projection capability manifest " + field
					+ " must be a string");
		}
		return element.getAsString();
	}

	/**
	 * Requires a JSON number that fits an int exactly.
	 */
	private static int integer(JsonObject value, String field) {
		JsonElement element = value.get(field);
		if (element == null || !element.isJsonPrimitive()
				|| !element.getAsJsonPrimitive().isNumber()) {
			throw new IllegalStateException("Projection capability manifest " + field
					+ " must be an integer");
		}
		int parsed = element.getAsInt();
		// getAsInt drops any fraction, so comparing it with the double value catches non-integers:
		// 1.5 parses to 1, and since 1.5 != 1 the value is rejected.
		if (element.getAsDouble() != parsed) {
			throw new IllegalStateException("Projection capability manifest " + field
					+ " must be an integer");
		}
		return parsed;
	}

	private static boolean bool(JsonObject value, String field) {
		JsonElement element = value.get(field);
		if (element == null || !element.isJsonPrimitive()
				|| !element.getAsJsonPrimitive().isBoolean()) {
			throw new IllegalStateException("Projection capability manifest " + field
					+ " must be a boolean");
		}
		return element.getAsBoolean();
	}

	/**
	 * Returns the trimmed string, which must be 1 to 128 characters long; surrounding whitespace
	 * in the manifest is therefore ignored.
	 */
	private static String token(JsonObject value, String field) {
		String token = string(value, field).trim();
		if (token.isEmpty() || token.length() > 128) {
			throw new IllegalStateException("Projection capability manifest " + field
					+ " is invalid");
		}
		return token;
	}

	/**
	 * Trims first and then requires both the namespaced pattern and a length of at most 128.
	 */
	private static String namespacedId(String value, String label) {
		String id = value.trim();
		if (!NAMESPACED_ID.matcher(id).matches() || id.length() > 128) {
			throw new IllegalStateException("Projection capability manifest " + label
					+ " is invalid");
		}
		return id;
	}

	/**
	 * The compact constructor trims each part and requires 1 to 128 characters. Values coming from
	 * decode were already trimmed by token, so trimming them again leaves them unchanged.
	 */
	public record Target(String minecraftVersion, String loader, String loaderVersion) {
		public Target {
			minecraftVersion = requireToken(minecraftVersion, "minecraftVersion");
			loader = requireToken(loader, "loader");
			loaderVersion = requireToken(loaderVersion, "loaderVersion");
		}
	}

	/**
	 * The compact constructor checks the three ids with namespacedId and placement with
	 * requireToken, so an Override built outside decode obeys the same rules as one read from the
	 * manifest.
	 */
	public record Override(String blockId, boolean projectable, String adapterId,
			String materialItemId, String placement, boolean requiresSupport) {
		public Override {
			blockId = namespacedId(blockId, "override blockId");
			adapterId = namespacedId(adapterId, "override adapterId");
			materialItemId = namespacedId(materialItemId, "override materialItemId");
			placement = requireToken(placement, "placement");
		}
	}

	/**
	 * Rejects null with a NullPointerException that carries the label, and rejects blank or
	 * over-128-character values with IllegalArgumentException. Otherwise it returns the trimmed
	 * value.
	 */
	private static String requireToken(String value, String label) {
		Objects.requireNonNull(value, label);
		String token = value.trim();
		if (token.isEmpty() || token.length() > 128) {
			throw new IllegalArgumentException("Projection capability " + label + " is invalid");
		}
		return token;
	}
}

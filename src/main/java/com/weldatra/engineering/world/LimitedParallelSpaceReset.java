/*
 * Resets the parallel dimensions as a per-server state machine, doing one step per call. Each call
 * refuses to act while a player is in a parallel level. It then closes one parallel level per
 * call, erases all their save directories on a background task, and recreates one level per call.
 * Progress lives in a weak map keyed by server and bound to one session id. Any exception marks
 * the progress failed, and later calls return false until onServerStopping releases the tracker.
 * Each directory is pinned to a fixed path under the real world root, and every ancestor and entry
 * is checked for links before anything is deleted.
 */
package com.weldatra.engineering.world;

import com.weldatra.engineering.EtgEngineering;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Resets the parallel dimensions step by step, doing one step per tick. */
public final class LimitedParallelSpaceReset {
	/**
	 * Weak keys let a discarded server drop its tracker; entries are also removed on completion
	 * and in onServerStopping.
	 */
	private static final Map<MinecraftServer, Progress> PROGRESS = new WeakHashMap<>();

	private LimitedParallelSpaceReset() {
	}

	/** @return true once every parallel level has been closed, erased and created again */
	public static boolean tick(MinecraftServer server, long sessionId) {
		// Returning false here leaves the tracker untouched, so the caller just retries on a later
		// tick.
		if (server.getPlayerList().getPlayers().stream().anyMatch(
				player -> LimitedParallelWorlds.isParallel(player.level().dimension())
		)) {
			return false;
		}
		// The first call creates the tracker with the caller's id; every later call for this
		// server must pass the same id until the tracker is removed.
		Progress progress = PROGRESS.computeIfAbsent(server, ignored -> new Progress(sessionId));
		if (progress.sessionId != sessionId) {
			throw new IllegalStateException("A different parallel-world reset is already in progress");
		}
		// Once failed, every call returns false until onServerStopping removes the tracker.
		if (progress.failed) {
			return false;
		}
		try {
			List<ResourceKey<Level>> keys = LimitedParallelWorlds.dimensions();
			// Closing phase: closed indexes the fixed key list, so the three parallel dimensions
			// take three calls. A key with no loaded level still advances the counter.
			if (progress.closed < keys.size()) {
				ResourceKey<Level> key = keys.get(progress.closed);
				ServerLevel level = server.getLevel(key);
				if (level != null) {
					// The level leaves the server's level map before the unload event and close,
					// so the map no longer returns it while it shuts down.
					server.forgeGetWorldMap().remove(key);
					server.markWorldsDirty();
					NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
					level.save(null, true, false);
					level.close();
				}
				progress.closed++;
				return false;
			}
			if (progress.erasure == null) {
				// toRealPath resolves any link in the world root, so the later real-path equality
				// checks compare like with like.
				Path root = server.getWorldPath(LevelResource.ROOT).toRealPath();
				// dimensionDirectory throws for a non-parallel key; the catch below turns that
				// into a failed reset.
				List<Path> directories = keys.stream().map(dimension -> dimensionDirectory(root, dimension)).toList();
				// The delete runs off the server thread. Runnable cannot throw checked exceptions,
				// so an IOException is wrapped.
				progress.erasure = CompletableFuture.runAsync(() -> {
					try {
						for (Path directory : directories) {
							eraseClosedDimension(root, directory);
						}
					} catch (IOException exception) {
						throw new UncheckedIOException(exception);
					}
				});
				return false;
			}
			if (!progress.erasure.isDone()) {
				return false;
			}
			// A failed erasure rethrows from join as an unchecked exception and lands in the catch
			// below. On later calls the finished future returns at once.
			progress.erasure.join();

			// Creation phase uses the same key order. The cast throws if the server does not
			// implement LimitedParallelLevelFactory.
			if (progress.created < keys.size()) {
				ResourceKey<Level> key = keys.get(progress.created);
				ServerLevel level = ((LimitedParallelLevelFactory) server).etg$createParallelLevel(key);
				server.forgeGetWorldMap().put(key, level);
				server.markWorldsDirty();
				// The absolute maximum is set first; the original dimension's border is then
				// copied over it.
				level.getWorldBorder().setAbsoluteMaxSize(server.getAbsoluteMaxWorldSize());
				ServerLevel original = server.getLevel(LimitedParallelWorlds.originalOf(key));
				LimitedParallelSpaceService.copyWorldBorder(original.getWorldBorder(), level.getWorldBorder());
				server.getPlayerList().addWorldborderListener(level);
				NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
				progress.created++;
				return false;
			}
			// The tracker is removed only on success, so a different session id can run
			// afterwards.
			PROGRESS.remove(server);
			return true;
		} catch (IOException | RuntimeException exception) {
			progress.failed = true;
			EtgEngineering.LOGGER.error(
					"Parallel-world reset {} stopped safely; keep resetting state and retry after restart", sessionId, exception
			);
			return false;
		}
	}

	/**
	 * Maps a parallel key to root/dimensions/etg_engineering/<key path>. For example,
	 * limited_parallel_space_end gives
	 * <root>/dimensions/etg_engineering/limited_parallel_space_end. The name-count check rejects a
	 * key path that normalizes to anything other than exactly one segment below that folder.
	 */
	static Path dimensionDirectory(Path worldRoot, ResourceKey<Level> dimension) {
		if (!LimitedParallelWorlds.isParallel(dimension)) {
			throw new IllegalArgumentException("Refusing to erase an original or unrelated dimension: " + dimension);
		}
		Path root = worldRoot.toAbsolutePath().normalize();
		Path directory = root
				.resolve("dimensions")
				.resolve("etg_engineering")
				.resolve(dimension.identifier().getPath())
				.normalize();
		if (!directory.startsWith(root) || directory.getNameCount() != root.getNameCount() + 3) {
			throw new IllegalArgumentException("Parallel directory escaped its fixed save location");
		}
		return directory;
	}

	/** Releases the in-memory tracker without claiming an unfinished on-disk reset. */
	public static void onServerStopping(ServerStoppingEvent event) {
		// The tracker is removed first; a running erasure is then awaited so deletion finishes
		// before shutdown continues. A failure is only logged, and no saved data is changed here.
		Progress progress = PROGRESS.remove(event.getServer());
		if (progress != null && progress.erasure != null) {
			try {
				progress.erasure.join();
			} catch (RuntimeException exception) {
				EtgEngineering.LOGGER.error("Parallel-world erasure did not finish; saved reset intent is retained", exception);
			}
		}
	}

	/**
	 * The directory must equal one of the allow-listed paths built from the same root. Deletion is
	 * bottom-up, with files first and each directory after its contents.
	 */
	static void eraseClosedDimension(Path root, Path directory) throws IOException {
		boolean allowed = LimitedParallelWorlds.dimensions().stream()
				.map(key -> dimensionDirectory(root, key))
				.anyMatch(directory::equals);
		if (!allowed) {
			throw new IOException("Refusing to erase a directory outside the exact parallel-world allowlist: " + directory);
		}
		// Walks from the directory up to the root. A null parent means the root was never reached.
		// A symlink, or any existing component whose real path differs, aborts the erase before
		// anything is deleted.
		for (Path ancestor = directory; !ancestor.equals(root); ancestor = ancestor.getParent()) {
			if (ancestor == null || !ancestor.startsWith(root) || Files.isSymbolicLink(ancestor)) {
				throw new IOException("Refusing a linked or escaped parallel-world directory: " + directory);
			}
			if (Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS) && !ancestor.toRealPath().equals(ancestor)) {
				throw new IOException("Parallel-world directory resolves to a different location: " + directory);
			}
		}
		// A directory that does not exist yet is not an error.
		if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		Files.walkFileTree(directory, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				// Reject any path component that an OS reports as an alternate name or link.
				if (attributes.isSymbolicLink() || !file.toRealPath().equals(file)) {
					throw new IOException("Refusing a linked file in parallel-world data: " + file);
				}
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException {
				// A subtree is entered only if its real path equals its walked path.
				if (!dir.toRealPath().equals(dir)) {
					throw new IOException("Refusing a linked subtree in parallel-world data: " + dir);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
				// The first failure from a child is rethrown, so the enclosing directory is not
				// deleted.
				if (failure != null) {
					throw failure;
				}
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * closed and created count the levels handled in each phase. erasure stays null until the
	 * delete task starts.
	 */
	private static final class Progress {
		final long sessionId;
		int closed;
		int created;
		boolean failed;
		CompletableFuture<Void> erasure;

		Progress(long sessionId) {
			this.sessionId = sessionId;
		}
	}
}

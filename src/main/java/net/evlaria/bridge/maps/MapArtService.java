package net.evlaria.bridge.maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.evlaria.bridge.EvlaRiaBridge;
import net.evlaria.bridge.payload.MapArt;
import net.evlaria.bridge.payload.PayloadDecoder;
import net.evlaria.bridge.payload.PayloadException;
import net.evlaria.core.http.ApiClient;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.util.RayTraceResult;

/**
 * Game-facing map-art operations: turn a build's stored map art into map items or framed world maps.
 *
 * <p>Stored maps get their renderer on enable and again whenever {@link MapInitializeEvent} fires for one of them. A fresh
 * {@link MapArtRenderer} is built each time a map is configured.
 */
public final class MapArtService implements Listener {

	/** Reach for targeting the wall a player is looking at. */
	static final int WALL_REACH = 8;

	private final EvlaRiaBridge plugin;
	private final MapArtStore store;

	/** Bukkit map id -> its tile. Populated from the store at enable, extended as maps are created at runtime. */
	private final Map<Integer, byte[]> tiles = new ConcurrentHashMap<>();

	/** A clicked wall face: the solid block and the direction pointing OUT of it toward the room. */
	record Wall(Block block, BlockFace face) {
	}

	public MapArtService(EvlaRiaBridge plugin) {
		this.plugin = plugin;
		this.store = new MapArtStore(new File(plugin.getDataFolder(), "maps"));
	}

	/** Load the store, attach to anything currently configured, and start listening for the rest. Main thread. */
	public void enable() {
		List<String> errors = new ArrayList<>();
		// Bad files are reported through errors rather than thrown, so one corrupt tile cannot
		// stop the rest loading.
		tiles.putAll(store.loadAll(errors));
		for (String error : errors) {
			plugin.getLogger().warning("Map art file unreadable: " + error);
		}
		// Listening starts before the attach loop, so maps initialised while it runs are still
		// caught by onMapInitialize.
		plugin.getServer().getPluginManager().registerEvents(this, plugin);

		int attached = 0;
		for (int id : tiles.keySet()) {
			MapView map = Bukkit.getMap(id);
			if (map != null && attach(map)) {
				attached++;
			}
		}
		plugin.getLogger().info("Map art: " + tiles.size() + " stored maps, " + attached + " renderers attached");
	}

	public MapArtStore store() {
		return store;
	}

	/** Give {@code map} its renderer if we hold its art and it is not already ours. Returns whether it is now painted. */
	boolean attach(MapView map) {
		byte[] tile = tiles.get(map.getId());
		if (tile == null) {
			return false; // not our map
		}
		// Checking by type keeps a repeat of the same map's event from clearing and rebuilding a
		// renderer that is already painting.
		for (MapRenderer r : map.getRenderers()) {
			if (r instanceof MapArtRenderer) {
				return true; // already painted; do not stack a second one
			}
		}
		configure(map, tile);
		return true;
	}

	/**
	 * Replace every existing renderer with one painting {@code tile}, and lock the map.
	 */
	private static void configure(MapView map, byte[] tile) {
		// Iterates over a copy because removeRenderer changes the list being walked.
		for (MapRenderer r : new ArrayList<>(map.getRenderers())) {
			map.removeRenderer(r);
		}
		map.setTrackingPosition(false);  // no player marker drawn
		map.setUnlimitedTracking(false);
		map.setLocked(true);             // freeze the map contents
		// A new renderer starts undrawn, so the tile is painted on the next render.
		map.addRenderer(new MapArtRenderer(tile));
	}

	@EventHandler public void onMapInitialize(MapInitializeEvent event) {
		attach(event.getMap());
	}

	/** Fetch {@code rawCode}'s map art, then frame it (if {@code frames}) or add the maps to the player's inventory. */
	public void create(Player player, String rawCode, boolean frames) {
		String code = EvlaRiaBridge.normalizeCode(rawCode);
		if (!ApiClient.isShareCode(code)) {
			plugin.send(player, "bridge.error.invalid-code", Placeholder.unparsed("code", rawCode));
			return;
		}

		// Resolve the wall on the main thread, before the fetch starts.
		Wall wall = null;
		if (frames) {
			wall = targetWall(player);
			if (wall == null) {
				plugin.send(player, "bridge.maps.no-wall");
				return;
			}
		}
		// Effectively final copy so the async callback can capture it.
		Wall target = wall;

		plugin.send(player, "bridge.import.fetching", Placeholder.unparsed("code", code));
		// The fetch completes off the main thread; runMain moves all Bukkit work back onto it.
		plugin.fetch(code, PayloadDecoder.Part.MAP_ART_ONLY, p -> p).whenComplete((payload, error) -> plugin.runMain(() -> {
			if (!player.isOnline()) {
				return; // player left; nothing to give or frame
			}
			if (error != null) {
				Throwable cause = error;
				// Unwraps CompletionException layers so the PayloadException underneath can be
				// matched by its message.
				while (cause instanceof CompletionException && cause.getCause() != null) {
					cause = cause.getCause();
				}
				// The message is compared as an exact string, so this branch depends on the
				// decoder's wording staying the same.
				if (cause instanceof PayloadException pe && "build has no map art".equals(pe.getMessage())) {
					plugin.send(player, "bridge.maps.none", Placeholder.unparsed("code", code));
				} else {
					plugin.reportFetchError(player, code, error);
				}
				return;
			}

			MapArt art = payload.mapArt();
			List<FrameLayout.Slot> slots = null;
			if (target != null) {
				slots = FrameLayout.layout(target.block().getX(), target.block().getY(), target.block().getZ(),
						target.face().getModX(), target.face().getModZ(), art.mapsX(), art.mapsY());
				// Space is checked only after the fetch, since the grid size is known only from
				// the payload; maps are created only when every slot fits.
				if (!fits(target.block().getWorld(), slots, target.face())) {
					plugin.send(player, "bridge.maps.blocked", Placeholder.unparsed("w", Integer.toString(art.mapsX())),
							Placeholder.unparsed("h", Integer.toString(art.mapsY())));
					return;
				}
			}

			// The maps are created in the player's current world.
			List<ItemStack> items = makeMaps(player.getWorld(), code, payload.name(), art);

			if (slots == null) {
				// addItem returns what did not fit, which is dropped at the player's feet so
				// nothing is lost.
				var leftover = player.getInventory().addItem(items.toArray(ItemStack[]::new));
				for (ItemStack rest : leftover.values()) {
					player.getWorld().dropItemNaturally(player.getLocation(), rest);
				}
				plugin.send(player, "bridge.maps.given", Placeholder.unparsed("name", payload.name()),
						Placeholder.unparsed("count", Integer.toString(items.size())),
						Placeholder.unparsed("w", Integer.toString(art.mapsX())),
						Placeholder.unparsed("h", Integer.toString(art.mapsY())));
			} else {
				World world = target.block().getWorld();
				for (int i = 0; i < slots.size(); i++) {
					FrameLayout.Slot s = slots.get(i);
					// Items are made row-major in makeMaps, so tileY * mapsX + tileX finds the
					// matching tile.
					ItemStack item = items.get(s.tileY() * art.mapsX() + s.tileX());
					world.spawn(new Location(world, s.x(), s.y(), s.z()), ItemFrame.class, frame -> {
						// The second argument forces the facing even if the frame would not
						// normally be allowed to hang there.
						frame.setFacingDirection(target.face(), true);
						frame.setItem(item, false);
					});
				}
				plugin.send(player, "bridge.maps.framed", Placeholder.unparsed("name", payload.name()),
						Placeholder.unparsed("count", Integer.toString(items.size())));
			}
		}));
	}

	/**
	 * Create one configured map item per tile, persist them, and index them under the code. Blocking disk writes run on the
	 * I/O pool; this returns as soon as the items exist.
	 */
	List<ItemStack> makeMaps(World world, String code, String name, MapArt art) {
		List<ItemStack> items = new ArrayList<>(art.mapCount());
		List<Integer> ids = new ArrayList<>(art.mapCount());
		Map<Integer, byte[]> toSave = new LinkedHashMap<>();

		for (int ty = 0; ty < art.mapsY(); ty++) {
			for (int tx = 0; tx < art.mapsX(); tx++) {
				byte[] tile = art.tile(tx, ty);
				MapView map = Bukkit.createMap(world);
				// Registered before configure so a MapInitializeEvent for this id finds the tile.
				tiles.put(map.getId(), tile);
				configure(map, tile);
				ids.add(map.getId());
				toSave.put(map.getId(), tile);

				ItemStack item = new ItemStack(Material.FILLED_MAP);
				MapMeta meta = (MapMeta) item.getItemMeta();
				meta.setMapView(map);
				// Name each map after the build and its grid position.
				meta.displayName(Component.text(name + " (" + (tx + 1) + "," + (ty + 1) + ")"));
				item.setItemMeta(meta);
				items.add(item);
			}
		}

		// Disk writes leave the main thread; the index is written only after every tile file is
		// saved.
		plugin.io().execute(() -> {
			try {
				for (var entry : toSave.entrySet()) {
					store.saveTile(entry.getKey(), entry.getValue());
				}
				store.addToIndex(code, name, art.mapsX(), art.mapsY(), ids);
			} catch (IOException e) {
				// The maps still work in this session; only their survival across a restart is at risk.
				plugin.getLogger().log(Level.WARNING, "Could not save map art of " + code, e);
			}
		});
		plugin.getLogger().info("Map art " + code + ": created maps " + ids);
		return items;
	}

	/** The wall face the player is looking at, or {@code null} if it is not a plain wall face. Bukkit thread only. */
	private static Wall targetWall(Player player) {
		RayTraceResult hit = player.rayTraceBlocks(WALL_REACH);
		if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) {
			return null;
		}
		BlockFace face = hit.getHitBlockFace();
		// Horizontal faces only; a floor or ceiling hit would make layout reject the facing.
		if (face.getModY() != 0 || Math.abs(face.getModX()) + Math.abs(face.getModZ()) != 1) {
			return null; // floor or ceiling: only walls are supported
		}
		return new Wall(hit.getHitBlock(), face);
	}

	/**
	 * Whether every slot can carry a frame of its own: inside the world, in front of a solid wall, and clear of any block
	 * or hanging entity already occupying the frame's block.
	 */
	private static boolean fits(World world, List<FrameLayout.Slot> slots, BlockFace face) {
		for (FrameLayout.Slot s : slots) {
			// The max height is exclusive, so a frame at getMaxHeight() is out of the world.
			if (s.y() < world.getMinHeight() || s.y() >= world.getMaxHeight()) {
				return false;
			}
			if (!world.getBlockAt(s.x(), s.y(), s.z()).isEmpty()) {
				return false; // the frame's own block is occupied
			}
			int[] wall = FrameLayout.wallBehind(s, face.getModX(), face.getModZ());
			if (!world.getBlockAt(wall[0], wall[1], wall[2]).isSolid()) {
				return false; // no solid wall behind the frame
			}
			// Nothing hanging already here (another frame or a painting).
			Location centre = new Location(world, s.x() + 0.5, s.y() + 0.5, s.z() + 0.5);
			// A 0.5 radius around the block centre finds hanging entities in this block only.
			if (!world.getNearbyEntitiesByType(Hanging.class, centre, 0.5).isEmpty()) {
				return false;
			}
		}
		return true;
	}
}

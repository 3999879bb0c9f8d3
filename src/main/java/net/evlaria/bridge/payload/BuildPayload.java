package net.evlaria.bridge.payload;

/**
 * A decoded build. {@code grid} is null for {@link PayloadDecoder.Part#MAP_ART_ONLY};
 * {@code mapArt} is null when the build has none.
 */
public record BuildPayload(String code, String name, BlockGrid grid, MapArt mapArt) {
}

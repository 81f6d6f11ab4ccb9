/*
 * Accessor giving code in this package the chunk map's tracking state and its entity map.
 */
package com.dralevio.tnnet.track;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

/** Mixin bridge exposing the chunk map's tracking state and entity map. */
public interface ChunkMapAccess {
    TrackState tnnet$trackState();
    Int2ObjectMap<?> tnnet$entityMap();
}

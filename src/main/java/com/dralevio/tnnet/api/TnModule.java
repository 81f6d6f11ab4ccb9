/*
 * The contract each module implements: an id, a display title, and an init hook that receives the
 * mod event bus and the physical side.
 */
package com.dralevio.tnnet.api;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;

/**
 * A TN module. In {@link #init} modules register their listeners, payloads
 * and settings (via {@link TnSettings#register}).
 */
public interface TnModule {
    String id();
    String titleRu();

    void init(IEventBus modBus, Dist dist);
}

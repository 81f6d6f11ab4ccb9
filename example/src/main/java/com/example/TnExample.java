// Example mod: stands for the other mods that use TN-Net's API (not part of TN-Net).
package com.example;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("tnexample")
public final class TnExample {
    public TnExample(IEventBus modBus) {
        com.example.dronestat.DroneStat.init(modBus);
        com.example.rover.Rover.init(modBus);
        com.example.track.TrackExample.init(modBus);
        com.example.tick.TickExample.init(modBus);
        com.example.core.CoreExample.init(modBus);
        com.example.servearms.ServeArms.init(modBus);
    }
}

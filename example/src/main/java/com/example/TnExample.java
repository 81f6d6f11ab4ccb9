// Example mod: stands for the other mods that use TN-Net's API (not part of TN-Net).
package com.example;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("tnexample")
public final class TnExample {
    public TnExample(IEventBus modBus) {
        com.example.servearms.ServeArms.init(modBus);
    }
}

/*
 * Starts the shared running mod and checks what startup leaves behind: the mixins applied, a
 * settings file with commented keys for each module, the overview command, and a client that joins
 * and then leaves the server's player list.
 */
package com.dralevio.tnnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.api.TnModule;

import host.ClientMain;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void loaderStartsEveryModuleWithAllMixinsAndWritesSettings() throws Exception {
        // RunningMod.appliedMixins() starts the server on first use, so this line also performs
        // the one-time load.
        assertTrue(RunningMod.appliedMixins() >= 18);
        String settings = Files.readString(RunningMod.dir().resolve("config/tnnet/settings.properties"));
        // Each module must own at least one key of the form id.name that starts a line, which is
        // why the match begins with a newline.
        for (TnModule m : TnNet.MODULES)
            assertTrue(settings.contains("\n" + m.id() + "."), "no settings of module " + m.id());
        assertTrue(settings.contains("# "), "settings carry their comments");
        assertTrue(RunningMod.console("/tnnet").contains("TN-Net: обзор"));
    }

    @Test
    void clientJoinsAndLeaves() throws Exception {
        ClientMain c = RunningMod.join("Joiner");
        assertTrue(RunningMod.console("/tnnet players name").contains("Joiner"));
        assertEquals("disconnected\n", c.console("disconnect"));
        // The player leaves the server's list some time after the client reports the disconnect,
        // so poll for up to five seconds before the final check.
        long until = System.currentTimeMillis() + 5000;
        while (RunningMod.server().server.getPlayerList().getPlayerByName("Joiner") != null && System.currentTimeMillis() < until)
            Thread.sleep(10);
        assertNull(RunningMod.server().server.getPlayerList().getPlayerByName("Joiner"));
    }
}

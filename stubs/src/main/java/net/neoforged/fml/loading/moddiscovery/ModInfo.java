// Stand-in for the loader's net.neoforged.fml.loading.moddiscovery.ModInfo (only what the mod and the host call).
package net.neoforged.fml.loading.moddiscovery;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** One mod's entry as read from a mods.toml or given on the command line. */
public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;

    public ModInfo(String modId, String displayName, String version) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = new DefaultArtifactVersion(version);
    }

    @Override
    public String getModId() { return modId; }

    @Override
    public String getDisplayName() { return displayName; }

    @Override
    public ArtifactVersion getVersion() { return version; }

    @Override
    public String toString() { return modId + " " + version; }
}

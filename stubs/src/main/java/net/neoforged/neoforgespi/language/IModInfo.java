// Stand-in for the loader's net.neoforged.neoforgespi.language.IModInfo (only what the mod and the host call).
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();
}

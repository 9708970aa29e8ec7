// Stand-in for Fabric Loader's ModMetadata: not the real interface.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}

package mc.ardacraft.ardaregions.api;

/**
 * Implemented by other mods and listed under the "arda-regions:api" entrypoint key in their
 * fabric.mod.json. onApiReady runs once, during ArdaRegions' initialization.
 */
public interface ArdaRegionsApiEntrypoint {

    void onApiReady(ArdaRegionsAPI api);
}

/*
 * Registers console-printing listeners on five API events and prints the region list twice. Every
 * line starts with PREFIX, and regions are formatted by describe. The lambdas capture the api
 * passed to onApiReady, so later listings and the discovery count are read through that same
 * object.
 */
package example.ardaregions;

import java.util.Collection;

import mc.ardacraft.ardaregions.api.ArdaRegionsAPI;
import mc.ardacraft.ardaregions.api.ArdaRegionsApiEntrypoint;
import mc.ardacraft.ardaregions.api.data.ApiRegion;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * A small mod using the ArdaRegions API: it lists the regions and prints every region event.
 * onApiReady runs while the mods initialise, before the server has loaded its regions, so the
 * list is printed again once the server has started.
 */
public class ExampleApiUser implements ArdaRegionsApiEntrypoint {
    private static final String PREFIX = "[ArdaRegions example] ";

    @Override
    public void onApiReady(ArdaRegionsAPI api) {
        printRegions(api, "API ready");
        // Runs after the server has started and prints a fresh listing through the captured api.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> printRegions(api, "Server started"));

        api.getRegionCreatedEvent().register(region -> System.out.println(PREFIX + "Created " + describe(region)));
        // When oldRegion is null, only the new region is described, e.g. Updated r1 "Rohan", 1
        // polygon(s).
        api.getRegionUpdatedEvent().register((oldRegion, newRegion) -> System.out.println(PREFIX + "Updated "
                + describe(newRegion) + (oldRegion != null ? ", was " + describe(oldRegion) : "")));
        api.getRegionDeletedEvent().register(regionId -> System.out.println(PREFIX + "Deleted " + regionId));
        api.getRegionDiscoveredEvent().register((playerId, regionId) -> System.out.println(PREFIX + "Player " + playerId
                + " discovered " + regionId + " (" + api.getExplorationAPI().getDiscoveryCount(playerId) + " discovered so far)"));
        // A null or empty description prints just the id and name, with no trailing dash.
        api.getClientDiscoveryPopupEvent().register((regionId, regionName, description) -> System.out.println(PREFIX
                + "Discovery popup for " + regionId + ": " + regionName + (description == null || description.isEmpty() ? "" : " - " + description)));
    }

    private static void printRegions(ArdaRegionsAPI api, String when) {
        Collection<ApiRegion> regions = api.getRegionAPI().getAllRegions();
        // With no regions, only this header line, ending in 0 region(s), is printed.
        System.out.println(PREFIX + when + ": " + regions.size() + " region(s)");
        for (ApiRegion region : regions) {
            System.out.println(PREFIX + "  " + describe(region));
        }
    }

    private static String describe(ApiRegion region) {
        // For example, id shire, name The Shire, parent eriador and two polygons give: shire "The
        // Shire" in eriador, 2 polygon(s). A null parent drops the " in" part.
        return region.getId() + " \"" + region.getName() + "\""
                + (region.getParentId() != null ? " in " + region.getParentId() : "")
                + ", " + region.getPolygons().size() + " polygon(s)";
    }
}

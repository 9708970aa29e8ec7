/*
 * Builds the client-side objects once when the mod starts and connects them to game events:
 * network handling, the world renderer, client commands, a per-tick update and HUD drawing. The
 * region manager is created before the HUD because the HUD is constructed with it, and both share
 * that one instance. The static getters hand these objects to other client code and return null if
 * called before onInitializeClient has run.
 */
package mc.ardacraft.ardaregions.client;

import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.command.RegionMapCommand;
import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.render.RegionHUD;
import mc.ardacraft.ardaregions.client.render.RegionWorldRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class ArdaRegionsClient implements ClientModInitializer {
    private static ClientRegionManager regionManager;
    private static RegionHUD regionHUD;
    private static RegionWorldRenderer regionWorldRenderer;
    private static class_638 lastWorld;
    private static ClientTileCache globalTileCache;
    
    @Override
    public void onInitializeClient() {
        class_310 client = class_310.method_1551();
        regionManager = new ClientRegionManager();
        regionHUD = new RegionHUD(client, regionManager);
        regionWorldRenderer = new RegionWorldRenderer(client);
        
        // Inicializar cache global de tiles
        globalTileCache = new ClientTileCache();
        
        // Register network handler
        ClientNetworkHandler.register();
        
        // Register world renderer
        regionWorldRenderer.register();
        
        // Register client commands
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // A failure while registering commands is logged with its message only and does not
            // stop the remaining registration.
            try {
                RegionMapCommand.register(dispatcher);
            } catch (Exception e) {
                System.err.println("[ArdaRegions Client] ERROR registering client commands: " + e.getMessage());
            }
        });
        
        // Tick handler - update region manager
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            class_638 currentWorld = mc.field_1687;
            if (currentWorld != lastWorld) {
                lastWorld = currentWorld;
            }
            
            // Update region manager (silently)
            if (mc.field_1724 != null && mc.field_1687 != null) {
                // Runs only when both field_1724 and field_1687 are set; the manager also skips
                // most ticks itself and does nothing when it holds no regions.
                regionManager.tick();
            }
            
            // Update map command
            RegionMapCommand.tick(mc);
        });
        
        // Register HUD render callback
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> {
            // Draws the HUD every frame and passes tickDelta straight through.
            regionHUD.render(drawContext, tickDelta);
        });
    }
    
    /**
     * Null until onInitializeClient has run; the other getters behave the same way.
     */
    public static ClientRegionManager getRegionManager() {
        return regionManager;
    }
    
    public static RegionHUD getRegionHUD() {
        return regionHUD;
    }
    
    public static RegionWorldRenderer getRegionWorldRenderer() {
        return regionWorldRenderer;
    }
    
    public static ClientTileCache getGlobalTileCache() {
        return globalTileCache;
    }
}

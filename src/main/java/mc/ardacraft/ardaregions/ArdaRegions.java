package mc.ardacraft.ardaregions;

import mc.ardacraft.ardaregions.api.ArdaRegionsAPI;
import mc.ardacraft.ardaregions.api.ArdaRegionsAPIImpl;
import mc.ardacraft.ardaregions.api.ArdaRegionsApiEntrypoint;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.server.command.ProcessTilesCommand;
import mc.ardacraft.ardaregions.server.network.ServerNetworkHandler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Mod entry point. onInitialize sets up the API before registerApiEntrypoints, so each onApiReady
 * callback gets an initialized instance. Keep that order.
 */
public class ArdaRegions implements ModInitializer {
    public static final String MOD_ID = "arda-regions";
    public static final String MOD_NAME = "ArdaRegions";
    
    @Override
    public void onInitialize() {
        // Inicializar o gerenciador de regiões
        ServerRegionManager.initialize();
        
        // Registrar handlers de rede do servidor
        ServerNetworkHandler.register();
        
        // Registrar comandos
        ProcessTilesCommand.register();
        
        // Inicializar API
        ArdaRegionsAPIImpl.initialize();
        
        // Registrar entrypoints da API para outros mods
        registerApiEntrypoints();
    }
    
    /**
     * Registra todos os entrypoints da API encontrados no ambiente do Fabric.
     * Chama onApiReady() em cada entrypoint encontrado.
     */
    private void registerApiEntrypoints() {
        FabricLoader.getInstance().getEntrypointContainers("arda-regions:api", ArdaRegionsApiEntrypoint.class)
            .forEach(entrypoint -> {
                // Each entrypoint has its own try, so an exception from one mod is logged and the
                // remaining entrypoints still run.
                try {
                    // ArdaRegionsAPI.getInstance() throws IllegalStateException before
                    // initialize() has run, so that case lands in the catch below.
                    ArdaRegionsAPI api = ArdaRegionsAPI.getInstance();
                    entrypoint.getEntrypoint().onApiReady(api);
                } catch (Exception e) {
                    System.err.println("[ArdaRegions] Error registering API entrypoint from mod " + 
                        entrypoint.getProvider().getMetadata().getId() + ": " + e.getMessage());
                }
            });
    }
    
    /**
     * Obtém o gerenciador de regiões
     */
    public static ServerRegionManager getRegionManager() {
        return ServerRegionManager.getInstance();
    }
}

/*
 * Decides which execution domains a proxied plant endpoint may run in, from either an explicit
 * list of domains or a PlantProxyConfig. The game tick domain is allowed regardless of the list,
 * so the list only governs the other domains.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;

public final class PlantProxyBinding implements EndpointRuntimeBinding {
    /**
     * Holds the array exactly as given to the constructor; allowing stores its varargs array
     * directly.
     */
    private final ExecutionDomain[] allowedDomains;

    private PlantProxyBinding(ExecutionDomain[] allowedDomains) {
        this.allowedDomains = allowedDomains;
    }

    public static PlantProxyBinding allowing(ExecutionDomain... domains) {
        return new PlantProxyBinding(domains);
    }

    public static PlantProxyBinding from(PlantProxyConfig config) {
        // A null config is treated as PlantProxyConfig.empty().
        PlantProxyConfig safe = config == null ? PlantProxyConfig.empty() : config;
        return new PlantProxyBinding(safe.supportedDomains().toArray(ExecutionDomain[]::new));
    }

    @Override
    public boolean allowDomain(ExecutionDomain domain) {
        // A null domain is resolved to GAME_TICK and therefore allowed. For any other domain, a
        // linear scan accepts it only if it appears in the array. Duplicates are harmless, and an
        // empty array allows the game tick alone.
        ExecutionDomain resolved = domain == null ? ExecutionDomain.GAME_TICK : domain;
        if (resolved == ExecutionDomain.GAME_TICK) {
            return true;
        }
        for (ExecutionDomain d : allowedDomains) {
            if (d == resolved) {
                return true;
            }
        }
        return false;
    }
}

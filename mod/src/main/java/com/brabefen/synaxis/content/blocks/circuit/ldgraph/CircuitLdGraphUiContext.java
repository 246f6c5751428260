/*
 * Carries a supplier for the bus catalog used by circuit node UIs, turning a null supplier or a
 * null result into BusUiCatalog.EMPTY. busCatalog calls the supplier on each use, so it returns
 * whatever catalog is current.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiCatalog;

import java.util.function.Supplier;

public record CircuitLdGraphUiContext(Supplier<BusUiCatalog> busCatalogSupplier) {
    public static final CircuitLdGraphUiContext EMPTY = new CircuitLdGraphUiContext(() -> BusUiCatalog.EMPTY);

    public CircuitLdGraphUiContext {
        busCatalogSupplier = busCatalogSupplier == null ? () -> BusUiCatalog.EMPTY : busCatalogSupplier;
    }

    public BusUiCatalog busCatalog() {
        BusUiCatalog catalog = busCatalogSupplier.get();
        return catalog == null ? BusUiCatalog.EMPTY : catalog;
    }
}

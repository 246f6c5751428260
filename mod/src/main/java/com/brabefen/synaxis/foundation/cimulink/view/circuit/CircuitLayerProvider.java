/*
 * Supplies circuit layer views by path to a consumer callback; close does nothing unless an
 * implementation overrides it.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import java.util.function.Consumer;

public interface CircuitLayerProvider extends AutoCloseable {
    void request(CircuitLayerPath path, Consumer<CimulinkCircuitLayerView> consumer);

    @Override
    default void close() throws Exception {}
}

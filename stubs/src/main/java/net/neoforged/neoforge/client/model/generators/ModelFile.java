// Stand-in for NeoForge's net.neoforged.neoforge.client.model.generators.ModelFile: a plain replacement written from this program's callers.
package net.neoforged.neoforge.client.model.generators;

/**
 * A block or item model file that data generation refers to. Where it lies is kept by whoever
 * hands it out.
 */
public abstract class ModelFile {
    protected ModelFile() {
    }
}

// Stand-in for NeoForge/FML: net.neoforged.neoforge.client.model.generators.ModelFile, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.client.model.generators;

public class ModelFile {
}

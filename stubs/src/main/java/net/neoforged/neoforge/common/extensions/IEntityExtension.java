// Stand-in for NeoForge/FML: net.neoforged.neoforge.common.extensions.IEntityExtension, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.common.extensions;

public interface IEntityExtension {
}

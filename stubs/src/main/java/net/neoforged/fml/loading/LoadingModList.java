// Stand-in for NeoForge/FML: net.neoforged.fml.loading.LoadingModList, a plain placeholder written from this program's callers.
package net.neoforged.fml.loading;

public class LoadingModList {
}

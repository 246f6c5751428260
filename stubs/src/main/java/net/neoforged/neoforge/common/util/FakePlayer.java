// Stand-in for NeoForge/FML: net.neoforged.neoforge.common.util.FakePlayer, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}

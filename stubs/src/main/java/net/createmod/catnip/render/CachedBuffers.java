// Stand-in for Catnip/Ponder: net.createmod.catnip.render.CachedBuffers, a plain placeholder written from this program's callers.
package net.createmod.catnip.render;

public class CachedBuffers {
}

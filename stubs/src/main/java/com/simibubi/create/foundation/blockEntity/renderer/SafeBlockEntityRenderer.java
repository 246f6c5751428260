// Stand-in for Create: com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.blockEntity.renderer;

public class SafeBlockEntityRenderer {
}

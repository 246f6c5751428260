// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.client.shader.LDLibRenderTypes, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.client.shader;

public class LDLibRenderTypes {
}

// Stand-in for Create: com.simibubi.create.AllSpecialTextures, a plain placeholder written from this program's callers.
package com.simibubi.create;

public class AllSpecialTextures {
}

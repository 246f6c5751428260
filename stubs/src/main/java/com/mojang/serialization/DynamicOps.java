// Stand-in for Mojang DataFixerUpper: com.mojang.serialization.DynamicOps, a plain placeholder written from this program's callers.
package com.mojang.serialization;

public class DynamicOps {
}

// Stand-in for Create: com.simibubi.create.foundation.block.IBE, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.block;

public interface IBE {
}

// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BlockEntityBehaviour {
}

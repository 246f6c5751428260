// Stand-in for Create: com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour, a plain placeholder written from this program's callers.
package com.simibubi.create.content.fluids.transfer;

public class FluidDrainingBehaviour {
}

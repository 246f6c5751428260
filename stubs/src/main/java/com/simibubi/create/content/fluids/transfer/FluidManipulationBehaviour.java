// Stand-in for Create: com.simibubi.create.content.fluids.transfer.FluidManipulationBehaviour, a plain placeholder written from this program's callers.
package com.simibubi.create.content.fluids.transfer;

public class FluidManipulationBehaviour {
}

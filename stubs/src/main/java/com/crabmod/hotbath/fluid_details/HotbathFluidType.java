// Stand-in for the mod com.crabmod.hotbath: com.crabmod.hotbath.fluid_details.HotbathFluidType, a plain placeholder written from this program's callers.
package com.crabmod.hotbath.fluid_details;

public class HotbathFluidType {
}

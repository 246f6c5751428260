// Stand-in for Create: com.simibubi.create.content.kinetics.transmission.SplitShaftRenderer, a plain placeholder written from this program's callers.
package com.simibubi.create.content.kinetics.transmission;

public class SplitShaftRenderer {
}

// Stand-in for Create: com.simibubi.create.content.kinetics.transmission.SplitShaftVisual, a plain placeholder written from this program's callers.
package com.simibubi.create.content.kinetics.transmission;

public class SplitShaftVisual {
}

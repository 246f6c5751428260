// Stand-in for Create: com.simibubi.create.content.kinetics.base.DirectionalKineticBlock, a plain placeholder written from this program's callers.
package com.simibubi.create.content.kinetics.base;

public class DirectionalKineticBlock {
}

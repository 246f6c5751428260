// Stand-in for Create: com.simibubi.create.content.fluids.spout.SpoutBlockEntity, a plain placeholder written from this program's callers.
package com.simibubi.create.content.fluids.spout;

public class SpoutBlockEntity {
}

// Stand-in for Create: com.simibubi.create.content.contraptions.bearing.BearingBlock, a plain placeholder written from this program's callers.
package com.simibubi.create.content.contraptions.bearing;

public class BearingBlock {
}

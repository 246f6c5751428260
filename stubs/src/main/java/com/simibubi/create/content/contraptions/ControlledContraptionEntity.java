// Stand-in for Create: com.simibubi.create.content.contraptions.ControlledContraptionEntity, a plain placeholder written from this program's callers.
package com.simibubi.create.content.contraptions;

public class ControlledContraptionEntity {
}

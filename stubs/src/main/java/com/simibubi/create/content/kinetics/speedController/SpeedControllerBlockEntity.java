// Stand-in for Create: com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity, a plain placeholder written from this program's callers.
package com.simibubi.create.content.kinetics.speedController;

public class SpeedControllerBlockEntity {
}

// Stand-in for Create: com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity, a plain placeholder written from this program's callers.
package com.simibubi.create.content.kinetics.gauge;

public class SpeedGaugeBlockEntity {
}

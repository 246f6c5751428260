// Stand-in for the mod dev.simulated_team.simulated: dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity, a plain placeholder written from this program's callers.
package dev.simulated_team.simulated.content.blocks.velocity_sensor;

public class VelocitySensorBlockEntity {
}

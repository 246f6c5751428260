// Stand-in for the mod dev.simulated_team.simulated: dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity, a plain placeholder written from this program's callers.
package dev.simulated_team.simulated.content.blocks.gimbal_sensor;

public class GimbalSensorBlockEntity {
}

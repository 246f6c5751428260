// Stand-in for the mod dev.simulated_team.simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity, a plain placeholder written from this program's callers.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

public class SwivelBearingBlockEntity {
}

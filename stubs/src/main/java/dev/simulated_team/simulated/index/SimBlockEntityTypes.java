// Stand-in for the mod dev.simulated_team.simulated: dev.simulated_team.simulated.index.SimBlockEntityTypes, a plain placeholder written from this program's callers.
package dev.simulated_team.simulated.index;

public class SimBlockEntityTypes {
}

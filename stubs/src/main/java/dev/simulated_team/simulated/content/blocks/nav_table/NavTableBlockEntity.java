// Stand-in for the mod dev.simulated_team.simulated: dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity, a plain placeholder written from this program's callers.
package dev.simulated_team.simulated.content.blocks.nav_table;

public class NavTableBlockEntity {
}

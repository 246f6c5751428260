// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputContext: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.client.input;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** A press of the blueprint tool: who, with which hand, and what kind. */
public record BlueprintToolInputContext(Player player, InteractionHand hand, BlueprintToolInputIntent intent) {
}

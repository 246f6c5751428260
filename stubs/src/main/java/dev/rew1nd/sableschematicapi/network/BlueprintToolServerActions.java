// Stand-in for the Sable schematic API: dev.rew1nd.sableschematicapi.network.BlueprintToolServerActions, a plain placeholder written from this program's callers.
package dev.rew1nd.sableschematicapi.network;

public class BlueprintToolServerActions {
}

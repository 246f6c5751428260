// Stand-in for the Sable schematic API: dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputIntent, a plain placeholder written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.client.input;

public class BlueprintToolInputIntent {
}

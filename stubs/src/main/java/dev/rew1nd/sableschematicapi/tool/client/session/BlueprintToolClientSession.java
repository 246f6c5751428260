// Stand-in for the Sable schematic API: dev.rew1nd.sableschematicapi.tool.client.session.BlueprintToolClientSession, a plain placeholder written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.client.session;

public class BlueprintToolClientSession {
}

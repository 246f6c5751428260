// Stand-in for the Sable schematic API: dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderInputIntent, a plain placeholder written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder.client;

public class HoneyWelderInputIntent {
}

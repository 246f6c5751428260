// Stand-in for the Sable schematic API: dev.rew1nd.sableschematicapi.survival.honeywelder.client.HoneyWelderClientSession, a plain placeholder written from this program's callers.
package dev.rew1nd.sableschematicapi.survival.honeywelder.client;

public class HoneyWelderClientSession {
}

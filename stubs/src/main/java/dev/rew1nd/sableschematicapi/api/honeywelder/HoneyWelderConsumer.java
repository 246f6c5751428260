// Stand-in for the Sable schematic API: dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderConsumer, a plain placeholder written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder;

public interface HoneyWelderConsumer {
}

// Stand-in for the Sable schematic API: dev.rew1nd.sableschematicapi.tool.ui.BlueprintToolUiKit, a plain placeholder written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.ui;

public class BlueprintToolUiKit {
}

// Stand-in for Create: com.simibubi.create.api.behaviour.spouting.BlockSpoutingBehaviour, a plain placeholder written from this program's callers.
package com.simibubi.create.api.behaviour.spouting;

public interface BlockSpoutingBehaviour {
}

// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

public class ScrollValueBehaviour {
}

// Stand-in for Create: com.simibubi.create.content.contraptions.render.ContraptionVisual, a plain placeholder written from this program's callers.
package com.simibubi.create.content.contraptions.render;

public class ContraptionVisual {
}

// Stand-in for Create: com.simibubi.create.content.redstone.link.IRedstoneLinkable, a plain placeholder written from this program's callers.
package com.simibubi.create.content.redstone.link;

public interface IRedstoneLinkable {
}

// Stand-in for Create: com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler, a plain placeholder written from this program's callers.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkNetworkHandler {
}

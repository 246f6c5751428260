// Stand-in for the mod com.github.ysbbbbbb: com.github.ysbbbbbb.kaleidoscopedoll.block.DollMachineBlock, a plain placeholder written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopedoll.block;

public class DollMachineBlock {
}

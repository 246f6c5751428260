// Stand-in for the mod com.github.ysbbbbbb: com.github.ysbbbbbb.kaleidoscopedoll.init.ModItems, a plain placeholder written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopedoll.init;

public class ModItems {
}

// Stand-in for the mod com.github.ysbbbbbb: com.github.ysbbbbbb.kaleidoscopecookery.init.ModTrigger, a plain placeholder written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopecookery.init;

public class ModTrigger {
}

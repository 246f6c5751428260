// Stand-in for the mod com.github.ysbbbbbb: com.github.ysbbbbbb.kaleidoscopecookery.advancements.critereon.ModEventTrigger, a plain placeholder written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopecookery.advancements.critereon;

public class ModEventTrigger {
}

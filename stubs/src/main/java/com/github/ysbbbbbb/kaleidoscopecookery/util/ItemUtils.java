// Stand-in for the mod com.github.ysbbbbbb: com.github.ysbbbbbb.kaleidoscopecookery.util.ItemUtils, a plain placeholder written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopecookery.util;

public class ItemUtils {
}

// Stand-in for the mod com.github.ysbbbbbb: com.github.ysbbbbbb.kaleidoscopecookery.item.TransmutationLunchBagItem, a plain placeholder written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopecookery.item;

public class TransmutationLunchBagItem {
}

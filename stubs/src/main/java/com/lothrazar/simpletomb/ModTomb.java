// Stand-in for the mod com.lothrazar.simpletomb: com.lothrazar.simpletomb.ModTomb, a plain placeholder written from this program's callers.
package com.lothrazar.simpletomb;

public class ModTomb {
}

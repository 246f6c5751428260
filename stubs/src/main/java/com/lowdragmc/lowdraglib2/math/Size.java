// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.math.Size, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.math;

public class Size {
}

// Stand-in for Create: com.simibubi.create.AllSoundEvents, a plain placeholder written from this program's callers.
package com.simibubi.create;

public class AllSoundEvents {
}

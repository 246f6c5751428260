// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension: a plain replacement written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class implementing ILittleMaid that the mod should find and call. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LittleMaidExtension {
}

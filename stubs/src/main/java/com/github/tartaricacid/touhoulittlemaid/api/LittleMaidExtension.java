// Stand-in for the mod com.github.tartaricacid: com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension, a plain placeholder written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.api;

public @interface LittleMaidExtension {
}

// Stand-in for the mod com.github.tartaricacid: com.github.tartaricacid.touhoulittlemaid.init.InitItems, a plain placeholder written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.init;

public class InitItems {
}

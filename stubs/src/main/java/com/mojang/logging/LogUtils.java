// Stand-in for Mojang logging: com.mojang.logging.LogUtils, a plain placeholder written from this program's callers.
package com.mojang.logging;

public class LogUtils {
}

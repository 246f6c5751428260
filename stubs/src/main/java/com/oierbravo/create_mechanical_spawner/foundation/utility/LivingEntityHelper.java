// Stand-in for the mod com.oierbravo.create_mechanical_spawner: com.oierbravo.create_mechanical_spawner.foundation.utility.LivingEntityHelper, a plain placeholder written from this program's callers.
package com.oierbravo.create_mechanical_spawner.foundation.utility;

public class LivingEntityHelper {
}

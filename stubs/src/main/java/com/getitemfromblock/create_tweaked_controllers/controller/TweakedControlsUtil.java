// Stand-in for the mod com.getitemfromblock.create_tweaked_controllers: com.getitemfromblock.create_tweaked_controllers.controller.TweakedControlsUtil, a plain placeholder written from this program's callers.
package com.getitemfromblock.create_tweaked_controllers.controller;

public class TweakedControlsUtil {
}

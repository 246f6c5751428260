// Stand-in for the mod com.lothrazar.simpletomb: com.lothrazar.simpletomb.event.PlayerTombEvents, a plain placeholder written from this program's callers.
package com.lothrazar.simpletomb.event;

public class PlayerTombEvents {
}

// Stand-in for the mod com.lothrazar.simpletomb: com.lothrazar.simpletomb.data.PlayerTombRecords, a plain placeholder written from this program's callers.
package com.lothrazar.simpletomb.data;

public class PlayerTombRecords {
}

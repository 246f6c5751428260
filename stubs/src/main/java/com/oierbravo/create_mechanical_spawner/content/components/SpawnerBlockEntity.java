// Stand-in for the mod com.oierbravo.create_mechanical_spawner: com.oierbravo.create_mechanical_spawner.content.components.SpawnerBlockEntity, a plain placeholder written from this program's callers.
package com.oierbravo.create_mechanical_spawner.content.components;

public class SpawnerBlockEntity {
}

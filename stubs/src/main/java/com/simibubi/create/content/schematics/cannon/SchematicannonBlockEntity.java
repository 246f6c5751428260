// Stand-in for Create: com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity, a plain placeholder written from this program's callers.
package com.simibubi.create.content.schematics.cannon;

public class SchematicannonBlockEntity {
}

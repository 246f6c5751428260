// Stand-in for Create: com.simibubi.create.foundation.blockEntity.SmartBlockEntity, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.blockEntity;

public class SmartBlockEntity {
}

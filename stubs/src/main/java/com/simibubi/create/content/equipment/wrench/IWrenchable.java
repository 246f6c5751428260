// Stand-in for Create: com.simibubi.create.content.equipment.wrench.IWrenchable, a plain placeholder written from this program's callers.
package com.simibubi.create.content.equipment.wrench;

public interface IWrenchable {
}

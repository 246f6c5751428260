// Stand-in for Create: com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation, a plain placeholder written from this program's callers.
package com.simibubi.create.api.equipment.goggles;

public interface IHaveGoggleInformation {
}

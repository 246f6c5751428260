// Stand-in for the mod top.theillusivec4.curios: top.theillusivec4.curios.api.type.capability.ICurioItem, a plain placeholder written from this program's callers.
package top.theillusivec4.curios.api.type.capability;

public interface ICurioItem {
}

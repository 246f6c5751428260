/*
 * Decides which optional mixins apply, based on which companion mods are present when the mixin
 * config loads. The loader calls onLoad first, which records both mod checks in fields, and
 * shouldApplyMixin then reads those fields for each mixin class name. Mixins not named here always
 * apply. The remaining hooks do nothing, and the null returns leave the refmap and the mixin list
 * to the config file.
 */
package com.brabefen.synaxis.mixin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class SynaxisMixinPlugin implements IMixinConfigPlugin {
    private static final String DBWA_MOD_ID = "drivebywire";
    private static final String CREATE_TWEAKED_CONTROLLERS_MOD_ID = "create_tweaked_controllers";
    private static final String CONTROLLER_WIRE_SIGNAL_GETTER_MIXIN =
            "com.brabefen.synaxis.mixin.controllerwire.MixinSignalGetter";
    private static final String DBWA_COMPAT_MIXIN =
            "com.brabefen.synaxis.mixin.compat.drivebywire.MixinWireRedstoneCompat";
    private static final String DBWA_SERVER_LEVEL_SIGNAL_MIXIN =
            "com.brabefen.synaxis.mixin.compat.drivebywire.MixinDbwaServerLevelSignal";
    private static final String TWEAK_CONTROLLER_CLIENT_MIXIN =
            "com.brabefen.synaxis.mixin.compat.tweak.MixinTweakedControllerClientHandler";
    private static final String TWEAK_CONTROLLER_BUTTON_MIXIN =
            "com.brabefen.synaxis.mixin.compat.tweak.MixinTweakedLinkedControllerButtonPacket";

    /**
     * Set only in onLoad, so shouldApplyMixin relies on onLoad having run first; before that, both
     * flags read false.
     */
    private boolean driveByWireLoaded;
    private boolean createTweakedControllersLoaded;

    @Override
    public void onLoad(String mixinPackage) {
        // Checked once per load, so the gating stays fixed for the rest of the session.
        driveByWireLoaded = isModLoaded(DBWA_MOD_ID);
        createTweakedControllersLoaded = isModLoaded(CREATE_TWEAKED_CONTROLLERS_MOD_ID);
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The controller-wire signal getter applies only without Drive By Wire.
        // The DBWA compat mixins below apply only with it, so the two paths never run together.
        if (CONTROLLER_WIRE_SIGNAL_GETTER_MIXIN.equals(mixinClassName)) {
            return !driveByWireLoaded;
        }

        if (DBWA_COMPAT_MIXIN.equals(mixinClassName)
                || DBWA_SERVER_LEVEL_SIGNAL_MIXIN.equals(mixinClassName)) {
            return driveByWireLoaded;
        }

        // Both tweak mixins target classes of that mod and use its types, so they apply only when
        // it is present.
        if (TWEAK_CONTROLLER_CLIENT_MIXIN.equals(mixinClassName)
                || TWEAK_CONTROLLER_BUTTON_MIXIN.equals(mixinClassName)) {
            return createTweakedControllersLoaded;
        }

        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName,
                          ClassNode targetClass,
                          String mixinClassName,
                          IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName,
                          ClassNode targetClass,
                          String mixinClassName,
                          IMixinInfo mixinInfo) {
    }

    /**
     * Looks up the mod through the loading mod list reflectively: get returns the list, and a
     * non-null mod file for the id means the mod is loaded. Any reflective or runtime failure,
     * including the class being absent, counts as not loaded. That turns off the Drive By Wire and
     * tweak mixins and turns on the controller-wire getter.
     */
    private static boolean isModLoaded(String modId) {
        try {
            Class<?> loadingModListClass = Class.forName("net.neoforged.fml.loading.LoadingModList");
            Method get = loadingModListClass.getMethod("get");
            Object loadingModList = get.invoke(null);
            Method getModFileById = loadingModListClass.getMethod("getModFileById", String.class);
            return getModFileById.invoke(loadingModList, modId) != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}

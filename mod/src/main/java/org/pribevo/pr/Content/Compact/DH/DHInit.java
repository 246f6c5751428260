/*
 * Checks once, during class initialisation, whether the distanthorizons mod is in the loading mod
 * list.
 */
package org.pribevo.pr.Content.Compact.DH;

import net.neoforged.fml.loading.LoadingModList;

public class DHInit {

    private static boolean doModExist(String modId) {
        return LoadingModList.get().getModFileById(modId) != null;
    }

    public static final boolean isDHExist = doModExist("distanthorizons");
}

/*
 * Converts block and sub-level references both ways between the Sable blueprint API records and
 * the local Synaxis records, field by field. Going into the Synaxis records runs their constructor
 * checks, so a negative sub-level id or a null source UUID throws IllegalArgumentException there.
 */
package com.brabefen.synaxis.compat.sableblueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSubLevelRef;

public final class SableBlueprintRefs {
    private SableBlueprintRefs() {
    }

    public static SynaxisBlueprintBlockRef fromApi(BlueprintBlockRef ref) {
        // A null local position from the API becomes BlockPos.ZERO, because of the Synaxis
        // record's constructor.
        return new SynaxisBlueprintBlockRef(ref.subLevelId(), ref.localPos());
    }

    public static BlueprintBlockRef toApi(SynaxisBlueprintBlockRef ref) {
        return new BlueprintBlockRef(ref.subLevelId(), ref.localPos());
    }

    public static SynaxisBlueprintSubLevelRef fromApi(BlueprintSubLevelRef ref) {
        return new SynaxisBlueprintSubLevelRef(ref.subLevelId(), ref.sourceUuid());
    }

    public static BlueprintSubLevelRef toApi(SynaxisBlueprintSubLevelRef ref) {
        return new BlueprintSubLevelRef(ref.subLevelId(), ref.sourceUuid());
    }
}

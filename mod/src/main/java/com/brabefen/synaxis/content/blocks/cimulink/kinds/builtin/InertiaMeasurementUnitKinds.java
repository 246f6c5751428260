/*
 * Declares the inertia measurement unit endpoint kind, whose only setting is the boolean flag
 * transform_to_local. The flag is persisted, editable and synced to the UI. The state field, a
 * generic set-field command and a toggle on the control page are all wired to that one key, and
 * the component config is built from the flag alone.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitConfig;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;

public final class InertiaMeasurementUnitKinds {
    
    /**
     * New blocks start with the flag off.
     */
    public static final StateKey<Boolean> TRANSFORM_TO_LOCAL = StateKey.bool(Synaxis.id("cimulink/imu/transform_to_local"), false);
    public static final CommandKey<Boolean> SET_TRANSFORM_TO_LOCAL = CommandKey.fromState(Synaxis.id("cimulink/imu/set_transform_to_local"), TRANSFORM_TO_LOCAL);
    
    public static final CimulinkEndpointBlockKind IMU = CimulinkKindSupport.configurable(
            "cimulink_imu",
            "Inertia Measurement Unit",
            CimulinkKindSupport.minecraftTexture("block/copper_block"),
            InertiaMeasurementUnitComponent.ID,
            EndpointRuntimeBinding.allowing(
                    ExecutionDomain.PHYSICS_SUBSTEP_READONLY,
                    ExecutionDomain.PHYSICS_SUBSTEP_CONTROL
            ),
            InertiaMeasurementUnitKinds::imuConfig,
            InertiaMeasurementUnitKinds::defineImuState,
            InertiaMeasurementUnitKinds::defineImuCommands,
            InertiaMeasurementUnitKinds::defineImuUi
    );

    private InertiaMeasurementUnitKinds() {
    }

    /**
     * The flag is read from the entity on each call, so the config reflects the value stored at
     * that moment.
     */
    private static InertiaMeasurementUnitConfig imuConfig(CimulinkEndpointBlockEntity entity) {
        return new InertiaMeasurementUnitConfig(entity.getState(TRANSFORM_TO_LOCAL));
    }

    private static void defineImuState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(TRANSFORM_TO_LOCAL).persistent().editable().sync(SyncTarget.UI), TRANSFORM_TO_LOCAL);
    }

    private static void defineImuCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        // A generic set-field handler is enough here because this kind has a single field and no
        // other field to keep consistent with it.
        commands.registerSetField(SET_TRANSFORM_TO_LOCAL, TRANSFORM_TO_LOCAL);
    }

    private static void defineImuUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        // The toggle sends its changes through SET_TRANSFORM_TO_LOCAL, which is bound to the same
        // key as the state field.
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("measurement", SynaxisUiText.text("cimulink.imu.group.measurement"))
                .toggle(TRANSFORM_TO_LOCAL)
                .id("transform_to_local")
                .label(SynaxisUiText.text("cimulink.imu.field.transform_to_local"))
                .labelTooltipKey("cimulink.imu.field.transform_to_local.label_tooltip")
                .valueTooltipKey("cimulink.imu.field.transform_to_local.value_tooltip")
                .command(SET_TRANSFORM_TO_LOCAL);
    }

}

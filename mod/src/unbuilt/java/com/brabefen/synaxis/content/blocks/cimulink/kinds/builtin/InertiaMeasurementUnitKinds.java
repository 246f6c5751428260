/*
 * Defines the inertia measurement unit endpoint kind, allowed to run in the read-only and control
 * physics substep domains. Its state is an editable device name and a transform-to-local flag. The
 * config handed to the component pairs the entity id with that flag. Each field has a plain set
 * command and a control on a settings page.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitConfig;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;

public final class InertiaMeasurementUnitKinds {
    public static final StateKey<Boolean> TRANSFORM_TO_LOCAL = StateKey.bool(Synaxis.id("cimulink/imu/transform_to_local"), false);
    public static final CommandKey<Boolean> SET_TRANSFORM_TO_LOCAL = CommandKey.fromState(Synaxis.id("cimulink/imu/set_transform_to_local"), TRANSFORM_TO_LOCAL);
    public static final CimulinkEndpointBlockKind IMU = CimulinkKindSupport.configurable(
            "cimulink_imu",
            "Inertia Measurement Unit",
            CimulinkKindSupport.minecraftTexture("block/copper_block"),
            InertiaMeasurementUnitComponent.ID,
            EndpointRuntimeBinding.allowing(ExecutionDomain.PHYSICS_SUBSTEP_READONLY, ExecutionDomain.PHYSICS_SUBSTEP_CONTROL),
            InertiaMeasurementUnitKinds::imuConfig,
            InertiaMeasurementUnitKinds::defineImuState,
            InertiaMeasurementUnitKinds::defineImuCommands,
            InertiaMeasurementUnitKinds::defineImuUi
    );

    private InertiaMeasurementUnitKinds() {
    }

    /**
     * The entity id comes from the block entity itself and is not part of the editable state.
     */
    private static InertiaMeasurementUnitConfig imuConfig(CimulinkEndpointBlockEntity entity) {
        return new InertiaMeasurementUnitConfig(entity.id(), entity.getState(TRANSFORM_TO_LOCAL));
    }

    private static void defineImuState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        // The device name is bound with its own getter and setter instead of bindConfig. The
        // getter reads the config value through configValueOr, with the kind's display name as
        // fallback. The setter stores the value through sanitizeDisplayName. The validator rejects
        // null and blank names, and REPLICA_ONLY sync apply is set on this field alone.
        builder.field(OnPhysicsBodyBlockEntity.DEVICE_NAME)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .validate(value -> value != null && !value.isBlank())
                .bind(
                        () -> entity.configValueOr(OnPhysicsBodyBlockEntity.DEVICE_NAME, entity.kind().displayName()),
                        value -> entity.setConfigValue(
                                OnPhysicsBodyBlockEntity.DEVICE_NAME,
                                sanitizeDisplayName(entity, value)
                        )
                );
        entity.bindConfig(builder.field(TRANSFORM_TO_LOCAL)
                .persistent()
                .editable()
                .sync(SyncTarget.UI), TRANSFORM_TO_LOCAL);
    }

    private static void defineImuCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        // Both commands are plain field setters with no cross-field logic, unlike the function
        // dispatch commands.
        commands.registerSetField(OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, OnPhysicsBodyBlockEntity.DEVICE_NAME);
        commands.registerSetField(SET_TRANSFORM_TO_LOCAL, TRANSFORM_TO_LOCAL);
    }

    private static void defineImuUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        // One settings page with an identity group holding the name text field and a measurement
        // group holding the toggle, each control sending its own set command.
        ui.page("settings", SynaxisUiText.text("common.page.settings"))
                .group("identity", SynaxisUiText.text("common.group.identity"))
                .text(OnPhysicsBodyBlockEntity.DEVICE_NAME)
                .id("device_name")
                .label(SynaxisUiText.text("common.field.name"))
                .command(OnPhysicsBodyBlockEntity.SET_DEVICE_NAME)
                .group("measurement", SynaxisUiText.text("cimulink.imu.group.measurement"))
                .toggle(TRANSFORM_TO_LOCAL)
                .id("transform_to_local")
                .label(SynaxisUiText.text("cimulink.imu.field.transform_to_local"))
                .command(SET_TRANSFORM_TO_LOCAL);
    }

    /**
     * Null, empty or whitespace-only input yields the kind's display name. Any other string is
     * kept unchanged, including leading or trailing spaces.
     */
    private static String sanitizeDisplayName(CimulinkEndpointBlockEntity entity, String value) {
        return value == null || value.isBlank() ? entity.kind().displayName() : value;
    }
}

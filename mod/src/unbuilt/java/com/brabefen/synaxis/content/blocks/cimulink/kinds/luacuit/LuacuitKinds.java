/*
 * Defines the Luacuit endpoint kind, whose behavior comes from Lua source kept in persistent block
 * state and compiled into a LuacuitComponentConfig. The kind registration hands the toolkit
 * callbacks for config, state schema, commands, UI and server ticks. Each command writes state,
 * then rebuilds the config through a per-entity cache, refreshes the status, diagnostic and
 * console fields, and pushes the endpoint runtime sync. The server tick rebuilds the config each
 * tick, mostly from the cache, and mirrors compile results and the live runtime snapshot into
 * those UI fields, except while a load error is shown.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudget;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitCompilationException;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDefaultOverrides;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDefinitionCompiler;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnosticKind;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPreparedProgram;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitProgram;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitRuntimeSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitScriptLoader;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Cimulink Luacuit component kind.
 *
 * <p>Luacuit owns script editing, compile status, console display, and load-from-script controls.</p>
 */
public final class LuacuitKinds {

    /**
     * Script name typed in the Luacuit UI before loading it.
     */
    public static final StateKey<String> LUACUIT_LOAD_TARGET =
            StateKey.string(Synaxis.id("cimulink/luacuit/load_target"), "");

    /**
     * Command that stores the Luacuit load target script name.
     */
    public static final CommandKey<String> SET_LUACUIT_LOAD_TARGET =
            CommandKey.fromState(Synaxis.id("cimulink/luacuit/set_load_target"), LUACUIT_LOAD_TARGET);

    /**
     * Most recent Luacuit compile status shown in the block UI.
     */
    public static final StateKey<String> LUACUIT_COMPILE_STATUS =
            StateKey.string(Synaxis.id("cimulink/luacuit/compile_status"), "Pending");

    /**
     * Most recent Luacuit compile or runtime diagnostic shown in the block UI.
     */
    public static final StateKey<String> LUACUIT_COMPILE_DIAGNOSTIC =
            StateKey.string(Synaxis.id("cimulink/luacuit/compile_diagnostic"), "");

    /**
     * Most recent Luacuit runtime console output for the client editor.
     */
    public static final StateKey<String> LUACUIT_CONSOLE =
            StateKey.string(Synaxis.id("cimulink/luacuit/console"), "");

    /**
     * Presentation command that compiles and applies editor source.
     */
    public static final CommandKey<String> APPLY_LUACUIT_SOURCE =
            CommandKey.of(Synaxis.id("cimulink/luacuit/apply_source"), SynaxisCodecs.STRING);

    /**
     * Presentation command that loads the configured script and applies it through the source path.
     */
    public static final CommandKey<Unit> LOAD_LUACUIT_SOURCE =
            CommandKey.of(Synaxis.id("cimulink/luacuit/load_source"), SynaxisCodecs.UNIT);

    /**
     * Presentation command that overrides the default value of a Luacuit input port.
     */
    public static final CommandKey<CompoundTag> SET_LUACUIT_INPUT_DEFAULT =
            CommandKey.of(Synaxis.id("cimulink/luacuit/set_input_default"), SynaxisCodecs.COMPOUND_TAG);

    /**
     * The kind is registered with a warped trapdoor texture and the Luacuit component id, and it
     * wires in this class's config, state, command, UI and tick callbacks.
     */
    public static final CimulinkEndpointBlockKind LUACUIT = CimulinkKindSupport.configurable(
            "cimulink_luacuit",
            "Luacuit",
            CimulinkKindSupport.minecraftTexture("block/warped_trapdoor"),
            LuacuitComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            LuacuitKinds::luacuitConfig,
            LuacuitKinds::defineLuacuitState,
            LuacuitKinds::defineLuacuitCommands,
            LuacuitKinds::defineLuacuitUi,
            LuacuitKinds::luacuitServerTick
    );

    /**
     * A single compiler instance is shared by every Luacuit entity, and each compile uses
     * LuacuitBudget.DEFAULT.
     */
    private static final LuacuitDefinitionCompiler LUACUIT_COMPILER = new LuacuitDefinitionCompiler();
    /**
     * Holds the last compiled config per block entity, keyed weakly so entries drop once an entity
     * is no longer strongly reachable. The synchronized wrapper guards the map itself, but a get
     * followed by a put in luacuitConfig is not atomic.
     */
    private static final Map<CimulinkEndpointBlockEntity, CachedLuacuitConfig> LUACUIT_CONFIG_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Used whenever stored or applied source is null or blank. It declares one real input "in"
     * defaulting to 0 and one real output "out", and each loop copies the input to the output.
     */
    private static final String LUACUIT_DEFAULT_SOURCE = """
            function define()
              defineInput.real("in", 0)
              defineOutput.real("out")
            end

            function loop()
              output.real("out", input.real("in"))
            end
            """;
    /**
     * Runtime copy of the source synced to the UI, defaulting to the persisted source.
     */
    public static final StateKey<String> LUACUIT_BOOTSTRAP_SOURCE =
            StateKey.string(Synaxis.id("cimulink/luacuit/bootstrap_source"), LUACUIT_DEFAULT_SOURCE);

    /**
     * Persisted source field. The compiler materializes a LuacuitComponentConfig from this.
     */
    public static final StateKey<String> LUACUIT_SOURCE =
            StateKey.string(Synaxis.id("cimulink/luacuit/source"), LUACUIT_DEFAULT_SOURCE);

    /**
     * Persisted sparse default-input overrides, stored separately from compiled authoring defaults.
     */
    public static final StateKey<CompoundTag> LUACUIT_INPUT_DEFAULT_OVERRIDES =
            StateKey.of(
                    Synaxis.id("cimulink/luacuit/input_default_overrides"),
                    LuacuitDefaultOverrides.CODEC,
                    SynaxisCodecs.COMPOUND_TAG,
                    LuacuitDefaultOverrides.empty()
            );

    /**
     * Holder for static keys and callbacks only.
     */
    private LuacuitKinds() { }

    private static void defineLuacuitState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        // The device name is persistent, editable and UI-synced, and blank values fail validation.
        // Reads fall back to the kind's display name, and writes pass through
        // sanitizeLuacuitDisplayName, so a blank name that gets past validation is stored as the
        // display name instead.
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
                                sanitizeLuacuitDisplayName(entity, value)
                        )
                );
        // The source is persisted through a config binding but not synced here; the UI receives it
        // through LUACUIT_BOOTSTRAP_SOURCE instead.
        entity.bindConfig(builder.field(LUACUIT_SOURCE).persistent(), LUACUIT_SOURCE);
        // Overrides are persisted and replicated to the UI so the editor can show the current
        // input defaults.
        entity.bindReplicaConfig(
                builder.field(LUACUIT_INPUT_DEFAULT_OVERRIDES).persistent().sync(SyncTarget.UI),
                LUACUIT_INPUT_DEFAULT_OVERRIDES
        );
        // Runtime-only field: it returns the local value when one is set, otherwise the sanitized
        // persisted source. A freshly loaded entity therefore shows its stored source, or the
        // default source when the stored text is blank.
        builder.field(LUACUIT_BOOTSTRAP_SOURCE)
                .runtime()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .bind(
                        () -> entity.localValueOr(LUACUIT_BOOTSTRAP_SOURCE, sanitizeLuacuitSource(entity.getState(LUACUIT_SOURCE))),
                        value -> entity.setLocalValue(LUACUIT_BOOTSTRAP_SOURCE, value)
                );
        // The load target is runtime state, not persistent, and the UI edits it through
        // SET_LUACUIT_LOAD_TARGET before LOAD_LUACUIT_SOURCE reads it.
        entity.bindReplicaLocal(builder.field(LUACUIT_LOAD_TARGET).runtime().editable().sync(SyncTarget.UI), LUACUIT_LOAD_TARGET);
        // Status, diagnostic and console are written only by syncLuacuitUiState and by the load
        // command's error path.
        entity.bindReplicaLocal(builder.field(LUACUIT_COMPILE_STATUS).runtime().sync(SyncTarget.UI), LUACUIT_COMPILE_STATUS);
        entity.bindReplicaLocal(builder.field(LUACUIT_COMPILE_DIAGNOSTIC).runtime().sync(SyncTarget.UI), LUACUIT_COMPILE_DIAGNOSTIC);
        entity.bindReplicaLocal(builder.field(LUACUIT_CONSOLE).runtime().sync(SyncTarget.UI), LUACUIT_CONSOLE);
    }

    private static void defineLuacuitCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, OnPhysicsBodyBlockEntity.DEVICE_NAME);
        commands.registerSetField(SET_LUACUIT_LOAD_TARGET, LUACUIT_LOAD_TARGET);
        // Compiles and applies editor text. Null or blank text becomes the default source inside
        // applyLuacuitSource.
        commands.register(APPLY_LUACUIT_SOURCE, (context, value) -> {
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) context.blockEntity();
            applyLuacuitSource(blockEntity, value);
        });
        commands.register(LOAD_LUACUIT_SOURCE, (context, value) -> {
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) context.blockEntity();
            // The script name is whatever the load target field holds when the command arrives.
            String scriptName = blockEntity.getState(LUACUIT_LOAD_TARGET);
            // The loader identity is the player's name, or an empty string when the command has no
            // player.
            String loader = context.player() == null ? "" : context.player().getName().getString();
            // Exceptions from both loading and applying land in the catch block, so a failure
            // after the source was stored is still reported as a load error.
            try {
                applyLuacuitSource(blockEntity, LuacuitScriptLoader.loadCode(loader, scriptName));
            } catch (Exception exception) {
                // Setting the status to "Load Error" freezes the tick refresh until the next apply
                // or load overwrites the status. The diagnostic is the exception message, which
                // can be null.
                blockEntity.state().set(LUACUIT_COMPILE_STATUS, "Load Error");
                blockEntity.state().set(LUACUIT_COMPILE_DIAGNOSTIC, exception.getMessage());
            }
        });
        commands.register(SET_LUACUIT_INPUT_DEFAULT, (context, value) -> {
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) context.blockEntity();
            applyLuacuitInputDefault(blockEntity, value);
        });
    }

    /**
     * No widgets are added to the UI builder for this kind.
     */
    private static void defineLuacuitUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) { }

    private static void luacuitServerTick(CimulinkEndpointBlockEntity entity) {
        // A load error stays shown until the next apply or load replaces it.
        if ("Load Error".equals(entity.localValue(LUACUIT_COMPILE_STATUS))) {
            return;
        }
        // Runs every server tick. Unchanged source and overrides hit the cache, so this mostly
        // re-reads the runtime snapshot.
        syncLuacuitUiState(entity, luacuitConfig(entity));
    }

    /**
     * Returns a config by one of three paths. If both source and overrides match the cache, it
     * returns the cached config. If only the overrides differ, it recomposes from the cached
     * program. Otherwise it compiles afresh. For example, a changed default on input "in" with the
     * same source takes the middle path, and Lua is not compiled again.
     */
    private static LuacuitComponentConfig luacuitConfig(CimulinkEndpointBlockEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Luacuit config requires a block entity");
        }
        // Sanitizing before comparing keeps a blank stored source matching a cache entry built
        // from the default source.
        String source = sanitizeLuacuitSource(entity.getState(LUACUIT_SOURCE));
        CompoundTag overrides = LuacuitDefaultOverrides.copyOf(entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES));
        CachedLuacuitConfig cached = LUACUIT_CONFIG_CACHE.get(entity);
        if (cached != null
                && Objects.equals(cached.source(), source)
                && LuacuitDefaultOverrides.equivalent(cached.overrides(), overrides)) {
            return cached.config();
        }
        LuacuitComponentConfig config;
        // When the cached compile had failed, its prepared program is null, so the recomposed
        // config also has a null schema and keeps the old compile diagnostic.
        if (cached != null && Objects.equals(cached.source(), source)) {
            // Same source, only overrides changed: reuse the compiled program
            config = composeLuacuitConfig(
                    entity.id(),
                    source,
                    cached.config().preparedProgram(),
                    cached.config().compileDiagnostic(),
                    overrides
            );
        } else {
            config = compileLuacuitConfig(entity.id(), source, overrides);
        }
        // Every cache miss replaces the entity's entry, so only the newest source and overrides
        // pair is remembered.
        LUACUIT_CONFIG_CACHE.put(entity, new CachedLuacuitConfig(source, overrides, config));
        return config;
    }

    /**
     * Any RuntimeException from compiling becomes a config with no prepared program and no schema,
     * carrying the converted diagnostic. Checked exceptions are not caught here.
     */
    private static LuacuitComponentConfig compileLuacuitConfig(EndpointId ownerEndpointId, String source, CompoundTag overrides) {
        String sanitized = sanitizeLuacuitSource(source);
        try {
            LuacuitPreparedProgram prepared = LUACUIT_COMPILER.compile(new LuacuitProgram(sanitized), LuacuitBudget.DEFAULT);
            return composeLuacuitConfig(ownerEndpointId, sanitized, prepared, null, overrides);
        } catch (RuntimeException exception) {
            return new LuacuitComponentConfig(ownerEndpointId, sanitized, LuacuitBudget.DEFAULT, null, null, luacuitDiagnostic(exception));
        }
    }

    private static LuacuitComponentConfig composeLuacuitConfig(
            EndpointId ownerEndpointId,
            String source,
            LuacuitPreparedProgram prepared,
            LuacuitDiagnostic diagnostic,
            CompoundTag overrides
    ) {
        // The schema is the compiled definition merged with the sparse overrides by
        // effectiveSchema. It is null whenever there is no prepared program, and the diagnostic is
        // null on success.
        return new LuacuitComponentConfig(
                ownerEndpointId,
                sanitizeLuacuitSource(source),
                LuacuitBudget.DEFAULT,
                prepared,
                prepared == null ? null : LuacuitDefaultOverrides.effectiveSchema(prepared.definition(), overrides),
                diagnostic
        );
    }

    /**
     * Derives the three UI strings and writes only those that changed. A compile error wins
     * outright and leaves the console empty. Otherwise the status counts ports, so the default
     * source gives "Ready: 1 in / 1 out". A runtime diagnostic then replaces both status and
     * diagnostic, and console lines are joined with newlines.
     */
    private static void syncLuacuitUiState(CimulinkEndpointBlockEntity entity, LuacuitComponentConfig config) {
        String status;
        String diagnostic;
        String console = "";
        if (config.compileDiagnostic() != null) {
            status = "Compile Error";
            diagnostic = config.compileDiagnostic().message();
        } else {
            status = "Ready: " + config.schema().inputs().size() + " in / " + config.schema().outputs().size() + " out";
            diagnostic = "";
            LuacuitRuntimeSnapshot runtime = luacuitRuntimeSnapshot(entity).orElse(null);
            if (runtime != null && runtime.diagnostic() != null) {
                // Only a snapshot that carries a diagnostic changes the status. READY keeps the
                // port-count text, and any status not listed shows "Runtime Error".
                status = switch (runtime.status()) {
                    case TIMED_OUT -> "Timed Out";
                    case CANCELLED -> "Cancelled";
                    case DISABLED -> "Disabled";
                    case RUNNING -> "Running";
                    case READY -> status;
                    default -> "Runtime Error";
                };
                diagnostic = runtime.diagnostic().message();
            }
            if (runtime != null && !runtime.consoleLines().isEmpty()) {
                console = String.join("\n", runtime.consoleLines());
            }
        }
        // Comparing with the local value first avoids a state write, and the sync it triggers, on
        // every tick when nothing changed.
        if (!Objects.equals(entity.localValue(LUACUIT_COMPILE_STATUS), status)) {
            entity.state().set(LUACUIT_COMPILE_STATUS, status);
        }
        if (!Objects.equals(entity.localValue(LUACUIT_COMPILE_DIAGNOSTIC), diagnostic)) {
            entity.state().set(LUACUIT_COMPILE_DIAGNOSTIC, diagnostic);
        }
        if (!Objects.equals(entity.localValue(LUACUIT_CONSOLE), console)) {
            entity.state().set(LUACUIT_CONSOLE, console);
        }
    }

    private static String sanitizeLuacuitSource(String source) {
        // A null or blank source always maps to the default program, so clearing the editor
        // restores the default circuit.
        return source == null || source.isBlank() ? LUACUIT_DEFAULT_SOURCE : source;
    }

    private static String sanitizeLuacuitDisplayName(CimulinkEndpointBlockEntity entity, String value) {
        // Null or blank names fall back to the kind's display name.
        return value == null || value.isBlank() ? entity.kind().displayName() : value;
    }

    /**
     * Keeps a compilation exception's own diagnostic. Otherwise it uses the message, or the
     * class's simple name when the message is null or blank. A LuaError whose message contains
     * "syntax" in any case becomes SYNTAX_ERROR, and everything else becomes DEFINITION_ERROR. For
     * example, a null-message IllegalStateException yields DEFINITION_ERROR with the text
     * "IllegalStateException".
     */
    private static LuacuitDiagnostic luacuitDiagnostic(RuntimeException exception) {
        if (exception instanceof LuacuitCompilationException compilationException) {
            return compilationException.diagnostic();
        }
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            message = exception.getClass().getSimpleName();
        }
        LuacuitDiagnosticKind kind = exception instanceof LuaError luaError
                ? message.toLowerCase(Locale.ROOT).contains("syntax")
                ? LuacuitDiagnosticKind.SYNTAX_ERROR
                : LuacuitDiagnosticKind.DEFINITION_ERROR
                : LuacuitDiagnosticKind.DEFINITION_ERROR;
        return new LuacuitDiagnostic(kind, message);
    }

    /**
     * The steps run in a fixed order: store the sanitized source, rebuild the config, reconcile
     * overrides against the new definition, refresh the UI, then sync the runtime. The new source
     * misses the cache and compiles.
     */
    private static void applyLuacuitSource(CimulinkEndpointBlockEntity entity, String source) {
        String sanitized = sanitizeLuacuitSource(source);
        if (!Objects.equals(entity.getState(LUACUIT_SOURCE), sanitized)) {
            entity.state().set(LUACUIT_SOURCE, sanitized);
        }
        LuacuitComponentConfig config = luacuitConfig(entity);
        // Overrides are reconciled only after a successful compile, so a compile error leaves them
        // untouched for the next good source.
        if (config.preparedProgram() != null) {
            CompoundTag reconciled = LuacuitDefaultOverrides.reconcileAfterSourceApply(
                    entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES),
                    config.preparedProgram().definition()
            );
            if (!LuacuitDefaultOverrides.equivalent(entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES), reconciled)) {
                entity.state().set(LUACUIT_INPUT_DEFAULT_OVERRIDES, reconciled);
                // The source is unchanged from the previous call, so this rebuild takes the
                // overrides-only path and reuses the program just compiled.
                config = luacuitConfig(entity);
            }
        }
        syncLuacuitUiState(entity, config);
        // Pushes the new config to the endpoint runtime immediately instead of waiting for a later
        // update.
        entity.syncEndpointRuntimeNow();
    }

    /**
     * Reads the port type from the current schema to decode the payload value. It therefore relies
     * on a successfully compiled config that declares the named input.
     */
    private static void applyLuacuitInputDefault(CimulinkEndpointBlockEntity entity, CompoundTag payload) {
        LuacuitComponentConfig config = luacuitConfig(entity);
        String portName = LuacuitDefaultOverrides.commandPortName(payload);
        SignalValue value = LuacuitDefaultOverrides.commandValue(payload, config.schema().input(portName).type());
        // The overrides are merged sparsely against the schema and stored only when the result is
        // not equivalent to the current overrides.
        CompoundTag next = LuacuitDefaultOverrides.withInputDefault(
                entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES),
                config.schema(),
                portName,
                value
        );
        if (!LuacuitDefaultOverrides.equivalent(entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES), next)) {
            entity.state().set(LUACUIT_INPUT_DEFAULT_OVERRIDES, next);
        }
        // Rebuilding here sees the new overrides and reuses the compiled program, because the
        // source did not change.
        syncLuacuitUiState(entity, luacuitConfig(entity));
        entity.syncEndpointRuntimeNow();
    }

    /**
     * Snapshots exist only on a server level, inside the network containing this endpoint id. The
     * result is empty on the client or when no network or Luacuit runtime is found.
     */
    private static Optional<LuacuitRuntimeSnapshot> luacuitRuntimeSnapshot(CimulinkEndpointBlockEntity entity) {
        if (entity == null || !(entity.getLevel() instanceof ServerLevel serverLevel)) {
            return Optional.empty();
        }
        return CimulinkWorldRuntimes.forLevel(serverLevel).runtime()
                .networkContaining(entity.id())
                .flatMap(network -> network.luacuitRuntime(entity.id()));
    }

    /**
     * A cache entry holds the sanitized source, the overrides compared against, and the config
     * built from them.
     */
    private record CachedLuacuitConfig(String source, CompoundTag overrides, LuacuitComponentConfig config) {
        private CachedLuacuitConfig {
            // Overrides are normalized through LuacuitDefaultOverrides.copyOf when each entry is
            // constructed, as well as before lookup.
            overrides = LuacuitDefaultOverrides.copyOf(overrides);
        }
    }
}

/*
 * Defines the Luacuit endpoint block kind, whose behavior comes from a Lua source string held in
 * block state. The state and command keys declare what is persisted and what is synced to the UI,
 * and the commands let a player apply source, load a named script, set input defaults and toggle
 * debug tracking. Code in this class that needs the component config calls luacuitConfig, which
 * compiles the sanitized source and caches the result per block entity, reusing the compiled
 * program when only the input-default overrides change. After a change, syncLuacuitUiState writes
 * the status, diagnostic, console and watch text, and the server tick repeats that sync unless a
 * load error is showing.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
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
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.LuacuitDebugTrackService;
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
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;

public final class LuacuitKinds {
    /**
     * Name of the script that LOAD_LUACUIT_SOURCE loads; it is bound as a runtime, editable,
     * UI-synced field and starts empty.
     */
    public static final StateKey<String> LUACUIT_LOAD_TARGET = StateKey.string(Synaxis.id("cimulink/luacuit/load_target"), "");
    /**
     * Built from the state key, and registered with registerSetField, so the command writes the
     * load target field directly.
     */
    public static final CommandKey<String> SET_LUACUIT_LOAD_TARGET = CommandKey.fromState(
            Synaxis.id("cimulink/luacuit/set_load_target"),
            LUACUIT_LOAD_TARGET
    );
    /**
     * UI status text. syncLuacuitUiState sets it to "Compile Error", "Ready: N in / M out" or a
     * runtime status, and the load command sets it to "Load Error"; it reads "Pending" until the
     * first sync.
     */
    public static final StateKey<String> LUACUIT_COMPILE_STATUS = StateKey.string(Synaxis.id("cimulink/luacuit/compile_status"), "Pending");
    public static final StateKey<String> LUACUIT_COMPILE_DIAGNOSTIC = StateKey.string(Synaxis.id("cimulink/luacuit/compile_diagnostic"), "");
    public static final StateKey<String> LUACUIT_CONSOLE = StateKey.string(Synaxis.id("cimulink/luacuit/console"), "");
    public static final StateKey<String> LUACUIT_WATCHES = StateKey.string(Synaxis.id("cimulink/luacuit/watches"), "");
    /**
     * Both source codecs are capped at the default budget's maxSourceBytes, so persisted source,
     * network source and the compile budget share one size limit.
     */
    private static final Codec<String> LUACUIT_SOURCE_PERSISTENT_CODEC =
            SynaxisCodecs.chunkedUtf8String(LuacuitBudget.DEFAULT.maxSourceBytes());
    private static final StreamCodec<RegistryFriendlyByteBuf, String> LUACUIT_SOURCE_NETWORK_CODEC =
            SynaxisCodecs.longUtf8String(LuacuitBudget.DEFAULT.maxSourceBytes());
    /**
     * Carries the whole source text and decodes it with the capped network codec.
     */
    public static final CommandKey<String> APPLY_LUACUIT_SOURCE = CommandKey.of(Synaxis.id("cimulink/luacuit/apply_source"), LUACUIT_SOURCE_NETWORK_CODEC);
    public static final CommandKey<Unit> LOAD_LUACUIT_SOURCE = CommandKey.of(Synaxis.id("cimulink/luacuit/load_source"), SynaxisCodecs.UNIT);
    public static final CommandKey<CompoundTag> SET_LUACUIT_INPUT_DEFAULT = CommandKey.of(Synaxis.id("cimulink/luacuit/set_input_default"), SynaxisCodecs.COMPOUND_TAG);
    public static final CommandKey<Unit> TOGGLE_LUACUIT_DEBUG_TRACK = CommandKey.of(Synaxis.id("cimulink/luacuit/toggle_debug_track"), SynaxisCodecs.UNIT);

    /**
     * Wires the config, state, command, UI and tick callbacks of this kind to the private methods
     * below.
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
     * One compiler instance serves every Luacuit block entity.
     */
    private static final LuacuitDefinitionCompiler LUACUIT_COMPILER = new LuacuitDefinitionCompiler();
    /**
     * Keyed weakly by block entity, so an entry can be dropped once its entity is no longer
     * referenced elsewhere; each single get or put is synchronized.
     */
    private static final Map<CimulinkEndpointBlockEntity, CachedLuacuitConfig> LUACUIT_CONFIG_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Fallback for null or blank source and the initial value of both source keys: it declares one
     * real input "in" with default 0 and one real output "out", and loop copies the input to the
     * output.
     */
    private static final String LUACUIT_DEFAULT_SOURCE =
            "function define()\n" +
            "  defineInput.real(\"in\", 0)\n" +
            "  defineOutput.real(\"out\")\n" +
            "end\n\n" +
            "function loop()\n" +
            "  output.real(\"out\", input.real(\"in\"))\n" +
            "end\n";
    /**
     * Runtime-only copy of the source; its getter below falls back to the sanitized persisted
     * source until a local value is set.
     */
    public static final StateKey<String> LUACUIT_BOOTSTRAP_SOURCE = StateKey.of(
            Synaxis.id("cimulink/luacuit/bootstrap_source"),
            LUACUIT_SOURCE_PERSISTENT_CODEC,
            LUACUIT_SOURCE_NETWORK_CODEC,
            LUACUIT_DEFAULT_SOURCE
    );
    public static final StateKey<String> LUACUIT_SOURCE = StateKey.of(
            Synaxis.id("cimulink/luacuit/source"),
            LUACUIT_SOURCE_PERSISTENT_CODEC,
            LUACUIT_SOURCE_NETWORK_CODEC,
            LUACUIT_DEFAULT_SOURCE
    );
    /**
     * Per-port input default overrides, persisted and synced to the UI, starting from
     * LuacuitDefaultOverrides.empty().
     */
    public static final StateKey<CompoundTag> LUACUIT_INPUT_DEFAULT_OVERRIDES = StateKey.of(
            Synaxis.id("cimulink/luacuit/input_default_overrides"),
            LuacuitDefaultOverrides.CODEC,
            SynaxisCodecs.COMPOUND_TAG,
            LuacuitDefaultOverrides.empty()
    );

    private LuacuitKinds() {
    }

    private static void defineLuacuitState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        // Persistent and bound as config, so edits to the source reach luacuitConfig.
        entity.bindConfig(builder.field(LUACUIT_SOURCE).persistent(), LUACUIT_SOURCE);
        entity.bindReplicaConfig(builder.field(LUACUIT_INPUT_DEFAULT_OVERRIDES).persistent().sync(SyncTarget.UI), LUACUIT_INPUT_DEFAULT_OVERRIDES);
        // Not persisted: the getter returns the local value if one exists, otherwise the sanitized
        // LUACUIT_SOURCE, and sync applies it only to replicas.
        builder.field(LUACUIT_BOOTSTRAP_SOURCE)
                .runtime()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .bind(
                        () -> entity.localValueOr(LUACUIT_BOOTSTRAP_SOURCE, sanitizeLuacuitSource(entity.getState(LUACUIT_SOURCE))),
                        value -> entity.setLocalValue(LUACUIT_BOOTSTRAP_SOURCE, value)
                );
        entity.bindReplicaLocal(
                builder.field(LUACUIT_LOAD_TARGET)
                        .runtime()
                        .editable()
                        .sync(SyncTarget.UI),
                LUACUIT_LOAD_TARGET
        );
        // Status, diagnostic, console and watches are runtime fields that the server recomputes in
        // syncLuacuitUiState, so they need no persistence.
        entity.bindReplicaLocal(builder.field(LUACUIT_COMPILE_STATUS).runtime().sync(SyncTarget.UI), LUACUIT_COMPILE_STATUS);
        entity.bindReplicaLocal(builder.field(LUACUIT_COMPILE_DIAGNOSTIC).runtime().sync(SyncTarget.UI), LUACUIT_COMPILE_DIAGNOSTIC);
        entity.bindReplicaLocal(builder.field(LUACUIT_CONSOLE).runtime().sync(SyncTarget.UI), LUACUIT_CONSOLE);
        entity.bindReplicaLocal(builder.field(LUACUIT_WATCHES).runtime().sync(SyncTarget.UI), LUACUIT_WATCHES);
    }

    private static void defineLuacuitCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_LUACUIT_LOAD_TARGET, LUACUIT_LOAD_TARGET);
        // Source sent by the client goes through the same sanitize, compile, reconcile and sync
        // path as a loaded script.
        commands.register(APPLY_LUACUIT_SOURCE, (ctx, value) -> {
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) ctx.blockEntity();
            applyLuacuitSource(blockEntity, value);
        });
        commands.register(LOAD_LUACUIT_SOURCE, (ctx, value) -> {
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) ctx.blockEntity();
            String scriptName = blockEntity.getState(LUACUIT_LOAD_TARGET);
            // The loader name is the player's name, or empty when the command has no player.
            String loader = ctx.player() == null ? "" : ctx.player().getName().getString();
            // Any exception from loading or from applying the loaded code becomes a "Load Error"
            // status with its message, and the tick then leaves that status in place.
            try {
                applyLuacuitSource(blockEntity, LuacuitScriptLoader.loadCode(loader, scriptName));
            } catch (Exception e) {
                blockEntity.state().set(LUACUIT_COMPILE_STATUS, "Load Error");
                blockEntity.state().set(LUACUIT_COMPILE_DIAGNOSTIC, e.getMessage());
            }
        });
        commands.register(SET_LUACUIT_INPUT_DEFAULT, (ctx, value) -> {
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) ctx.blockEntity();
            applyLuacuitInputDefault(blockEntity, value);
        });
        commands.register(TOGGLE_LUACUIT_DEBUG_TRACK, (ctx, value) -> {
            CimulinkEndpointBlockEntity blockEntity = (CimulinkEndpointBlockEntity) ctx.blockEntity();
            // Looks up the runtime for the player's server level and toggles tracking for this
            // block's id; the result is shown to the player with displayClientMessage's overlay
            // flag set to true.
            CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(ctx.player().serverLevel());
            LuacuitDebugTrackService.ToggleResult result = levelRuntime.runtime()
                    .luacuitDebugTrackService()
                    .toggle(ctx.player(), levelRuntime.runtime(), blockEntity.id());
            ctx.player().displayClientMessage(debugTrackMessage(result), true);
        });
    }

    /**
     * Adds nothing to the UI schema.
     */
    private static void defineLuacuitUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
    }

    private static void luacuitServerTick(CimulinkEndpointBlockEntity entity) {
        // This runs every server tick. The config cache keeps it from recompiling while the source
        // and overrides stay the same.
        // A load error stays shown until the next apply or load replaces it.
        if ("Load Error".equals(entity.localValue(LUACUIT_COMPILE_STATUS))) {
            return;
        }
        // When source and overrides are unchanged this is a cache hit, so a normal tick only
        // refreshes the runtime-derived UI fields.
        syncLuacuitUiState(entity, luacuitConfig(entity));
    }

    /**
     * Returns the cached config when both the sanitized source and the overrides match. If only
     * the overrides differ, it reuses the cached prepared program and diagnostic and rebuilds just
     * the schema; if the source differs, it compiles again. For example, editing an input default
     * on an unchanged script takes the middle path and never recompiles. Each result replaces this
     * entity's cache entry.
     */
    private static LuacuitComponentConfig luacuitConfig(CimulinkEndpointBlockEntity entity) {
        // Null is rejected with an exception, never cached or defaulted.
        if (entity == null) {
            throw new IllegalArgumentException("Luacuit config requires a block entity");
        }
        String source = sanitizeLuacuitSource(entity.getState(LUACUIT_SOURCE));
        CompoundTag overrides = LuacuitDefaultOverrides.copyOf(entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES));
        CachedLuacuitConfig cached = LUACUIT_CONFIG_CACHE.get(entity);
        if (cached != null
                && Objects.equals(cached.source(), source)
                && LuacuitDefaultOverrides.equivalent(cached.overrides(), overrides)) {
            return cached.config();
        }
        LuacuitComponentConfig config;
        // If the cached compile had failed, the prepared program is null here, so the new config
        // keeps the old diagnostic and a null schema.
        if (cached != null && Objects.equals(cached.source(), source)) {
            config = composeLuacuitConfig(source, cached.config().preparedProgram(), cached.config().compileDiagnostic(), overrides);
        } else {
            config = compileLuacuitConfig(source, overrides);
        }
        LUACUIT_CONFIG_CACHE.put(
                entity,
                new CachedLuacuitConfig(source, overrides, config)
        );
        return config;
    }

    private static LuacuitComponentConfig compileLuacuitConfig(
            String source,
            CompoundTag overrides
    ) {
        String sanitized = sanitizeLuacuitSource(source);
        try {
            // Compiles against LuacuitBudget.DEFAULT, the same budget whose byte limit caps the
            // source codecs.
            LuacuitPreparedProgram prepared = LUACUIT_COMPILER.compile(new LuacuitProgram(sanitized), LuacuitBudget.DEFAULT);
            return composeLuacuitConfig(sanitized, prepared, null, overrides);
        } catch (RuntimeException e) {
            return new LuacuitComponentConfig(
                    sanitized,
                    LuacuitBudget.DEFAULT,
                    null,
                    null,
                    luacuitDiagnostic(e)
            );
        }
    }

    /**
     * With a prepared program, the schema is the effective schema of its definition merged with
     * the overrides; without one, the schema is null.
     */
    private static LuacuitComponentConfig composeLuacuitConfig(
            String source,
            LuacuitPreparedProgram prepared,
            LuacuitDiagnostic diagnostic,
            CompoundTag overrides
    ) {
        return new LuacuitComponentConfig(
                sanitizeLuacuitSource(source),
                LuacuitBudget.DEFAULT,
                prepared,
                prepared == null ? null : LuacuitDefaultOverrides.effectiveSchema(prepared.definition(), overrides),
                diagnostic
        );
    }

    /**
     * Works out four display strings from the config and the live runtime snapshot, then writes
     * only the ones that differ from the current local values.
     */
    private static void syncLuacuitUiState(CimulinkEndpointBlockEntity entity, LuacuitComponentConfig config) {
        String status;
        String diagnostic;
        String console = "";
        String watches = "";
        // On a compile error the runtime is not consulted, and console and watches are cleared to
        // empty strings.
        if (config.compileDiagnostic() != null) {
            status = "Compile Error";
            diagnostic = config.compileDiagnostic().message();
        } else {
            // For the default source this gives "Ready: 1 in / 1 out".
            status = "Ready: " + config.schema().inputs().size() + " in / " + config.schema().outputs().size() + " out";
            diagnostic = "";
            LuacuitRuntimeSnapshot runtime = luacuitRuntimeSnapshot(entity).orElse(null);
            // A runtime status replaces the Ready text only when the snapshot carries a
            // diagnostic. READY keeps the Ready text, and any status not listed maps to "Runtime
            // Error".
            if (runtime != null && runtime.diagnostic() != null) {
                status = switch (runtime.status()) {
                    case DISABLED -> "Disabled";
                    case RUNNING -> "Running";
                    case TIMED_OUT -> "Timed Out";
                    case CANCELLED -> "Cancelled";
                    case READY -> status;
                    default -> "Runtime Error";
                };
                diagnostic = runtime.diagnostic().message();
            }
            if (runtime != null && !runtime.consoleLines().isEmpty()) {
                console = String.join("\n", runtime.consoleLines());
            }
            if (runtime != null && !runtime.watchValues().isEmpty()) {
                watches = watchText(runtime.watchValues());
            }
        }
        // Each field is set only when it differs, so a tick with nothing new writes no state.
        if (!Objects.equals(entity.localValue(LUACUIT_COMPILE_STATUS), status)) {
            entity.state().set(LUACUIT_COMPILE_STATUS, status);
        }
        if (!Objects.equals(entity.localValue(LUACUIT_COMPILE_DIAGNOSTIC), diagnostic)) {
            entity.state().set(LUACUIT_COMPILE_DIAGNOSTIC, diagnostic);
        }
        if (!Objects.equals(entity.localValue(LUACUIT_CONSOLE), console)) {
            entity.state().set(LUACUIT_CONSOLE, console);
        }
        if (!Objects.equals(entity.localValue(LUACUIT_WATCHES), watches)) {
            entity.state().set(LUACUIT_WATCHES, watches);
        }
    }

    /**
     * Entries are sorted by key so the text is stable: {b=2, a=1} becomes "a = 1\nb = 2".
     */
    private static String watchText(Map<String, String> values) {
        return values.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + " = " + entry.getValue())
                .collect(Collectors.joining("\n"));
    }

    /**
     * Maps each toggle result to a translatable message with its own colour: aqua for enabled,
     * yellow for disabled, red for unavailable.
     */
    private static Component debugTrackMessage(LuacuitDebugTrackService.ToggleResult result) {
        MutableComponent component = switch (result) {
            case ENABLED -> Component.translatable("message.synaxis.luacuit.debug_track.enabled")
                    .withStyle(ChatFormatting.AQUA);
            case DISABLED -> Component.translatable("message.synaxis.luacuit.debug_track.disabled")
                    .withStyle(ChatFormatting.YELLOW);
            case UNAVAILABLE -> Component.translatable("message.synaxis.luacuit.debug_track.unavailable")
                    .withStyle(ChatFormatting.RED);
        };
        return component;
    }

    /**
     * Null, empty or whitespace-only text such as "  \n" becomes the default source; any other
     * text is returned unchanged.
     */
    private static String sanitizeLuacuitSource(String source) {
        return source == null || source.isBlank() ? LUACUIT_DEFAULT_SOURCE : source;
    }

    /**
     * A compilation exception supplies its own diagnostic. For any other exception the message is
     * used, or the exception's simple class name if the message is null or blank. A LuaError whose
     * lowercased message contains "syntax" becomes SYNTAX_ERROR; every other case becomes
     * DEFINITION_ERROR.
     */
    private static LuacuitDiagnostic luacuitDiagnostic(RuntimeException exception) {
        if (exception instanceof LuacuitCompilationException compilationException) {
            return compilationException.diagnostic();
        }
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            message = exception.getClass().getSimpleName();
        }
        LuacuitDiagnosticKind kind = exception instanceof LuaError
                ? message.toLowerCase(Locale.ROOT).contains("syntax")
                ? LuacuitDiagnosticKind.SYNTAX_ERROR
                : LuacuitDiagnosticKind.DEFINITION_ERROR
                : LuacuitDiagnosticKind.DEFINITION_ERROR;
        return new LuacuitDiagnostic(kind, message);
    }

    /**
     * Steps run in this order: store the source, build the config, reconcile the overrides against
     * the new definition, rebuild the config if the overrides changed, sync the UI, then sync the
     * endpoint runtime.
     */
    private static void applyLuacuitSource(CimulinkEndpointBlockEntity entity, String source) {
        String sanitized = sanitizeLuacuitSource(source);
        if (!Objects.equals(entity.getState(LUACUIT_SOURCE), sanitized)) {
            entity.state().set(LUACUIT_SOURCE, sanitized);
        }
        LuacuitComponentConfig config = luacuitConfig(entity);
        // Overrides are reconciled only after a successful compile; a failed compile leaves them
        // untouched.
        if (config.preparedProgram() != null) {
            CompoundTag reconciled = LuacuitDefaultOverrides.reconcileAfterSourceApply(
                    entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES),
                    config.preparedProgram().definition()
            );
            if (!LuacuitDefaultOverrides.equivalent(entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES), reconciled)) {
                entity.state().set(LUACUIT_INPUT_DEFAULT_OVERRIDES, reconciled);
                // Fetched again so the schema reflects the reconciled overrides; the source is
                // unchanged, so the cached program is reused.
                config = luacuitConfig(entity);
            }
        }
        syncLuacuitUiState(entity, config);
        // Called last, once source, overrides and UI fields all match the new config.
        entity.syncEndpointRuntimeNow();
    }

    /**
     * Needs a compiled config: the payload's port name is looked up in the schema, and that port's
     * type decides how the payload value is decoded. On a compile error the schema is null.
     */
    private static void applyLuacuitInputDefault(CimulinkEndpointBlockEntity entity, CompoundTag payload) {
        LuacuitComponentConfig config = luacuitConfig(entity);
        String portName = LuacuitDefaultOverrides.commandPortName(payload);
        SignalValue value = LuacuitDefaultOverrides.commandValue(payload, config.schema().input(portName).type());
        CompoundTag next = LuacuitDefaultOverrides.withInputDefault(entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES), config.schema(), portName, value);
        if (!LuacuitDefaultOverrides.equivalent(entity.getState(LUACUIT_INPUT_DEFAULT_OVERRIDES), next)) {
            entity.state().set(LUACUIT_INPUT_DEFAULT_OVERRIDES, next);
        }
        // Fetched again after the write so the UI reflects the new override.
        syncLuacuitUiState(entity, luacuitConfig(entity));
        entity.syncEndpointRuntimeNow();
    }

    /**
     * Empty on the client, or when no network in the level's runtime contains this block.
     */
    private static Optional<LuacuitRuntimeSnapshot> luacuitRuntimeSnapshot(CimulinkEndpointBlockEntity entity) {
        if (entity == null || !(entity.getLevel() instanceof ServerLevel serverLevel)) {
            return Optional.empty();
        }
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        return runtime.runtime()
                .networkContaining(entity.id())
                .flatMap(network -> network.luacuitRuntime(entity.id()));
    }

    /**
     * Cache entry holding the source and overrides a config was built from; luacuitConfig compares
     * both fields to decide whether the entry can be reused.
     */
    private record CachedLuacuitConfig(String source, CompoundTag overrides, LuacuitComponentConfig config) {
        private CachedLuacuitConfig {
            overrides = LuacuitDefaultOverrides.copyOf(overrides);
        }
    }
}

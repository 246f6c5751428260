/*
 * Holds the Lua source, budget and compile outcome for one Luacuit component, and builds a ready
 * config from the persisted form. Decoding through CODEC reads only the source, the budget and an
 * optional schema, then fromPersistent recompiles the source with a shared compiler. On success
 * the compiled program supplies the schema. On a runtime failure the persisted schema and a
 * definition-error diagnostic are kept instead. Encoding writes the effective schema, so ports can
 * be rebuilt even when the source does not compile, and port types are stored as lowercase kind
 * names that are read back leniently.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public record LuacuitComponentConfig(
        String source,
        LuacuitBudget budget,
        LuacuitPreparedProgram preparedProgram,
        ComponentSchema effectiveSchema,
        LuacuitDiagnostic compileDiagnostic,
        LuacuitApiProfile apiProfile
) implements ComponentConfig {
    /**
     * Used when neither a schema nor a prepared program is given, so schema() does not return
     * null.
     */
    private static final ComponentSchema EMPTY_SCHEMA = ComponentSchema.of(List.of(), List.of());
    /**
     * One compiler instance serves every decode; each compile call builds its own collector,
     * watcher and globals.
     */
    private static final LuacuitDefinitionCompiler PERSISTENCE_COMPILER = new LuacuitDefinitionCompiler();
    /**
     * Converts a port's signal type to and from a string; signalType and signalTypeName define the
     * accepted and written spellings.
     */
    private static final Codec<SignalType> SIGNAL_TYPE_CODEC = Codec.STRING.xmap(
            LuacuitComponentConfig::signalType,
            LuacuitComponentConfig::signalTypeName
    );
    /**
     * There is one codec per direction because the stored fields carry no direction, and the
     * decoded port must be built as an input or an output.
     */
    private static final Codec<PortDef> INPUT_PORT_CODEC = portCodec(PortDirection.INPUT);
    private static final Codec<PortDef> OUTPUT_PORT_CODEC = portCodec(PortDirection.OUTPUT);
    /**
     * A missing "inputs" or "outputs" field decodes as an empty list.
     */
    private static final Codec<ComponentSchema> COMPONENT_SCHEMA_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            INPUT_PORT_CODEC.listOf().optionalFieldOf("inputs", List.of()).forGetter(ComponentSchema::inputs),
            OUTPUT_PORT_CODEC.listOf().optionalFieldOf("outputs", List.of()).forGetter(ComponentSchema::outputs)
    ).apply(instance, ComponentSchema::of));

    /**
     * Only the source, budget and schema are stored; preparedProgram, the diagnostic and
     * apiProfile are rebuilt by fromPersistent on every decode, which always gives
     * CIRCUIT_EMBEDDED. The schema is always written through Optional.of, so a round trip keeps
     * the ports even when the source fails to compile. A missing source decodes as "" and a
     * missing budget as DEFAULT.
     */
    public static final Codec<LuacuitComponentConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("source", "").forGetter(LuacuitComponentConfig::source),
            LuacuitBudget.CODEC.optionalFieldOf("budget", LuacuitBudget.DEFAULT).forGetter(LuacuitComponentConfig::budget),
            COMPONENT_SCHEMA_CODEC.optionalFieldOf("schema").forGetter(config -> Optional.of(config.schema()))
    ).apply(instance, LuacuitComponentConfig::fromPersistent));

    /**
     * Passes no schema, so the compact constructor takes it from the prepared program.
     */
    public LuacuitComponentConfig(
            String source,
            LuacuitBudget budget,
            LuacuitPreparedProgram preparedProgram,
            LuacuitDiagnostic compileDiagnostic
    ) {
        this(source, budget, preparedProgram, null, compileDiagnostic);
    }

    /**
     * Defaults apiProfile to ENDPOINT_FULL, unlike decoded configs, which use CIRCUIT_EMBEDDED.
     */
    public LuacuitComponentConfig(
            String source,
            LuacuitBudget budget,
            LuacuitPreparedProgram preparedProgram,
            ComponentSchema effectiveSchema,
            LuacuitDiagnostic compileDiagnostic
    ) {
        this(source, budget, preparedProgram, effectiveSchema, compileDiagnostic, LuacuitApiProfile.ENDPOINT_FULL);
    }

    public LuacuitComponentConfig {
        source = source == null ? "" : source;
        budget = budget == null ? LuacuitBudget.DEFAULT : budget;
        // An explicit schema wins, then the prepared program's schema, then the empty schema. A
        // failed compile with no persisted schema therefore yields a component with no ports.
        effectiveSchema = effectiveSchema == null
                ? (preparedProgram == null ? EMPTY_SCHEMA : preparedProgram.schema())
                : effectiveSchema;
        apiProfile = apiProfile == null ? LuacuitApiProfile.ENDPOINT_FULL : apiProfile;
    }

    public ComponentSchema schema() {
        return effectiveSchema;
    }

    /**
     * True only when a program was prepared and no diagnostic is set; a config given both a
     * program and a diagnostic reports false.
     */
    public boolean compilable() {
        return preparedProgram != null && compileDiagnostic == null;
    }

    /**
     * Compiles the empty source with the default budget; if that compile throws, the result
     * carries a diagnostic and an empty schema.
     */
    public static LuacuitComponentConfig embeddedDefault() {
        return fromPersistent("", LuacuitBudget.DEFAULT, Optional.empty());
    }

    private static LuacuitComponentConfig fromPersistent(
            String source,
            LuacuitBudget budget,
            Optional<ComponentSchema> persistedSchema
    ) {
        String safeSource = source == null ? "" : source;
        LuacuitBudget safeBudget = budget == null ? LuacuitBudget.DEFAULT : budget;
        try {
            LuacuitPreparedProgram prepared = PERSISTENCE_COMPILER.compile(new LuacuitProgram(safeSource), safeBudget);
            // On success the persisted schema is discarded: passing null makes the constructor
            // take the schema from the freshly compiled program.
            return new LuacuitComponentConfig(
                    safeSource,
                    safeBudget,
                    prepared,
                    null,
                    null,
                    LuacuitApiProfile.CIRCUIT_EMBEDDED
            );
        } catch (RuntimeException exception) {
            // Fall back to the persisted schema so ports survive a failed compile
            return new LuacuitComponentConfig(
                    safeSource,
                    safeBudget,
                    null,
                    persistedSchema == null ? null : persistedSchema.orElse(null),
                    diagnostic(exception),
                    LuacuitApiProfile.CIRCUIT_EMBEDDED
            );
        }
    }

    /**
     * "name" is required and "type" defaults to REAL. Direction is not written on encode and is
     * restored from the argument on decode.
     */
    private static Codec<PortDef> portCodec(PortDirection direction) {
        return RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("name").forGetter(PortDef::name),
                SIGNAL_TYPE_CODEC.optionalFieldOf("type", SignalType.REAL).forGetter(PortDef::type)
        ).apply(instance, (name, type) -> direction == PortDirection.OUTPUT
                ? PortDef.output(name, type)
                : PortDef.input(name, type)));
    }

    /**
     * Blank or null text gives REAL. Otherwise the text is trimmed, hyphens and spaces become
     * underscores and it is uppercased, so " vec-3 " becomes "VEC_3" and "quaternion" becomes
     * QUATERNION. "bool" is accepted as BOOLEAN. Any name that is not a SignalKind, such as
     * "float", falls back to REAL instead of failing the decode.
     */
    private static SignalType signalType(String encoded) {
        String normalized = encoded == null || encoded.isBlank()
                ? SignalKind.REAL.name()
                : encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        if ("BOOL".equals(normalized)) {
            normalized = SignalKind.BOOLEAN.name();
        }
        try {
            return switch (SignalKind.valueOf(normalized)) {
                case REAL -> SignalType.REAL;
                case BOOLEAN -> SignalType.BOOLEAN;
                case VEC3 -> SignalType.VEC3;
                case QUATERNION -> SignalType.QUATERNION;
                case POSE -> SignalType.POSE;
                case TWIST -> SignalType.TWIST;
                // A bundle decodes with an empty field map, so bundle fields are not kept through
                // persistence.
                case BUNDLE -> SignalType.bundle(Map.of());
            };
        } catch (IllegalArgumentException ignored) {
            return SignalType.REAL;
        }
    }

    /**
     * Reverses signalType: BOOLEAN is written as "bool" and other kinds as their lowercase name,
     * so VEC3 becomes "vec3". A null type is written as "real".
     */
    private static String signalTypeName(SignalType type) {
        SignalKind kind = type == null ? SignalKind.REAL : type.kind();
        return kind == SignalKind.BOOLEAN ? "bool" : kind.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Uses the exception's message, or its simple class name when the message is blank, so a
     * NullPointerException without a message gives "NullPointerException". The kind is always
     * DEFINITION_ERROR, whatever exception was thrown.
     */
    private static LuacuitDiagnostic diagnostic(RuntimeException exception) {
        String message = exception == null ? "" : exception.getMessage();
        if (message == null || message.isBlank()) {
            message = exception == null ? "Luacuit compile error" : exception.getClass().getSimpleName();
        }
        return new LuacuitDiagnostic(LuacuitDiagnosticKind.DEFINITION_ERROR, message);
    }
}

/*
 * Holds the description of one piece of block state and reads and writes it through a ValuePort. A
 * StateField.Builder, created with a parent StateSchema.Builder, collects flags, sync targets,
 * validator, edit policy and throttle, and returns to the parent once a port is bound. The
 * package-private build step then fills in defaults and rejects inconsistent setups before the
 * immutable field is made. Reads fall back to the key's fallback, writes pass the validator first,
 * and dueForSync is the one place with mutable per-field state.
 */
package com.brabefen.synaxis.foundation.state;

import com.brabefen.synaxis.foundation.permission.PermissionPolicy;
import com.brabefen.synaxis.foundation.permission.Permissions;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class StateField<T> {
    private final int networkId;
    private final StateKey<T> key;
    private final boolean persistent;
    private final boolean runtime;
    private final boolean editable;
    private final EnumSet<SyncTarget> syncTargets;
    private final SyncApplyMode syncApplyMode;
    private final ValuePort<T> port;
    private final Predicate<T> validator;
    private final PermissionPolicy editPolicy;
    private final int throttleTicks;
    /**
     * Game time before which dueForSync reports false; it starts at 0, so the first check at any
     * non-negative time passes.
     */
    private long nextSyncGameTime;

    private StateField(
            int networkId,
            StateKey<T> key,
            boolean persistent,
            boolean runtime,
            boolean editable,
            EnumSet<SyncTarget> syncTargets,
            SyncApplyMode syncApplyMode,
            ValuePort<T> port,
            Predicate<T> validator,
            PermissionPolicy editPolicy,
            int throttleTicks
    ) {
        this.networkId = networkId;
        this.key = key;
        this.persistent = persistent;
        this.runtime = runtime;
        this.editable = editable;
        // Copied because the builder keeps its own set and it stays mutable after build.
        this.syncTargets = syncTargets.clone();
        this.syncApplyMode = syncApplyMode;
        this.port = port;
        this.validator = validator;
        this.editPolicy = editPolicy;
        // A negative value becomes 0, which dueForSync treats as no throttling.
        this.throttleTicks = Math.max(0, throttleTicks);
    }

    public int networkId() {
        return networkId;
    }

    public StateKey<T> key() {
        return key;
    }

    public boolean persistent() {
        return persistent;
    }

    public boolean runtime() {
        return runtime;
    }

    public boolean editable() {
        return editable;
    }

    public boolean syncsTo(SyncTarget target) {
        return syncTargets.contains(target);
    }

    public boolean hasAnySyncTarget() {
        return !syncTargets.isEmpty();
    }

    /**
     * Returns a copy, so callers cannot change this field's targets.
     */
    public EnumSet<SyncTarget> syncTargets() {
        return syncTargets.clone();
    }

    public SyncApplyMode syncApplyMode() {
        return syncApplyMode;
    }

    /**
     * Comes from the port, unlike editable, which is a declared flag; build ensures an editable
     * field's port is writable.
     */
    public boolean writable() {
        return port.writable();
    }

    public PermissionPolicy editPolicy() {
        return editPolicy;
    }

    /**
     * A null from the port is replaced by the key's fallback.
     */
    public T get(StateContext context) {
        T value = port.get(context);
        return value == null ? key.fallback() : value;
    }

    /**
     * Validation runs first, so a rejected value throws before the port sees it.
     */
    public void set(StateContext context, T value) {
        validate(value);
        port.set(context, value);
    }

    public void validate(T value) {
        if (!validator.test(value)) {
            throw new IllegalArgumentException("Invalid value for state field " + key.id());
        }
    }

    /**
     * Checking also advances the window, so call it only when a sync will follow. With
     * throttleTicks 5: at time 100 it returns true and sets the next time to 105, at 103 it
     * returns false and leaves the window alone, and at 105 it returns true again.
     */
    public boolean dueForSync(long gameTime) {
        if (throttleTicks <= 0) {
            return true;
        }
        if (gameTime < nextSyncGameTime) {
            return false;
        }
        nextSyncGameTime = gameTime + throttleTicks;
        return true;
    }

    /**
     * Defaults: neither persistent nor runtime, not editable, no sync targets, a validator that
     * accepts everything, an allow-all edit policy and no throttle.
     */
    public static final class Builder<T> {
        private final StateSchema.Builder parent;
        private final StateKey<T> key;
        private boolean persistent;
        private boolean runtime;
        private boolean editable;
        private final EnumSet<SyncTarget> syncTargets = EnumSet.noneOf(SyncTarget.class);
        private SyncApplyMode syncApplyMode;
        private ValuePort<T> port;
        private Predicate<T> validator = value -> true;
        private PermissionPolicy editPolicy = Permissions.allowAll();
        private int throttleTicks;

        Builder(StateSchema.Builder parent, StateKey<T> key) {
            this.parent = parent;
            this.key = Objects.requireNonNull(key, "key");
        }

        /**
         * persistent and runtime exclude each other, and whichever is called last wins.
         */
        public Builder<T> persistent() {
            this.persistent = true;
            this.runtime = false;
            return this;
        }

        public Builder<T> runtime() {
            this.runtime = true;
            this.persistent = false;
            return this;
        }

        public Builder<T> editable() {
            this.editable = true;
            return this;
        }

        public Builder<T> editable(PermissionPolicy policy) {
            this.editable = true;
            this.editPolicy = Objects.requireNonNull(policy, "policy");
            return this;
        }

        /**
         * Only clears the editable flag; a policy set earlier through editable(policy) is kept.
         */
        public Builder<T> serverOnly() {
            this.editable = false;
            return this;
        }

        /**
         * Adds to any targets from earlier calls; the EnumSet absorbs repeats.
         */
        public Builder<T> sync(SyncTarget target, SyncTarget... moreTargets) {
            this.syncTargets.add(Objects.requireNonNull(target, "target"));
            for (SyncTarget moreTarget : moreTargets) {
                this.syncTargets.add(Objects.requireNonNull(moreTarget, "moreTarget"));
            }
            return this;
        }

        /**
         * Drops every target collected so far, so a later sync call starts from empty.
         */
        public Builder<T> notSynced() {
            this.syncTargets.clear();
            return this;
        }

        public Builder<T> syncApply(SyncApplyMode mode) {
            this.syncApplyMode = Objects.requireNonNull(mode, "mode");
            return this;
        }

        public Builder<T> validate(Predicate<T> validator) {
            this.validator = Objects.requireNonNull(validator, "validator");
            return this;
        }

        public Builder<T> throttle(int ticks) {
            this.throttleTicks = Math.max(0, ticks);
            return this;
        }

        /**
         * Ends this field's chain by handing back the parent schema builder; binding again
         * replaces the port.
         */
        public StateSchema.Builder bind(ValuePort<T> port) {
            this.port = Objects.requireNonNull(port, "port");
            return parent;
        }

        public StateSchema.Builder bind(Supplier<T> getter, Consumer<T> setter) {
            return bind(ValuePort.of(getter, setter));
        }

        public StateSchema.Builder readOnly(Supplier<T> getter) {
            return bind(ValuePort.readOnly(getter));
        }

        /**
         * A field with no bound port reads its key's fallback. With no explicit apply mode, a
         * writable port gets SET_AUTHORITATIVE and any other gets REPLICA_ONLY, so a synced
         * readOnly field passes unless SET_AUTHORITATIVE was asked for explicitly, in which case
         * the second check throws. Marking a readOnly field editable throws from the first check.
         */
        StateField<T> build(int networkId) {
            ValuePort<T> resolvedPort = port == null ? ValuePort.constant(key.fallback()) : port;
            SyncApplyMode resolvedSyncApplyMode = syncApplyMode == null
                    ? resolvedPort.writable() ? SyncApplyMode.SET_AUTHORITATIVE : SyncApplyMode.REPLICA_ONLY
                    : syncApplyMode;
            if (editable && !resolvedPort.writable()) {
                throw new IllegalStateException("Editable state field requires a writable port: " + key.id());
            }
            if (!syncTargets.isEmpty() && resolvedSyncApplyMode == SyncApplyMode.SET_AUTHORITATIVE && !resolvedPort.writable()) {
                throw new IllegalStateException("Synced authoritative state field requires a writable port: " + key.id());
            }
            return new StateField<>(networkId, key, persistent, runtime, editable, syncTargets, resolvedSyncApplyMode, resolvedPort, validator, editPolicy, throttleTicks);
        }
    }
}

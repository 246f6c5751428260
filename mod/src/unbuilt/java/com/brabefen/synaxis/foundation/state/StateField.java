/*
 * Describes one entry of a state schema: how its value is read and written through a ValuePort,
 * whether it is saved or kept only at runtime, and whether players may edit it under a
 * PermissionPolicy. It also records where the value is synced and how the receiving side applies
 * it. Instances are created only by Builder.build, which StateSchema.Builder calls with the
 * field's network id once bind has returned control to the schema builder. Reads substitute the
 * key's fallback for null, and writes pass the validator first. dueForSync keeps the one piece of
 * mutable state, the next game time at which a throttled sync may go out.
 */
package com.brabefen.synaxis.foundation.state;

import com.brabefen.synaxis.foundation.permission.PermissionPolicy;
import com.brabefen.synaxis.foundation.permission.Permissions;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class StateField<T>
{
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
     * Starts at zero, so the first dueForSync call on a throttled field passes for any
     * non-negative game time.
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
    )
    {
        this.networkId = networkId;
        this.key = key;
        this.persistent = persistent;
        this.runtime = runtime;
        this.editable = editable;
        // The builder's set stays mutable, so a copy is taken here. syncTargets() likewise hands
        // out a copy, so callers cannot alter this field's targets.
        this.syncTargets = syncTargets.clone();
        this.syncApplyMode = syncApplyMode;
        this.port = port;
        this.validator = validator;
        this.editPolicy = editPolicy;
        this.throttleTicks = Math.max(0, throttleTicks);
    }

    public int networkId()
    {
        return networkId;
    }

    public StateKey<T> key()
    {
        return key;
    }

    public boolean persistent()
    {
        return persistent;
    }

    public boolean runtime()
    {
        return runtime;
    }

    public boolean editable()
    {
        return editable;
    }

    public boolean syncsTo(SyncTarget target)
    {
        return syncTargets.contains(target);
    }

    public boolean hasAnySyncTarget()
    {
        return !syncTargets.isEmpty();
    }

    public EnumSet<SyncTarget> syncTargets()
    {
        return syncTargets.clone();
    }

    public SyncApplyMode syncApplyMode()
    {
        return syncApplyMode;
    }

    public boolean writable()
    {
        return port.writable();
    }

    public PermissionPolicy editPolicy()
    {
        return editPolicy;
    }

    public T get(StateContext context)
    {
        T value = port.get(context);
        // A port that yields null is reported as the key's fallback, so callers never get null
        // from here.
        return value == null ? key.fallback() : value;
    }

    public void set(StateContext context, T value)
    {
        // Validation runs before the port is touched, so a rejected value throws
        // IllegalArgumentException and the port never sees it.
        validate(value);
        port.set(context, value);
    }

    public void validate(T value)
    {
        if (!validator.test(value))
        {
            throw new IllegalArgumentException("Invalid value for state field " + key.id());
        }
    }

    public boolean dueForSync(long gameTime)
    {
        if (throttleTicks <= 0)
        {
            return true;
        }
        // Example with throttle 5: a call at time 100 passes and sets the next slot to 105. A call
        // at 103 is refused, and a call at 105 passes and moves the slot to 110. Refused calls
        // never move the slot.
        if (gameTime < nextSyncGameTime)
        {
            return false;
        }
        nextSyncGameTime = gameTime + throttleTicks;
        return true;
    }

    public static final class Builder<T>
    {
        private final StateSchema.Builder parent;
        private final StateKey<T> key;
        private boolean persistent;
        private boolean runtime;
        private boolean editable;
        private final EnumSet<SyncTarget> syncTargets = EnumSet.noneOf(SyncTarget.class);
        private SyncApplyMode syncApplyMode;
        private ValuePort<T> port;
        private Predicate<T> validator = value -> true;
        private PermissionPolicy editPolicy = Permissions.ownerOrOp();
        private int throttleTicks;

        Builder(StateSchema.Builder parent, StateKey<T> key)
        {
            this.parent = parent;
            this.key = Objects.requireNonNull(key, "key");
        }

        /**
         * persistent and runtime exclude each other, so whichever is called last wins; if neither
         * is called, the field is neither.
         */
        public Builder<T> persistent()
        {
            this.persistent = true;
            this.runtime = false;
            return this;
        }

        public Builder<T> runtime()
        {
            this.runtime = true;
            this.persistent = false;
            return this;
        }

        public Builder<T> editable()
        {
            this.editable = true;
            return this;
        }

        public Builder<T> editable(PermissionPolicy policy)
        {
            this.editable = true;
            this.editPolicy = Objects.requireNonNull(policy, "policy");
            return this;
        }

        /**
         * Only clears the editable flag; an edit policy set earlier is kept.
         */
        public Builder<T> serverOnly()
        {
            this.editable = false;
            return this;
        }

        public Builder<T> sync(SyncTarget target, SyncTarget... moreTargets)
        {
            this.syncTargets.add(Objects.requireNonNull(target, "target"));
            for (SyncTarget moreTarget : moreTargets)
            {
                this.syncTargets.add(Objects.requireNonNull(moreTarget, "moreTarget"));
            }
            return this;
        }

        public Builder<T> notSynced()
        {
            this.syncTargets.clear();
            return this;
        }

        public Builder<T> syncApply(SyncApplyMode mode)
        {
            this.syncApplyMode = Objects.requireNonNull(mode, "mode");
            return this;
        }

        public Builder<T> validate(Predicate<T> validator)
        {
            this.validator = Objects.requireNonNull(validator, "validator");
            return this;
        }

        public Builder<T> throttle(int ticks)
        {
            this.throttleTicks = Math.max(0, ticks);
            return this;
        }

        /**
         * Returns the parent builder so a declaration chain can go on to the next field; calling
         * bind again replaces the port.
         */
        public StateSchema.Builder bind(ValuePort<T> port)
        {
            this.port = Objects.requireNonNull(port, "port");
            return parent;
        }

        public StateSchema.Builder bind(Supplier<T> getter, Consumer<T> setter)
        {
            return bind(ValuePort.of(getter, setter));
        }

        public StateSchema.Builder readOnly(Supplier<T> getter)
        {
            return bind(ValuePort.readOnly(getter));
        }

        StateField<T> build(int networkId)
        {
            // An unbound field falls back to a constant port holding the key's fallback.
            ValuePort<T> resolvedPort = port == null ? ValuePort.constant(key.fallback()) : port;
            // Without an explicit mode, a writable port defaults to SET_AUTHORITATIVE and a
            // read-only one to REPLICA_ONLY.
            SyncApplyMode resolvedSyncApplyMode = syncApplyMode == null
                    ? (resolvedPort.writable() ? SyncApplyMode.SET_AUTHORITATIVE : SyncApplyMode.REPLICA_ONLY)
                    : syncApplyMode;
            // Both checks throw at schema build time and name the key. An editable field needs a
            // writable port. A synced field in SET_AUTHORITATIVE mode also needs a writable port,
            // and only an explicitly chosen mode can fail here, since the default picks
            // SET_AUTHORITATIVE only for writable ports.
            if (editable && !resolvedPort.writable())
            {
                throw new IllegalStateException("Editable state field requires a writable port: " + key.id());
            }
            if (!syncTargets.isEmpty() && resolvedSyncApplyMode == SyncApplyMode.SET_AUTHORITATIVE && !resolvedPort.writable())
            {
                throw new IllegalStateException("Synced authoritative state field requires a writable port: " + key.id());
            }
            return new StateField<>(
                    networkId,
                    key,
                    persistent,
                    runtime,
                    editable,
                    syncTargets,
                    resolvedSyncApplyMode,
                    resolvedPort,
                    validator,
                    editPolicy,
                    throttleTicks
            );
        }
    }
}

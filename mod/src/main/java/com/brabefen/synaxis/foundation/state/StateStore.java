/*
 * Keeps the typed state of one networked block entity: a schema, set once by define, maps keys to
 * fields whose values live behind each field's own getter and setter. A local set marks the field
 * dirty and notifies listeners when the value changes. drainDirtyFields hands fields that are due
 * to encodeFields as byte deltas, and the receiving side's applyEncodedFields decodes them back
 * through applySyncedValue. NBT saves and client update tags share one layout: a root compound
 * holding the schema version and a fields compound keyed by key id. On the client, REPLICA_ONLY
 * fields keep received values in a replica map that reads prefer, and any authoritative write
 * clears that replica.
 */
package com.brabefen.synaxis.foundation.state;

import com.mojang.serialization.DynamicOps;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.network.EncodedFieldDelta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;
import net.neoforged.neoforge.network.connection.ConnectionType;

public final class StateStore {
	public static final String ROOT_TAG = "synaxis_state";

	private static final String VERSION_TAG = "version";
	private static final String FIELDS_TAG = "fields";

	private final NetworkBlockEntityAccess owner;
	/**
	 * Insertion-ordered set, so a field marked dirty twice before a drain is queued once and
	 * drains in first-marked order.
	 */
	private final Set<StateField<?>> dirtyFields = new LinkedHashSet<>();
	/**
	 * Written on either side, but read only when the owner's level is client side; a stored null
	 * is read back as the key's fallback.
	 */
	private final Map<StateKey<?>, Object> replicas = new HashMap<>();
	/**
	 * Per-key listener lists; a key's entry is dropped once its last listener is removed.
	 */
	private final Map<StateKey<?>, List<Consumer<?>>> listeners = new HashMap<>();

	private StateSchema schema = StateSchema.empty();
	/**
	 * Guards define, so a second call throws even when it passes the same schema.
	 */
	private boolean defined;

	public StateStore(NetworkBlockEntityAccess owner) {
		this.owner = owner;
	}

	public void define(StateSchema schema) {
		if (defined) {
			throw new IllegalStateException("State schema already defined");
		}

		this.schema = Objects.requireNonNull(schema, "schema");
		this.defined = true;
	}

	public StateSchema schema() {
		owner.ensureNetworkInfrastructure();
		return schema;
	}

	/**
	 * On the client a stored replica wins over the field's own value; on the server, or with no
	 * level, replicas are ignored and the field's port is read.
	 */
	public <T> T get(StateKey<T> key) {
		owner.ensureNetworkInfrastructure();
		StateField<T> field = schema.require(key);
		if (shouldUseReplica() && replicas.containsKey(key)) {
			return castReplica(replicas.get(key), key.fallback());
		}

		return field.get(StateContext.internal(owner));
	}

	/**
	 * Compares the value read before with the value read back after the write, so a setter that
	 * changes or ignores the value decides whether listeners fire. Dropping the replica makes
	 * later client reads see the field itself.
	 */
	public <T> void set(StateKey<T> key, T value) {
		owner.ensureNetworkInfrastructure();
		StateField<T> field = schema.require(key);
		T previous = currentValue(field);
		field.set(StateContext.internal(owner), value);
		replicas.remove(key);
		markDirty(field);
		notifyIfChanged(field, previous, currentValue(field));
	}

	/**
	 * Applies the value as if it came from sync (replica or authoritative write, per the field's
	 * mode) without marking the field dirty.
	 */
	public <T> void applySynced(StateKey<T> key, T value) {
		owner.ensureNetworkInfrastructure();
		applySyncedValue(schema.require(key), value);
	}

	/**
	 * The listener is registered before the initial emit, so it receives the current value from
	 * get. The returned handle removes one occurrence of this exact consumer, so registering the
	 * same consumer twice needs two closes.
	 */
	public <T> AutoCloseable listen(StateKey<T> key, Consumer<T> listener, boolean emitInitial) {
		owner.ensureNetworkInfrastructure();
		schema.require(key);
		Objects.requireNonNull(listener, "listener");

		listeners.computeIfAbsent(key, ignored -> new ArrayList<>()).add(listener);
		if (emitInitial) {
			listener.accept(get(key));
		}

		return () -> removeListener(key, listener);
	}

	public <T> AutoCloseable listen(StateKey<T> key, Consumer<T> listener) {
		return listen(key, listener, true);
	}

	/**
	 * Unknown keys throw IllegalArgumentException naming the key id.
	 */
	public void markDirty(StateKey<?> key) {
		owner.ensureNetworkInfrastructure();
		StateField<?> field = schema.field(key)
			.orElseThrow(() -> new IllegalArgumentException("Unknown state key " + key.id()));
		markDirty(field);
	}

	/**
	 * No schema check here; the field is queued for sync and the owner is flagged changed through
	 * setChanged.
	 */
	public void markDirty(StateField<?> field) {
		dirtyFields.add(field);
		owner.setChanged();
	}

	/**
	 * Removes and returns only fields whose dueForSync(gameTime) holds; the rest stay queued for a
	 * later call, in their original order.
	 */
	public List<StateField<?>> drainDirtyFields(long gameTime) {
		owner.ensureNetworkInfrastructure();
		List<StateField<?>> due = new ArrayList<>();
		dirtyFields.removeIf(field -> {
			if (!field.dueForSync(gameTime)) {
				return false;
			}
			due.add(field);
			return true;
		});
		return due;
	}

	/**
	 * Replaces any existing root entry in the tag with a freshly built one.
	 */
	public void writePersistent(CompoundTag tag, HolderLookup.Provider registries) {
		owner.ensureNetworkInfrastructure();
		writeFields(tag, registries, StateField::persistent);
	}

	public void writePersistent(CompoundTag tag, HolderLookup.Provider registries, Predicate<StateKey<?>> keyFilter) {
		owner.ensureNetworkInfrastructure();
		Objects.requireNonNull(keyFilter, "keyFilter");
		writeFields(tag, registries, field -> field.persistent() && keyFilter.test(field.key()));
	}

	/**
	 * A missing root or fields compound leaves every field unchanged, as does a missing id for one
	 * field. Values go through applyPersistentValue, so REPLICA_ONLY is not honored here and
	 * non-writable fields are logged and skipped.
	 */
	public void readPersistent(CompoundTag tag, HolderLookup.Provider registries) {
		owner.ensureNetworkInfrastructure();
		if (!tag.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
			return;
		}

		CompoundTag root = tag.getCompound(ROOT_TAG);
		if (!root.contains(FIELDS_TAG, Tag.TAG_COMPOUND)) {
			return;
		}

		CompoundTag fields = root.getCompound(FIELDS_TAG);
		RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		for (StateField<?> field : schema.fields()) {
			if (!field.persistent()) {
				continue;
			}

			String id = field.key().id().toString();
			if (!fields.contains(id)) {
				continue;
			}

			readPersistentField(field, fields.get(id), ops);
		}
	}

	/**
	 * Same layout and persistent codec as saving, limited to fields with any sync target that also
	 * pass the predicate.
	 */
	public void writeClientFields(CompoundTag tag, HolderLookup.Provider registries, Predicate<StateField<?>> predicate) {
		owner.ensureNetworkInfrastructure();
		writeFields(tag, registries, field -> field.hasAnySyncTarget() && predicate.test(field));
	}

	/**
	 * Unlike readPersistent, decoded values take the sync path, so REPLICA_ONLY fields land in the
	 * replica map.
	 */
	public void readClientFields(CompoundTag tag, HolderLookup.Provider registries) {
		owner.ensureNetworkInfrastructure();
		if (!tag.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
			return;
		}

		CompoundTag root = tag.getCompound(ROOT_TAG);
		if (!root.contains(FIELDS_TAG, Tag.TAG_COMPOUND)) {
			return;
		}

		CompoundTag fields = root.getCompound(FIELDS_TAG);
		RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		for (StateField<?> field : schema.fields()) {
			if (!field.hasAnySyncTarget()) {
				continue;
			}

			String id = field.key().id().toString();
			if (!fields.contains(id)) {
				continue;
			}

			readSyncedField(field, fields.get(id), ops);
		}
	}

	/**
	 * Encodes the field's own value, not a replica, into a fresh buffer, then copies the readable
	 * bytes out so the buffer can be released in the finally block.
	 */
	public EncodedFieldDelta encodeField(StateField<?> field, RegistryAccess registries) {
		ByteBuf byteBuf = Unpooled.buffer();
		try {
			RegistryFriendlyByteBuf registryBuf = new RegistryFriendlyByteBuf(byteBuf, registries, ConnectionType.OTHER);
			encodeNetworkValue(field, registryBuf);
			byte[] data = new byte[byteBuf.readableBytes()];
			byteBuf.readBytes(data);
			return new EncodedFieldDelta(field.networkId(), data);
		} finally {
			byteBuf.release();
		}
	}

	public List<EncodedFieldDelta> encodeFields(List<StateField<?>> fields, RegistryAccess registries) {
		List<EncodedFieldDelta> encoded = new ArrayList<>(fields.size());
		for (StateField<?> field : fields) {
			encoded.add(encodeField(field, registries));
		}
		return encoded;
	}

	/**
	 * An unknown id is logged and skipped, and the remaining deltas still apply; an exception from
	 * a codec's decode is not caught and ends the loop.
	 */
	public void applyEncodedFields(List<EncodedFieldDelta> fields, RegistryAccess registries) {
		owner.ensureNetworkInfrastructure();
		for (EncodedFieldDelta delta : fields) {
			schema.field(delta.fieldId()).ifPresentOrElse(
				field -> applyEncodedField(field, delta, registries),
				() -> Synaxis.LOGGER.warn("Ignoring unknown state field id {} at {}", delta.fieldId(), owner.getBlockPos())
			);
		}
	}

	@SuppressWarnings("unchecked")
	private void writeFields(CompoundTag tag, HolderLookup.Provider registries, Predicate<StateField<?>> predicate) {
		CompoundTag root = new CompoundTag();
		CompoundTag fields = new CompoundTag();
		RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);

		root.putInt(VERSION_TAG, schema.version());
		for (StateField<?> field : schema.fields()) {
			if (!predicate.test(field)) {
				continue;
			}

			encodeNbtValue(field, ops).ifPresent(encoded -> fields.put(field.key().id().toString(), encoded));
		}

		root.put(FIELDS_TAG, fields);
		tag.put(ROOT_TAG, root);
	}

	private <T> Optional<Tag> encodeNbtValue(StateField<T> field, DynamicOps<Tag> ops) {
		T value = field.get(StateContext.internal(owner));
		return field.key().persistentCodec().encodeStart(ops, value)
			.resultOrPartial(error -> Synaxis.LOGGER.warn("Failed to encode state field {}: {}", field.key().id(), error));
	}

	private <T> void readPersistentField(StateField<T> field, Tag tag, DynamicOps<Tag> ops) {
		decodeNbtValue(field, tag, ops, value -> applyPersistentValue(field, value));
	}

	private <T> void readSyncedField(StateField<T> field, Tag tag, DynamicOps<Tag> ops) {
		decodeNbtValue(field, tag, ops, value -> applySyncedValue(field, value));
	}

	/**
	 * Decode errors are logged; a partial result, if the codec produced one, is still applied.
	 */
	private <T> void decodeNbtValue(StateField<T> field, Tag tag, DynamicOps<Tag> ops, Consumer<T> applier) {
		field.key().persistentCodec().parse(ops, tag)
			.resultOrPartial(error -> Synaxis.LOGGER.warn("Failed to decode state field {}: {}", field.key().id(), error))
			.ifPresent(applier);
	}

	private <T> void encodeNetworkValue(StateField<T> field, RegistryFriendlyByteBuf buffer) {
		field.key().networkCodec().encode(buffer, field.get(StateContext.internal(owner)));
	}

	private <T> void applyEncodedField(StateField<T> field, EncodedFieldDelta delta, RegistryAccess registries) {
		// Wraps the delta's array without copying it; release in finally frees the wrapper whether
		// or not decode throws.
		ByteBuf byteBuf = Unpooled.wrappedBuffer(delta.data());
		try {
			RegistryFriendlyByteBuf registryBuf = new RegistryFriendlyByteBuf(byteBuf, registries, ConnectionType.OTHER);
			T value = field.key().networkCodec().decode(registryBuf);
			applySyncedValue(field, value);
		} finally {
			byteBuf.release();
		}
	}

	private <T> void applyPersistentValue(StateField<T> field, T value) {
		applyAuthoritativeValue(field, value, "persistent");
	}

	/**
	 * A null value becomes the key's fallback. REPLICA_ONLY stores the value without checking
	 * writable() and compares it against currentValue, which on the client may be the previous
	 * replica.
	 */
	private <T> void applySyncedValue(StateField<T> field, T value) {
		T sanitized = value == null ? field.key().fallback() : value;
		if (field.syncApplyMode() == SyncApplyMode.REPLICA_ONLY) {
			T previous = currentValue(field);
			replicas.put(field.key(), sanitized);
			notifyIfChanged(field, previous, sanitized);
			return;
		}

		applyAuthoritativeValue(field, sanitized, "synced");
	}

	/**
	 * A non-writable field is logged and skipped without notifying. The null check repeats here
	 * because the persistent path reaches this method unsanitized.
	 */
	private <T> void applyAuthoritativeValue(StateField<T> field, T value, String source) {
		if (!field.writable()) {
			Synaxis.LOGGER.warn("Ignoring {} update for non-writable state field {} at {}", source, field.key().id(), owner.getBlockPos());
			return;
		}

		T previous = currentValue(field);
		field.set(StateContext.internal(owner), value == null ? field.key().fallback() : value);
		replicas.remove(field.key());
		notifyIfChanged(field, previous, currentValue(field));
	}

	/**
	 * No level yet counts as not client side, so reads fall through to the field.
	 */
	private boolean shouldUseReplica() {
		return owner.getLevel() != null && owner.getLevel().isClientSide();
	}

	@SuppressWarnings("unchecked")
	private static <T> T castReplica(Object value, T fallback) {
		return value == null ? fallback : (T) value;
	}

	private <T> T currentValue(StateField<T> field) {
		if (shouldUseReplica() && replicas.containsKey(field.key())) {
			return castReplica(replicas.get(field.key()), field.key().fallback());
		}

		return field.get(StateContext.internal(owner));
	}

	private <T> void notifyIfChanged(StateField<T> field, T previous, T current) {
		if (!Objects.equals(previous, current)) {
			notifyListeners(field, current);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> void notifyListeners(StateField<T> field, T value) {
		List<Consumer<?>> fieldListeners = listeners.get(field.key());
		if (fieldListeners == null || fieldListeners.isEmpty()) {
			return;
		}

		List<Consumer<?>> snapshot = List.copyOf(fieldListeners);
		for (Consumer<?> listener : snapshot) {
			((Consumer<T>) listener).accept(value);
		}
	}

	private <T> void removeListener(StateKey<T> key, Consumer<T> listener) {
		List<Consumer<?>> fieldListeners = listeners.get(key);
		if (fieldListeners == null) {
			return;
		}

		fieldListeners.remove(listener);
		// Dropping the emptied list keeps notifyListeners on its early return for keys with no
		// listeners.
		if (fieldListeners.isEmpty()) {
			listeners.remove(key);
		}
	}
}

/*
 * Routes direct redstone signals and Create-link redstone signals into named slots, which are
 * defined once per block entity. It also moves slot settings through persistent NBT, UI drafts and
 * state snapshots. After define stores the slots in insertion order, acceptDirect and
 * WirelessActor.setReceivedStrength both store a signal on an input config and call applySlot.
 * applySlot gathers the enabled side and wireless readings of the slot's active channels and lets
 * the slot's policy combine them before the slot applies the result. Each active channel's
 * wireless input gets one WirelessActor, kept in an identity map that syncWirelessActors rebuilds
 * after define, after loading and after draft changes. Server-side work is skipped when the level
 * is null or client-side.
 */
package com.brabefen.synaxis.foundation.redstone;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.redstone.client.RedstoneGoggleTooltipClient;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.ui.session.UiSessionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelAccessor;

public final class RedstoneControlProxy {
    /**
     * These keys for the settings command, draft session and snapshot state all carry a
     * CompoundTag payload.
     */
    public static final CommandKey<CompoundTag> APPLY_SETTINGS_COMMAND =
        CommandKey.of(Synaxis.id("redstone/apply_settings"), SynaxisCodecs.COMPOUND_TAG);
    public static final UiSessionType<CompoundTag> SETTINGS_DRAFT_SESSION =
        UiSessionType.of(Synaxis.id("redstone/settings_draft"), SynaxisCodecs.COMPOUND_TAG);
    /**
     * Defaults to an empty tag; applySettingsDraft marks this state dirty, on the server only,
     * after new settings are loaded.
     */
    public static final StateKey<CompoundTag> SETTINGS_SNAPSHOT_STATE =
        StateKey.of(
            Synaxis.id("redstone/settings_snapshot"),
            SynaxisCodecs.COMPOUND_TAG_CODEC,
            SynaxisCodecs.COMPOUND_TAG,
            new CompoundTag()
        );

    /**
     * Top-level key of the persistent data, holding a version int and a slots compound keyed by
     * slot id.
     */
    public static final String ROOT_TAG = "synaxis_redstone";
    private static final String VERSION_TAG = "version";
    private static final String SLOTS_TAG = "slots";
    /**
     * Drafts and snapshots use a different layout from persistent data: a slot_count int plus
     * slot_0, slot_1 and so on, each a compound that also stores its slot id.
     */
    private static final String DRAFT_SLOT_COUNT_TAG = "slot_count";
    private static final String DRAFT_SLOT_PREFIX = "slot_";
    private static final String DRAFT_SLOT_ID_TAG = "id";
    private static final String REDSTONE_TOOLTIP_KEY = "tooltip.synaxis.redstone";

    private final NetworkBlockEntityAccess owner;
    /**
     * Insertion order is definition order, which fixes the draft index order and the tooltip line
     * order.
     */
    private final Map<String, RedstoneSlot> slots = new LinkedHashMap<>();
    /**
     * Keys are compared by identity, not equals, so two wireless inputs with equal contents still
     * get separate actors.
     */
    private final Map<RedstoneInputConfig, WirelessActor> wirelessActors = new IdentityHashMap<>();
    /**
     * Set by define; a second define call throws.
     */
    private boolean defined;

    public RedstoneControlProxy(NetworkBlockEntityAccess owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each slot id must be unique, and a duplicate throws IllegalArgumentException. Actors are
     * created here but join Create's link network only when syncWirelessLinks runs on a server
     * level.
     */
    public void define(List<RedstoneSlot> definitions) {
        if (defined) {
            throw new IllegalStateException("Redstone proxy already defined");
        }
        for (RedstoneSlot slot : definitions) {
            if (slots.putIfAbsent(slot.id(), slot) != null) {
                throw new IllegalArgumentException("Duplicate redstone slot " + slot.id());
            }
        }
        syncWirelessActors();
        defined = true;
    }

    /**
     * Returns an immutable copy in definition order.
     */
    public List<RedstoneSlot> slots() {
        owner.ensureNetworkInfrastructure();
        return List.copyOf(slots.values());
    }

    public boolean isEmpty() {
        owner.ensureNetworkInfrastructure();
        return slots.isEmpty();
    }

    /**
     * Within each slot, every active channel whose side input accepts the direction stores the
     * signal. The last such channel in list order becomes the latest one for applySlot. For
     * example, if channels 0 and 2 both accept NORTH, both store the signal and channel 2 is
     * latest. A slot with no matching channel is not re-applied.
     */
    public void acceptDirect(int signal, Direction direction) {
        owner.ensureNetworkInfrastructure();
        if (owner.getLevel() == null || owner.getLevel().isClientSide()) {
            return;
        }

        for (RedstoneSlot slot : slots.values()) {
            RedstoneChannelConfig latestChannel = null;
            RedstoneInputConfig latestInput = null;
            for (RedstoneChannelConfig channel : slot.activeChannels()) {
                RedstoneInputConfig input = channel.side();
                if (!input.acceptsSide(direction)) {
                    continue;
                }
                input.storeSignal(signal);
                latestChannel = channel;
                latestInput = input;
            }
            if (latestChannel != null) {
                applySlot(slot, latestChannel, latestInput);
            }
        }
    }

    public void acceptWireless(String channel, int signal) {
        owner.ensureNetworkInfrastructure();
        // No-op; wireless signals arrive through the Create link network via WirelessActor.
    }

    /**
     * Feeds the signal read from the neighbour in each of the six directions through acceptDirect,
     * so one slot can be applied up to six times per call.
     */
    public void refreshDirectInputs() {
        owner.ensureNetworkInfrastructure();
        if (owner.getLevel() == null || owner.getLevel().isClientSide()) {
            return;
        }
        for (Direction direction : Direction.values()) {
            acceptDirect(owner.getLevel().getSignal(owner.getBlockPos().relative(direction), direction), direction);
        }
    }

    /**
     * Rebuilds the actor map first, even on the client. Then, on a server only, each actor
     * registers, re-registers or unregisters and pulls the current network power.
     */
    public void syncWirelessLinks() {
        owner.ensureNetworkInfrastructure();
        syncWirelessActors();
        if (owner.getLevel() == null || owner.getLevel().isClientSide()) {
            return;
        }
        for (WirelessActor actor : wirelessActors.values()) {
            actor.syncRegistration();
        }
    }

    /**
     * Unregisters every actor but keeps the map intact. Create is only called on a server level,
     * but the registered flag is cleared either way.
     */
    public void removeWirelessLinks() {
        for (WirelessActor actor : wirelessActors.values()) {
            actor.unregister();
        }
    }

    /**
     * Writes nothing when no slots are defined. The version is written as 1, but readPersistent
     * does not read it back.
     */
    public void writePersistent(CompoundTag tag, HolderLookup.Provider registries) {
        owner.ensureNetworkInfrastructure();
        if (slots.isEmpty()) {
            return;
        }

        CompoundTag root = new CompoundTag();
        CompoundTag slotTags = new CompoundTag();
        root.putInt(VERSION_TAG, 1);
        for (RedstoneSlot slot : slots.values()) {
            slotTags.put(slot.id(), slot.serialize(registries));
        }
        root.put(SLOTS_TAG, slotTags);
        tag.put(ROOT_TAG, root);
    }

    /**
     * Only defined slots with a matching id entry are deserialized. Unknown ids in the tag are
     * ignored, and slots without an entry keep their current values. Actors are then resynced
     * against the channels' current active flags.
     */
    public void readPersistent(CompoundTag tag, HolderLookup.Provider registries) {
        owner.ensureNetworkInfrastructure();
        if (!tag.contains(ROOT_TAG)) {
            return;
        }

        CompoundTag root = tag.getCompound(ROOT_TAG);
        CompoundTag slotTags = root.getCompound(SLOTS_TAG);
        for (RedstoneSlot slot : slots.values()) {
            if (slotTags.contains(slot.id())) {
                slot.deserialize(slotTags.getCompound(slot.id()), registries);
            }
        }

        syncWirelessActors();
    }

    /**
     * Ignores null or empty drafts and proxies with no slots. After loading the draft, it marks
     * the block entity changed, re-reads neighbour signals and resyncs link registrations, so the
     * new settings take effect at once.
     */
    public void applySettingsDraft(CompoundTag draft, HolderLookup.Provider registries) {
        owner.ensureNetworkInfrastructure();
        if (draft == null || draft.isEmpty() || slots.isEmpty()) {
            return;
        }

        readSettingsDraft(draft, registries);
        owner.setChanged();
        refreshDirectInputs();
        syncWirelessLinks();
        if (owner.getLevel() != null && !owner.getLevel().isClientSide()) {
            owner.markStateDirty(SETTINGS_SNAPSHOT_STATE);
        }
    }

    /**
     * For slots "speed" then "lock": slot_count is 2, slot_0 is speed's serialized tag plus id
     * "speed", and slot_1 is lock's tag plus id "lock".
     */
    public CompoundTag createSettingsDraft(HolderLookup.Provider registries) {
        owner.ensureNetworkInfrastructure();
        CompoundTag draft = new CompoundTag();
        draft.putInt(DRAFT_SLOT_COUNT_TAG, slots.size());

        int index = 0;
        for (RedstoneSlot slot : slots.values()) {
            CompoundTag slotTag = slot.serialize(registries);
            slotTag.putString(DRAFT_SLOT_ID_TAG, slot.id());
            draft.put(DRAFT_SLOT_PREFIX + index, slotTag);
            index++;
        }
        return draft;
    }

    /**
     * Needs the level's registry access, so it returns an empty tag when there is no level or no
     * slot.
     */
    public CompoundTag createSettingsSnapshot() {
        owner.ensureNetworkInfrastructure();
        return owner.getLevel() == null || slots.isEmpty()
            ? new CompoundTag()
            : createSettingsDraft(owner.getLevel().registryAccess());
    }

    /**
     * Unlike applySettingsDraft, this only loads values: there is no setChanged call, no neighbour
     * refresh and no link resync.
     */
    public void applySettingsSnapshot(CompoundTag snapshot) {
        owner.ensureNetworkInfrastructure();
        if (snapshot == null || snapshot.isEmpty() || slots.isEmpty() || owner.getLevel() == null) {
            return;
        }
        readSettingsDraft(snapshot, owner.getLevel().registryAccess());
    }

    private void readSettingsDraft(CompoundTag draft, HolderLookup.Provider registries) {
        // The count is clamped to the range 0 to slots.size(). A draft claiming 5 slots on a
        // 3-slot proxy reads slot_0 to slot_2, and a missing or negative count reads none.
        int count = Math.min(slots.size(), Math.max(0, draft.getInt(DRAFT_SLOT_COUNT_TAG)));
        for (int i = 0; i < count; i++) {
            String key = DRAFT_SLOT_PREFIX + i;
            if (!draft.contains(key, CompoundTag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag slotTag = draft.getCompound(key);
            // Slots are matched by their stored id, not by index, so entries with unknown ids are
            // skipped.
            RedstoneSlot slot = slots.get(slotTag.getString(DRAFT_SLOT_ID_TAG));
            if (slot != null) {
                slot.deserialize(slotTag, registries);
            }
        }
    }

    /**
     * Adds lines only on the client, and only when the face being looked at has at least one
     * binding; returns whether lines were added.
     */
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        owner.ensureNetworkInfrastructure();
        if (owner.getLevel() == null || !owner.getLevel().isClientSide() || slots.isEmpty()) {
            return false;
        }

        Direction direction = RedstoneGoggleTooltipClient.lookingAtFaceDirection();
        if (direction == null) {
            return false;
        }
        List<Component> bindings = faceBindings(direction);
        if (bindings.isEmpty()) {
            return false;
        }

        // Header line: an indent, the translated label, then the face name in brackets.
        tooltip.add(
            Component.literal("    ")
                .append(Component.translatable(REDSTONE_TOOLTIP_KEY).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("[" + direction.getName() + "]").withStyle(ChatFormatting.LIGHT_PURPLE))
        );
        tooltip.addAll(bindings);
        return true;
    }

    /**
     * Adds one line per active channel whose side input is enabled and whose side mask includes
     * the face. The bracketed number is the channel's index in slot.channels(), and that index
     * counts inactive channels too.
     */
    private List<Component> faceBindings(Direction direction) {
        List<Component> bindings = new ArrayList<>();
        for (RedstoneSlot slot : slots.values()) {
            List<RedstoneChannelConfig> channels = slot.channels();
            for (int i = 0; i < channels.size(); i++) {
                RedstoneChannelConfig channel = channels.get(i);
                RedstoneInputConfig input = channel.side();
                if (channel.active() && input.enabled() && input.sideMask().test(direction)) {
                    bindings.add(Component.literal("    ")
                        .append(slot.label().copy().withStyle(ChatFormatting.AQUA))
                        .append(Component.literal(" [" + i + "]")
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC)));
                }
            }
        }
        return bindings;
    }

    /**
     * Each active channel contributes zero, one or two values, depending on which of its side and
     * wireless inputs are enabled. The latest value is the reading of the input that just changed.
     * Example: side 0.5 and wireless 0.25 combine to 0.75 under SUM, while EXCLUSIVE returns only
     * the latest reading.
     */
    private void applySlot(RedstoneSlot slot, RedstoneChannelConfig latestChannel, RedstoneInputConfig latestInput) {
        List<Double> values = slot.activeChannels().stream()
            .flatMap(channel -> inputValues(slot, channel).stream())
            .toList();
        double value = slot.policy().combine(values, latestChannel.valueOf(latestInput, slot.booleanSlot()));
        slot.apply(value);
    }

    private List<Double> inputValues(RedstoneSlot slot, RedstoneChannelConfig channel) {
        List<Double> values = new ArrayList<>(2);
        if (channel.side().enabled()) {
            values.add(channel.valueOf(channel.side(), slot.booleanSlot()));
        }
        if (channel.wireless().enabled()) {
            values.add(channel.valueOf(channel.wireless(), slot.booleanSlot()));
        }
        return values;
    }

    private void applyWirelessInput(RedstoneSlot slot, RedstoneChannelConfig channel, RedstoneInputConfig input, int signal) {
        input.storeSignal(signal);
        applySlot(slot, channel, input);
    }

    /**
     * Collects the wireless input of every active channel and creates an actor for any input that
     * lacks one. It then unregisters and removes actors whose input is no longer collected.
     * Existing actors are reused, so their registration state carries over.
     */
    private void syncWirelessActors() {
        Set<RedstoneInputConfig> liveInputs = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RedstoneSlot slot : slots.values()) {
            List<RedstoneChannelConfig> channels = slot.channels();
            for (int i = 0; i < channels.size(); i++) {
                RedstoneChannelConfig channel = channels.get(i);
                if (!channel.active()) {
                    continue;
                }
                RedstoneInputConfig input = channel.wireless();
                liveInputs.add(input);
                // Copies the loop index because the lambda needs an effectively final value.
                int channelIndex = i;
                wirelessActors.computeIfAbsent(input, ignored -> new WirelessActor(slot, channel, input, channelIndex));
            }
        }

        wirelessActors.entrySet().removeIf(entry -> {
            if (liveInputs.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().unregister();
            return true;
        });
    }

    /**
     * Collects slots in call order for define. Ids are checked here for null or blank, but
     * duplicate ids are only caught by define.
     */
    public static final class Builder {
        private final List<RedstoneSlot> slots = new ArrayList<>();

        public SlotBuilder doubleSlot(String id, StateKey<Double> key, DoubleConsumer applier) {
            RedstoneSlot slot = RedstoneSlot.doubleSlot(requireId(id), key, Objects.requireNonNull(applier, "applier"));
            slots.add(slot);
            return new SlotBuilder(slot);
        }

        public SlotBuilder booleanSlot(String id, StateKey<Boolean> key, Consumer<Boolean> applier) {
            RedstoneSlot slot = RedstoneSlot.booleanSlot(requireId(id), key, Objects.requireNonNull(applier, "applier"));
            slots.add(slot);
            return new SlotBuilder(slot);
        }

        public List<RedstoneSlot> build() {
            return List.copyOf(slots);
        }
    }

    /**
     * Edits, in place, the slot object already added to the Builder's list.
     */
    public static final class SlotBuilder {
        private final RedstoneSlot slot;

        private SlotBuilder(RedstoneSlot slot) {
            this.slot = slot;
        }

        public SlotBuilder label(String label) {
            slot.setLabel(Component.literal(label));
            return this;
        }

        public SlotBuilder label(Component label) {
            slot.setLabel(label);
            return this;
        }

        public SlotBuilder suggestedRange(double min, double max) {
            slot.setSuggestedRange(min, max);
            return this;
        }

        public SlotBuilder policy(RedstoneGroupPolicy policy) {
            slot.setPolicy(policy);
            return this;
        }

    }

    private static String requireId(String id) {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("Redstone slot id must not be blank");
        }
        return id;
    }

    /**
     * Link-network endpoint for one channel's wireless input. It only receives, and forwards
     * changed strengths through applyWirelessInput into applySlot.
     */
    private final class WirelessActor implements IRedstoneLinkable {
        private final RedstoneSlot slot;
        private final RedstoneChannelConfig channel;
        private final RedstoneInputConfig input;
        private final int channelIndex;
        /**
         * The frequency pair used at registration, kept so a later change in the input's key can
         * be detected.
         */
        private Couple<RedstoneLinkNetworkHandler.Frequency> registeredKey;
        /**
         * -1 lies outside the strengths this code produces, so the first strength after
         * construction or a server unregister is applied.
         */
        private int lastSignal = -1;
        private boolean registered;

        private WirelessActor(RedstoneSlot slot, RedstoneChannelConfig channel, RedstoneInputConfig input, int channelIndex) {
            this.slot = slot;
            this.channel = channel;
            this.input = input;
            this.channelIndex = channelIndex;
        }

        /**
         * Unregisters when the input stops listening and re-registers when its key changed. It
         * then pushes the strongest current network strength, which setReceivedStrength ignores if
         * unchanged.
         */
        private void syncRegistration() {
            if (owner.getLevel() == null || owner.getLevel().isClientSide()) {
                return;
            }
            if (!input.listensToCreateLink()) {
                unregister();
                return;
            }

            Couple<RedstoneLinkNetworkHandler.Frequency> desiredKey = input.createNetworkKey();
            if (registered && !Objects.equals(registeredKey, desiredKey)) {
                unregister();
            }
            if (!registered) {
                registeredKey = desiredKey;
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(owner.getLevel(), this);
                registered = true;
            }
            applyCurrentNetworkPower();
        }

        /**
         * On a server, leaves Create's network and resets the key and the last signal, so the next
         * registration re-applies power. Otherwise it only clears the flag.
         */
        private void unregister() {
            if (registered && owner.getLevel() != null && !owner.getLevel().isClientSide()) {
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(owner.getLevel(), this);
                registered = false;
                registeredKey = null;
                lastSignal = -1;
                return;
            }
            registered = false;
        }

        private void applyCurrentNetworkPower() {
            if (!registered || owner.getLevel() == null || owner.getLevel().isClientSide()) {
                return;
            }
            setReceivedStrength(currentNetworkPower(owner.getLevel()));
        }

        /**
         * Returns the strongest signal among other live members in range on this actor's network,
         * or 0 if there are none. For example, transmitters at 7 and 12 give 12.
         */
        private int currentNetworkPower(LevelAccessor level) {
            return Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, this).stream()
                .filter(other -> other != this)
                .filter(IRedstoneLinkable::isAlive)
                .filter(other -> RedstoneLinkNetworkHandler.withinRange(other, this))
                .mapToInt(IRedstoneLinkable::getTransmittedStrength)
                .max()
                .orElse(0);
        }

        @Override
        public int getTransmittedStrength() {
            // Receive-only, so it never adds power to the network.
            return 0;
        }

        @Override
        public void setReceivedStrength(int signal) {
            // Repeated equal strengths do not re-run applySlot.
            if (signal == lastSignal) {
                return;
            }
            lastSignal = signal;
            applyWirelessInput(slot, channel, input, signal);
        }

        @Override
        public boolean isListening() {
            return input.listensToCreateLink();
        }

        @Override
        public boolean isAlive() {
            return !owner.isRemoved();
        }

        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            // While a registered key is held, reports that key rather than the input's current
            // one.
            return registeredKey == null ? input.createNetworkKey() : registeredKey;
        }

        @Override
        public BlockPos getLocation() {
            return owner.getBlockPos();
        }

        @Override
        public String toString() {
            return owner.getBlockPos() + "#" + slot.id() + "[" + channelIndex + "]";
        }
    }

}

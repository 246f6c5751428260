/*
 * Client-side blueprint tool mode that turns attack and use input into no-contact actions sent to
 * the server, and draws a short-lived outline as local feedback. handleInput picks the action from
 * the input intent and the static selection mode. The page's selector changes that mode; each
 * change drops any pending area corner and asks the server to clear its selection. In pair mode,
 * attack outlines the body under the crosshair and requests a select, while use outlines it and
 * requests clearing that body. In area mode, every use sends an area-select request, while the
 * client tracks corners at the player's position: the first use marks a point and the second
 * outlines the box between the two. Every action packet carries an empty tag, so the client sends
 * no positions or body ids.
 */
package com.brabefen.synaxis.compat.sableblueprint.nocontact.client;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.nocontact.NoContactToolActions;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;

import dev.rew1nd.sableschematicapi.network.SableSchematicApiPackets;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputContext;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputResult;
import dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolMode;
import dev.rew1nd.sableschematicapi.tool.ui.BlueprintToolUiKit;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;
import java.util.Optional;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.outliner.Outliner;
import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3d;

public final class NoContactToolMode implements BlueprintToolMode {
    /**
     * Reach in blocks for the ray cast in lookedBody.
     */
    private static final double MAX_DISTANCE = 96.0D;
    /**
     * Outline colours are packed RGB ints passed to the outliner's colored call: one for pair
     * selection, one for area points and boxes, one for clearing.
     */
    private static final int SELECT_OUTLINE_COLOR = 0x44D17A;
    private static final int AREA_OUTLINE_COLOR = 0x62D6FF;
    private static final int CLEAR_OUTLINE_COLOR = 0xFFA726;
    /**
     * Lifetime passed to every showAABB call; 40 ticks is two seconds at the standard 20 ticks per
     * second.
     */
    private static final int OUTLINE_TICKS = 40;

    /**
     * Static, so the chosen mode lasts across page rebuilds and is read by handleInput, which runs
     * outside the page.
     */
    private static SelectionMode selectionMode = SelectionMode.PAIR;
    /**
     * Pending first area corner, or null when none is pending. It is set by the first area use and
     * cleared by the second use, by shift-attack and by any mode change.
     */
    private static Vector3d areaFirstCorner;

    @Override
    public ResourceLocation id() {
        return Synaxis.id("blueprint_tool/no_contact");
    }

    @Override
    public Component label() {
        return tr("mode");
    }

    @Override
    public IGuiTexture icon() {
        return Icons.LINK;
    }

    @Override
    public UIElement createPage(Player player) {
        // Fixed 360 by 224 page, absolutely placed at the origin, stacking the header, the mode
        // row and the hints in a centered column with 4-pixel gaps.
        UIElement page = new UIElement()
                .setId("synaxis_no_contact_tool_page")
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(0);
                    layout.top(0);
                    layout.width(360);
                    layout.height(224);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(4);
                });

        page.addChildren(
                BlueprintToolUiKit.modeHeader(tr("title")),
                selectionModeRow(),
                hintPanel()
        );
        return page;
    }

    @Override
    public BlueprintToolInputResult handleInput(BlueprintToolInputContext context) {
        // Every branch consumes the input, so a plain attack in area mode does nothing but still
        // swallows the click.
        return switch (context.intent()) {
            case ATTACK -> {
                if (selectionMode == SelectionMode.PAIR) {
                    outlineLookedBody(context.player(), SELECT_OUTLINE_COLOR);
                    send(context.player(), NoContactToolActions.SELECT, "client.select_requested");
                }
                yield BlueprintToolInputResult.consume(true);
            }
            case SHIFT_ATTACK -> {
                // Dropping the corner before asking the server to clear means the next area use
                // starts a fresh box.
                areaFirstCorner = null;
                send(context.player(), NoContactToolActions.CLEAR_SELECTION, "client.selection_cleared");
                yield BlueprintToolInputResult.consume(true);
            }
            case USE, SHIFT_USE -> {
                // Use and shift-use act the same. In area mode the outline step alternates between
                // marking a corner and drawing the box, but SELECT_AREA is sent on both uses.
                if (selectionMode == SelectionMode.AREA) {
                    outlineAreaSelection(context.player());
                    send(context.player(), NoContactToolActions.SELECT_AREA, "client.area_select_requested");
                } else {
                    outlineLookedBody(context.player(), CLEAR_OUTLINE_COLOR);
                    send(context.player(), NoContactToolActions.CLEAR_BODY, "client.clear_body_requested");
                }
                yield BlueprintToolInputResult.consume(true);
            }
        };
    }

    private static UIElement selectionModeRow() {
        Label label = new Label();
        label.setText(tr("selection_mode.label"));
        label.textStyle(style -> style.textAlignHorizontal(Horizontal.LEFT).textAlignVertical(Vertical.CENTER));
        label.layout(layout -> {
            layout.width(70);
            layout.height(16);
        });

        Selector<SelectionMode> selector = new Selector<>();
        selector.setCandidates(List.of(SelectionMode.PAIR, SelectionMode.AREA));
        // The candidate is cast back to SelectionMode, and selectionModeText shows PAIR's text for
        // a null candidate.
        selector.setCandidateUIProvider(candidate -> selectorLabel(selectionModeText((SelectionMode) candidate)));
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style
                .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
                .maxItemCount(2)
                .scrollerViewHeight(40f)
                .closeAfterSelect(true));
        selector.setSelected(selectionMode, false);
        // A null choice falls back to PAIR. The corner and the server-side selection are both
        // cleared so no half-built pair or area selection carries into the other mode.
        selector.setOnValueChanged(mode -> {
            selectionMode = mode == null ? SelectionMode.PAIR : mode;
            areaFirstCorner = null;
            SableSchematicApiPackets.sendAction(NoContactToolActions.CLEAR_SELECTION, new CompoundTag());
        });
        selector.layout(layout -> {
            layout.flex(1);
            layout.height(16);
            layout.paddingAll(0);
        });

        UIElement row = new UIElement().layout(layout -> {
            layout.width(360);
            layout.height(16);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(4);
        });
        row.addChildren(label, selector);
        return row;
    }

    private static Component selectionModeText(SelectionMode mode) {
        SelectionMode resolved = mode == null ? SelectionMode.PAIR : mode;
        return tr(resolved.key());
    }

    private static UIElement selectorLabel(Component text) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style.textAlignHorizontal(Horizontal.LEFT).textAlignVertical(Vertical.CENTER));
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(16);
            layout.paddingHorizontal(4);
        });
        return label;
    }

    /**
     * Sends the action even with a null player; only the status text needs one. The true flag puts
     * the yellow status in the action bar rather than in chat.
     */
    private static void send(Player player, ResourceLocation action, String statusKey) {
        SableSchematicApiPackets.sendAction(action, new CompoundTag());
        if (player != null) {
            player.displayClientMessage(tr(statusKey).copy().withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /**
     * Returns without drawing at the first failed step: no client level, nothing hit, a ground
     * body, no sub-level container, or a missing or removed sub-level.
     */
    private static void outlineLookedBody(Player player, int color) {
        if (player == null || !(player.level() instanceof ClientLevel level)) {
            return;
        }

        Optional<BodyId> body = lookedBody(player, level);
        if (body.isEmpty() || body.get().isGround()) {
            return;
        }

        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        SubLevel subLevel = container.getSubLevel(body.get().id());
        if (subLevel == null || subLevel.isRemoved()) {
            return;
        }

        // The key pairs a fixed name with the body id, so each body gets its own outline entry.
        // Inflating by 1/32 block keeps the lines just outside the body's faces.
        Outliner.getInstance()
                .showAABB(Pair.of("synaxisNoContactBody", body.get().id()),
                        subLevel.boundingBox().toMojang().inflate(0.03125),
                        OUTLINE_TICKS)
                .colored(color)
                .lineWidth(0.0625F);
    }

    // The first use marks a corner at the player; the second outlines the box between both corners.
    private static void outlineAreaSelection(Player player) {
        Optional<Vector3d> point = playerPosition(player);
        if (point.isEmpty()) {
            return;
        }

        if (areaFirstCorner == null) {
            // Copied so the stored corner does not share the vector returned by playerPosition.
            areaFirstCorner = new Vector3d(point.get());
            outlinePoint(player, point.get());
            return;
        }

        outlineArea(player, areaFirstCorner, point.get());
        // Reset after the second corner, so a third use begins a new box.
        areaFirstCorner = null;
    }

    /**
     * Uses the player's entity position, not the crosshair target, as the corner.
     */
    private static Optional<Vector3d> playerPosition(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        return Optional.of(new Vector3d(player.getX(), player.getY(), player.getZ()));
    }

    /**
     * Keyed by player UUID, so each player has one point outline and a new point uses that same
     * key.
     */
    private static void outlinePoint(Player player, Vector3d point) {
        if (player == null) {
            return;
        }
        Outliner.getInstance()
                .showAABB(Pair.of("synaxisNoContactAreaPoint", player.getUUID()),
                        pointBounds(point),
                        OUTLINE_TICKS)
                .colored(AREA_OUTLINE_COLOR)
                .lineWidth(0.0625F);
    }

    private static void outlineArea(Player player, Vector3d first, Vector3d second) {
        if (player == null) {
            return;
        }
        Outliner.getInstance()
                .showAABB(Pair.of("synaxisNoContactArea", player.getUUID()),
                        boundsBetween(first, second).inflate(0.03125),
                        OUTLINE_TICKS)
                .colored(AREA_OUTLINE_COLOR)
                .lineWidth(0.0625F);
    }

    /**
     * A 0.25-block cube centered on the point; for (10, 64, 5) it spans (9.875, 63.875, 4.875) to
     * (10.125, 64.125, 5.125).
     */
    private static AABB pointBounds(Vector3d point) {
        double radius = 0.125D;
        return new AABB(point.x - radius, point.y - radius, point.z - radius,
                point.x + radius, point.y + radius, point.z + radius);
    }

    /**
     * Per-axis min and max make corner order irrelevant: (5, 70, 2) and (1, 64, 8) give (1, 64, 2)
     * to (5, 70, 8). Equal corners give a zero-size box, which the 1/32 inflate in outlineArea
     * turns into a 1/16-block cube.
     */
    private static AABB boundsBetween(Vector3d first, Vector3d second) {
        return new AABB(
                Math.min(first.x, second.x),
                Math.min(first.y, second.y),
                Math.min(first.z, second.z),
                Math.max(first.x, second.x),
                Math.max(first.y, second.y),
                Math.max(first.z, second.z)
        );
    }

    private static Optional<BodyId> lookedBody(Player player, ClientLevel level) {
        // The true flag lets the ray stop on fluids as well as blocks.
        HitResult hit = player.pick(MAX_DISTANCE, 1.0F, true);
        // Entity hits and misses both count as looking at no body.
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.getType() == HitResult.Type.MISS) {
            return Optional.empty();
        }

        Vector3d hitWorld = new Vector3d(hit.getLocation().x(), hit.getLocation().y(), hit.getLocation().z());
        // Tries the hit block's position first and falls back to the exact hit point when no body
        // is registered there.
        return SynaxisPhysics.bodyAt(level, blockHit.getBlockPos())
                .or(() -> SynaxisPhysics.bodyAt(level, hitWorld));
    }

    private static UIElement hintPanel() {
        // Auto height lets the panel grow with the three wrapped hint labels.
        return new UIElement().layout(layout -> {
                    layout.width(360);
                    layout.heightAuto();
                    layout.paddingAll(4);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.gapAll(2);
                })
                .style(style -> style.backgroundTexture(BlueprintToolUiKit.displayTexture()))
                .addChildren(
                        hintLabel(tr("hint.select")),
                        hintLabel(tr("hint.area")),
                        hintLabel(tr("hint.clear"))
                );
    }

    private static Label hintLabel(Component text) {
        Label label = BlueprintToolUiKit.bareLabel(Horizontal.LEFT);
        label.setText(text);
        label.textStyle(style -> style
                .adaptiveHeight(true)
                .textWrap(TextWrap.WRAP)
                .textAlignVertical(Vertical.TOP));
        label.layout(layout -> {
            // 352 is the 360-wide panel minus 4 pixels of padding on each side.
            layout.width(352);
            layout.heightAuto();
        });
        return label;
    }

    /**
     * Prefixes every key, so "mode" resolves to "message.synaxis.blueprint_tool.no_contact.mode".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("message.synaxis.blueprint_tool.no_contact." + key, args);
    }

    /**
     * Each constant holds its translation key suffix, which selectionModeText passes through tr to
     * label the selector entries.
     */
    private enum SelectionMode {
        PAIR("selection_mode.pair"),
        AREA("selection_mode.area");

        private final String key;

        SelectionMode(String key) {
            this.key = key;
        }

        private String key() {
            return key;
        }
    }
}

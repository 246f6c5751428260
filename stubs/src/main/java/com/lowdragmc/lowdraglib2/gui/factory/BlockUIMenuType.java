// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.factory.BlockUIMenuType: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.factory;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Opens a block's UI for a player: a BlockUI (the block) builds the ModularUI from a holder that
 * names the player, position and block state; the open menu is kept per player, and the local
 * client opens its half as a screen.
 */
public final class BlockUIMenuType {
    /** A block that has a UI. */
    public interface BlockUI {
        ModularUI createUI(BlockUIHolder holder);

        default boolean stillValid(BlockUIHolder holder) {
            return true;
        }

        default Component getUIDisplayName(BlockUIHolder holder) {
            return Component.empty();
        }
    }

    /** Who opened which block's UI. */
    public static class BlockUIHolder {
        public final Player player;
        public final BlockPos pos;
        public final BlockState blockState;
        public final BlockUI blockUI;

        public BlockUIHolder(Player player, BlockPos pos, BlockState blockState, BlockUI blockUI) {
            this.player = player;
            this.pos = pos;
            this.blockState = blockState;
            this.blockUI = blockUI;
        }

        public ModularUI createUI() {
            return blockUI.createUI(this);
        }

        public boolean stillValid() {
            return blockUI.stillValid(this);
        }
    }

    private static int nextContainerId = 1;

    private BlockUIMenuType() {
    }

    /**
     * Opens the UI of the block at the position: when the block is a BlockUI, its UI is built for
     * the player and becomes the player's open menu. When that player is the local client's, the
     * client builds its half the same way from its own copy of the block, under the same container
     * id, and shows it as a screen. False when the block has no UI.
     */
    public static boolean openUI(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (!(state.getBlock() instanceof BlockUI blockUI)) {
            return false;
        }
        var holder = new BlockUIHolder(player, pos, state, blockUI);
        ModularUI ui = holder.createUI();
        int containerId = nextContainerId++;
        player.containerMenu = new ModularUIContainerMenu(containerId, holder, ui);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            openOnClient(player, pos, containerId);
        }
        return true;
    }

    private static void openOnClient(ServerPlayer player, BlockPos pos, int containerId) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer local = minecraft.player;
        if (local == null || !local.getUUID().equals(player.getUUID())
                || !(local.level().getBlockState(pos).getBlock() instanceof BlockUI blockUI)) {
            return;
        }
        var holder = new BlockUIHolder(local, pos, local.level().getBlockState(pos), blockUI);
        ModularUI ui = holder.createUI();
        local.containerMenu = new ModularUIContainerMenu(containerId, holder, ui);
        minecraft.setScreen(new ModularUIScreen(ui, blockUI.getUIDisplayName(holder)));
    }
}

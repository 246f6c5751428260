/*
 * Connects the bus expose control to an endpoint block entity. Reads come from the block entity's
 * state keys, and each action is sent through LdLibCommandBridge as a command together with the
 * acting player. The panel adds no layout of its own; it supplies only the backend and an id.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.bus.BusKinds;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusExposedPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSelection;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusPortSpec;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusUiCatalog;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class BusExposePanel extends BusExposeControl {
   public BusExposePanel(CimulinkEndpointBlockEntity blockEntity, Player player) {
      super(backend(blockEntity, player));
      // Replaces the id "bus_expose_control" that the parent constructor set.
      this.setId("bus_expose_panel");
   }

   private static BusExposeControl.Backend backend(CimulinkEndpointBlockEntity blockEntity, Player player) {
      return new BusExposeControl.Backend() {
         @Override
         public Component title() {
            return Component.literal(blockEntity.displayName());
         }

         @Override
         public String displayName() {
            // The name field shows the DEVICE_NAME state, not the title, so the title and the
            // editable name can differ.
            return blockEntity.getState(OnPhysicsBodyBlockEntity.DEVICE_NAME);
         }

         @Override
         public BusUiCatalog catalog() {
            return blockEntity.getState(BusKinds.BUS_UI_CATALOG);
         }

         @Override
         public List<BusPortSpec> enabledInputs() {
            return blockEntity.getState(BusKinds.BUS_ENABLED_INPUTS);
         }

         @Override
         public List<BusPortSpec> enabledOutputs() {
            return blockEntity.getState(BusKinds.BUS_ENABLED_OUTPUTS);
         }

         // The device id and port key are wrapped in one BusPortSelection as the command argument.
         @Override
         public void expose(String selectedDeviceId, String selectedPortKey) {
            LdLibCommandBridge.invoke(
               blockEntity, player, BusKinds.EXPOSE_SELECTED_BUS_PORT, new BusPortSelection(selectedDeviceId, selectedPortKey)
            );
         }

         @Override
         public void remove(BusExposedPortRef ref) {
            LdLibCommandBridge.invoke(blockEntity, player, BusKinds.REMOVE_BUS_EXPOSED_PORT, ref);
         }

         @Override
         public void rename(String name) {
            // Overrides the no-op default so that every text change in the name field becomes a
            // SET_DEVICE_NAME command.
            LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, name);
         }
      };
   }
}

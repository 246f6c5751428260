// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command.NodeCommands: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.NodeModelLibraryItem;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/** Commands on nodes. */
public final class NodeCommands {
    private NodeCommands() {
    }

    /** Creates a node from a library entry at a position; undo deletes it. */
    public static class CreateNodeCommand extends UndoableGraphCommand {
        private NodeModelLibraryItem item;
        private Vector2f position = new Vector2f();
        private UUID uid;
        private AbstractNodeModel created;

        public CreateNodeCommand onGraph(NodeModelLibraryItem item, Vector2f position, @Nullable UUID uid) {
            this.item = item;
            this.position = position == null ? new Vector2f() : new Vector2f(position);
            this.uid = uid;
            return this;
        }

        public AbstractNodeModel getCreated() {
            return created;
        }

        @Override
        public void execute() {
            if (item != null && graphModel != null) {
                created = item.createNode(new NodeModelLibraryItem.CreationData(graphModel, new Vector2f(position), uid));
            }
        }

        @Override
        public void undo() {
            if (created != null && graphModel != null) {
                graphModel.deleteNodes(List.of(created));
            }
        }

        @Override
        public Component getCommandName() {
            return Component.literal("Create Node");
        }
    }
}

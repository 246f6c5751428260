// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command.GraphCommands: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wiget.PlacematModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wiget.StickyNoteModel;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Vector2f;

/** Commands on the graph itself. */
public final class GraphCommands {
    private GraphCommands() {
    }

    /** Adds a sticky note at a position; undo removes it. */
    public static class CreateStickyNoteCommand extends UndoableGraphCommand {
        private final Vector2f position;
        private StickyNoteModel created;

        public CreateStickyNoteCommand(Vector2f position) {
            this.position = position == null ? new Vector2f() : new Vector2f(position);
        }

        @Override
        public void execute() {
            if (graphModel != null) {
                created = graphModel.createStickyNote(new Vector2f(position));
            }
        }

        @Override
        public void undo() {
            if (created != null && graphModel != null) {
                graphModel.deleteElements(List.of(created));
            }
        }

        @Override
        public Component getCommandName() {
            return Component.literal("Create Sticky Note");
        }
    }

    /** Adds a titled placemat at a position with a size; undo removes it. */
    public static class CreatePlacematCommand extends UndoableGraphCommand {
        private final String title;
        private final Vector2f position;
        private final Vector2f size;
        private PlacematModel created;

        public CreatePlacematCommand(String title, Vector2f position, Vector2f size) {
            this.title = title;
            this.position = position == null ? new Vector2f() : new Vector2f(position);
            this.size = size == null ? new Vector2f(200, 150) : new Vector2f(size);
        }

        @Override
        public void execute() {
            if (graphModel != null) {
                created = graphModel.createPlacemat(title, new Vector2f(position), new Vector2f(size));
            }
        }

        @Override
        public void undo() {
            if (created != null && graphModel != null) {
                graphModel.deleteElements(List.of(created));
            }
        }

        @Override
        public Component getCommandName() {
            return Component.literal("Create Placemat");
        }
    }
}

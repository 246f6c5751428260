// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command.UndoableGraphCommand: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.command;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.GraphModel;

import net.minecraft.network.chat.Component;

/**
 * A change of a graph, run by GraphView.dispatchCommand with graphModel and graphView set; it is
 * recorded in the view's history under its name.
 */
public abstract class UndoableGraphCommand {
    protected GraphModel graphModel;
    protected GraphView graphView;

    public void setContext(GraphView graphView, GraphModel graphModel) {
        this.graphView = graphView;
        this.graphModel = graphModel;
    }

    public abstract void execute();

    /** Reverts the change; commands that cannot be reverted do nothing. */
    public void undo() {
    }

    public Component getCommandName() {
        return Component.literal(getClass().getSimpleName());
    }
}

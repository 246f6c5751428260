/*
 * Keeps the client-side circuit editor's state: the graph shown in a CircuitGraphView, the draft
 * and live blueprints last known from the server, and the file the graph came from. Whether the
 * graph is unsaved, or differs from the live circuit, is decided by comparing the view's current
 * history item by identity with markers. Those markers are recorded when a matching blueprint is
 * loaded or a command is accepted. A server command starts with beginBlueprintCommand or
 * beginUnitCommand and is finished by a handle...Result call, which clears commandPending and the
 * pending snapshot. Every state change ends with refresh(), which runs each registered refresher
 * so the UI can redraw.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.ui.utils.IHistoryStack;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphBlueprintAdapter;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphUiContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui.CircuitGraphView;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.io.CircuitBlueprintFiles;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.session.UiCommandResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

final class CircuitLdGraphClientState {

    private final CircuitGraphView graphView = new CircuitGraphView();
    private final List<Runnable> refreshers = new ArrayList<>();

    private CircuitLdGraph graph;
    /**
     * The blueprints the server is known to hold as draft and as live. They are set by the
     * constructor, snapshot loads and accepted results, and never by local edits.
     */
    private CircuitBlueprint serverDraft;
    private CircuitBlueprint serverLive;
    /**
     * History items at which the graph matched serverDraft and serverLive. Each is null when the
     * loaded graph was not equal to that blueprint.
     */
    private IHistoryStack.HistoryItem draftHistory;
    private IHistoryStack.HistoryItem liveHistory;
    /**
     * Snapshot taken by beginBlueprintCommand, so an accepted result commits exactly what was sent
     * even if editing continued while the command was pending.
     */
    private CircuitBlueprint pendingCommandBlueprint;
    private IHistoryStack.HistoryItem pendingCommandHistory;
    private String fileName;
    private CircuitBlueprintFiles.Entry currentFile;
    private Component status = SynaxisUiText.text("circuit.status.draft_current");
    private boolean commandPending;

    CircuitLdGraphClientState(
            CircuitBlueprint initialDraft,
            CircuitBlueprint initialLive,
            CircuitLdGraphUiContext uiContext
    ) {
        graphView.setUiContext(uiContext);
        CircuitBlueprint safe = initialDraft == null ? CircuitBlueprint.empty() : initialDraft;
        serverDraft = safe;
        serverLive = initialLive == null ? CircuitBlueprint.empty() : initialLive;
        fileName = defaultFileName(safe);
        loadGraph(safe);
        draftHistory = currentHistory();
        // When draft and live are equal, both markers share one item, so a fresh editor reads as
        // neither dirty nor differing from live.
        liveHistory = Objects.equals(serverDraft, serverLive) ? draftHistory : null;
    }

    CircuitGraphView graphView() {
        return graphView;
    }

    CircuitBlueprint blueprint() {
        return CircuitLdGraphBlueprintAdapter.toBlueprint(graph);
    }

    CircuitBlueprint exportBlueprint() {
        return blueprint();
    }

    String fileName() {
        return fileName;
    }

    CircuitBlueprintFiles.Entry currentFile() {
        return currentFile;
    }

    boolean hasCurrentFile() {
        return currentFile != null;
    }

    Component statusComponent() {
        return status;
    }

    boolean commandPending() {
        return commandPending;
    }

    /**
     * This is a reference comparison. Undoing back to the recorded item clears the flag, while a
     * new edit leaves a different current item.
     */
    boolean dirty() {
        return currentHistory() != draftHistory;
    }

    boolean differsFromLive() {
        return currentHistory() != liveHistory;
    }

    /**
     * Replaces all local state with the server payload, dropping the file link, any unsaved edits
     * and any pending command.
     */
    void loadServerSnapshot(CompoundTag tag) {
        CircuitBlueprint draft = CircuitBlockEntity.blueprintFromEditorPayload(tag);
        CircuitBlueprint live = CircuitBlockEntity.liveBlueprintFromEditorPayload(tag);
        serverDraft = draft;
        serverLive = live;
        fileName = defaultFileName(draft);
        currentFile = null;
        loadGraph(draft);
        draftHistory = currentHistory();
        liveHistory = Objects.equals(draft, live) ? draftHistory : null;
        status = SynaxisUiText.text("circuit.status.draft_current");
        commandPending = false;
        clearPendingCommand();
        refresh();
    }

    void loadLocalBlueprint(CircuitBlueprint blueprint, CircuitBlueprintFiles.Entry sourceFile) {
        CircuitBlueprint safe = blueprint == null ? CircuitBlueprint.empty() : blueprint;
        currentFile = sourceFile;
        fileName = sourceFile == null ? defaultFileName(safe) : sourceFile.label();
        loadGraph(safe);
        // A file that equals a server blueprint keeps the matching marker, so opening it does not
        // read as dirty.
        draftHistory = Objects.equals(safe, serverDraft) ? currentHistory() : null;
        liveHistory = Objects.equals(safe, serverLive) ? currentHistory() : null;
        status = SynaxisUiText.text("circuit.status.editing", Component.literal(fileName));
        commandPending = false;
        clearPendingCommand();
        refresh();
    }

    /**
     * Adds the nested blueprint into the current graph through the view. The history markers are
     * not touched here, and an empty name falls back to a generic label.
     */
    void importNestedBlueprint(CircuitBlueprint nested) {
        CircuitBlueprint safe = nested == null ? CircuitBlueprint.empty() : nested;
        Component label = safe.name().isBlank() ? SynaxisUiText.text("circuit.component.nested_circuit") : Component.literal(safe.name());
        graphView.importNestedCircuit(safe.definition(), safe.layout(), label);
        status = SynaxisUiText.text("circuit.status.imported_nested_blueprint", label);
        refresh();
    }

    /**
     * Discards local edits by reloading the live blueprint. serverDraft is not changed, and the
     * draft marker is set only when draft and live are equal.
     */
    void revertToLiveBlueprint() {
        fileName = defaultFileName(serverLive);
        currentFile = null;
        loadGraph(serverLive);
        liveHistory = currentHistory();
        draftHistory = Objects.equals(serverLive, serverDraft) ? liveHistory : null;
        status = SynaxisUiText.text("circuit.status.draft_current");
        commandPending = false;
        clearPendingCommand();
        refresh();
    }

    void beginBlueprintCommand(CircuitBlueprint blueprint, Component nextStatus) {
        pendingCommandBlueprint = blueprint == null ? CircuitBlueprint.empty() : blueprint;
        // Recording the history item at send time means edits made while the command is pending
        // still count as dirty once it is accepted.
        pendingCommandHistory = currentHistory();
        beginCommand(nextStatus);
    }

    /**
     * A command without a blueprint payload first drops any stale snapshot.
     */
    void beginUnitCommand(Component nextStatus) {
        clearPendingCommand();
        beginCommand(nextStatus);
    }

    private void beginCommand(Component nextStatus) {
        commandPending = true;
        status = nextStatus;
        refresh();
    }

    /**
     * On acceptance, the sent blueprint becomes the server draft and its history item becomes the
     * draft marker. On rejection, serverDraft and the markers stay as they were.
     */
    void handleApplyResult(UiCommandResult result) {
        commandPending = false;
        if (result.accepted()) {
            serverDraft = pendingCommandBlueprint == null ? serverDraft : pendingCommandBlueprint;
            draftHistory = pendingCommandHistory;
            currentFile = null;
            status = SynaxisUiText.text("circuit.status.draft_current");
        } else {
            status = errorStatus(result);
        }
        clearPendingCommand();
        refresh();
    }

    /**
     * An accepted deploy makes the sent blueprint both draft and live, so both markers point at
     * the same history item.
     */
    void handleDeployResult(UiCommandResult result) {
        commandPending = false;
        if (result.accepted()) {
            serverDraft = pendingCommandBlueprint == null ? serverDraft : pendingCommandBlueprint;
            serverLive = serverDraft;
            draftHistory = pendingCommandHistory;
            liveHistory = pendingCommandHistory;
            currentFile = null;
            status = SynaxisUiText.text("circuit.status.draft_current");
        } else {
            status = errorStatus(result);
        }
        clearPendingCommand();
        refresh();
    }

    void handleSimpleResult(UiCommandResult result, Component success) {
        commandPending = false;
        status = result.accepted() ? success : errorStatus(result);
        clearPendingCommand();
        refresh();
    }

    /**
     * An accepted return leaves the server with no live circuit, held here as the empty blueprint.
     * The live marker survives only if the draft is empty too.
     */
    void handleReturnResult(UiCommandResult result) {
        commandPending = false;
        if (result.accepted()) {
            serverLive = CircuitBlueprint.empty();
            liveHistory = Objects.equals(serverDraft, serverLive) ? draftHistory : null;
            currentFile = null;
            status = SynaxisUiText.text("circuit.action.return");
        } else {
            status = errorStatus(result);
        }
        clearPendingCommand();
        refresh();
    }

    void markFileSaved(CircuitBlueprintFiles.Entry file) {
        currentFile = file;
        if (file != null) {
            fileName = file.label();
        }
        // Shows the file's own name when a file is given, otherwise the current editor name.
        status = SynaxisUiText.text("circuit.status.saved_blueprint", Component.literal(file == null ? fileName : file.fileName()));
        refresh();
    }

    /**
     * A null or blank message falls back to the generic file-error text.
     */
    void markFileError(Component action, String message) {
        Component detail = message == null || message.isBlank()
                ? SynaxisUiText.text("circuit.status.error.file_error")
                : Component.literal(message);
        status = SynaxisUiText.text("circuit.status.file_action_failed", action, detail);
        refresh();
    }

    void markFileMissing(Component action) {
        status = SynaxisUiText.text("circuit.status.file_action_failed", action, SynaxisUiText.text("circuit.status.error.file_missing"));
        refresh();
    }

    void addRefresh(Runnable refresh) {
        refreshers.add(refresh);
    }

    /**
     * Iterating over a copy lets a refresher register another refresher without breaking the loop.
     */
    void refresh() {
        List.copyOf(refreshers).forEach(Runnable::run);
    }

    private void loadGraph(CircuitBlueprint blueprint) {
        graph = CircuitLdGraphBlueprintAdapter.fromBlueprint(blueprint);
        graphView.loadGraph(graph);
    }

    private IHistoryStack.HistoryItem currentHistory() {
        return graphView.getHistoryStack().getCurrentHistory();
    }

    private void clearPendingCommand() {
        pendingCommandBlueprint = null;
        pendingCommandHistory = null;
    }

    /**
     * A null blueprint, a null name or a blank name all yield "circuit"; for example, a blueprint
     * named "  " gives "circuit".
     */
    private static String defaultFileName(CircuitBlueprint blueprint) {
        String name = blueprint == null ? "" : blueprint.name();
        return name == null || name.isBlank() ? "circuit" : name;
    }

    /**
     * Same fallback as markFileError: a null or blank server message becomes the generic error
     * text.
     */
    private static Component errorStatus(UiCommandResult result) {
        String message = result.message();
        return message == null || message.isBlank()
                ? SynaxisUiText.text("circuit.status.error.file_error")
                : Component.literal(message);
    }
}

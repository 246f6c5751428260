/*
 * Builds a settings-and-console panel for an endpoint block with rows for name, load target,
 * status, output controls and output text. Text edits and button clicks are sent to the block
 * entity as commands through LdLibCommandBridge. The device name and load target come back through
 * state bindings registered in the subscription bag. Compile status, diagnostics, console and
 * watch text are polled on every screen and server tick by refresh(), which caches the last shown
 * strings and rewrites a label only when its text changes. The output area shows a non-blank
 * diagnostic first; otherwise it shows console or watch text according to a mode toggled locally.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit.LuacuitKinds;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibStateBindings;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

final class LuacuitMetaPanel extends UIElement {
    /**
     * The widths set the sizes of the flexible fields: the name field is 236-36-2=198, the load
     * field is 236-44-2=190, and the output header label is 236-54-2-54-2=124.
     */
    private static final float LABEL_WIDTH = 36;
    private static final float LOAD_BUTTON_WIDTH = 44;
    private static final float OUTPUT_MODE_BUTTON_WIDTH = 54;
    private static final float TRACK_BUTTON_WIDTH = 54;
    private static final float PANEL_WIDTH = 236;
    private static final float OUTPUT_HEIGHT = 116;

    private enum OutputMode {
        PRINT,
        WATCH
    }

    /**
     * Anchored, so only an exact string such as "Ready: 3 in / 2 out" matches, capturing "3" and
     * "2"; any extra text falls through to the literal case.
     */
    private static final Pattern READY_STATUS = Pattern.compile("^Ready: (\\d+) in / (\\d+) out$");

    private final CimulinkEndpointBlockEntity blockEntity;
    private final Player player;
    private final UiSubscriptionBag subscriptions;

    private final TextField nameField = LuacuitUiElements.textField(
            "luacuit_name",
            PANEL_WIDTH - LABEL_WIDTH - 2,
            SynaxisUiText.text("luacuit.placeholder.name")
    );
    private final TextField loadField = LuacuitUiElements.textField(
            "luacuit_load_target",
            PANEL_WIDTH - LOAD_BUTTON_WIDTH - 2,
            SynaxisUiText.text("luacuit.placeholder.script_name")
    );
    private final Label statusLabel = LuacuitUiElements.valueLabel(Horizontal.LEFT);
    private final Label outputLabel = LuacuitUiElements.multilineValueLabel(Horizontal.LEFT);
    private final Button loadButton = LuacuitUiElements.textButton(SynaxisUiText.text("luacuit.action.load"));
    private final Button outputModeButton = LuacuitUiElements.textButton(SynaxisUiText.text("luacuit.output.print"));
    private final Button trackButton = LuacuitUiElements.textButton(SynaxisUiText.text("luacuit.action.track_hud"));

    /**
     * The mode exists only in this panel; it is never sent to the block entity, so each opened
     * screen starts in PRINT.
     */
    private OutputMode outputMode = OutputMode.PRINT;
    /**
     * The empty-string start means an empty status or empty output on the first tick leaves the
     * label untouched; a null status still differs and sets an empty component.
     */
    private String lastStatus = "";
    private String lastOutput = "";

    LuacuitMetaPanel(CimulinkEndpointBlockEntity blockEntity, Player player, UiSubscriptionBag subscriptions) {
        this.blockEntity = blockEntity;
        this.player = player;
        this.subscriptions = subscriptions;

        setId("luacuit_meta_panel");
        layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.heightPercent(100);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(4);
        });

        UIElement nameRow = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(14);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(2);
                });
        nameRow.addChildren(
                LuacuitUiElements.fieldLabel(SynaxisUiText.text("common.field.name"), LABEL_WIDTH),
                nameField
        );

        UIElement loadRow = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(14);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(2);
                });
        loadButton.layout(layout -> {
            layout.width(LOAD_BUTTON_WIDTH);
            layout.height(14);
        });
        // The load button sends a unit command and no argument, so the block entity works from its
        // stored load target rather than the field's current text.
        loadButton.setOnClick(event -> LdLibCommandBridge.invokeUnit(
                blockEntity,
                player,
                LuacuitKinds.LOAD_LUACUIT_SOURCE
        ));
        loadRow.addChildren(loadField, loadButton);

        statusLabel.layout(layout -> {
            layout.widthPercent(100);
            layout.height(14);
        });
        outputLabel.layout(layout -> {
            layout.widthPercent(100);
            layout.height(OUTPUT_HEIGHT);
        });

        outputModeButton.layout(layout -> {
            layout.width(OUTPUT_MODE_BUTTON_WIDTH);
            layout.height(14);
        });
        // Flips between the two modes, relabels the button, then clears the cache so the next
        // refresh rewrites the output for the new mode.
        outputModeButton.setOnClick(event -> {
            outputMode = outputMode == OutputMode.PRINT ? OutputMode.WATCH : OutputMode.PRINT;
            updateOutputModeButton();
            // outputText never returns null, so a null cache can never equal the new text and
            // forces the label to be set.
            lastOutput = null;
            refresh();
        });
        // Sets the button's initial label from the current mode, so it stays in sync if the
        // default mode changes.
        updateOutputModeButton();

        trackButton.layout(layout -> {
            layout.width(TRACK_BUTTON_WIDTH);
            layout.height(14);
        });
        trackButton.setOnClick(event -> LdLibCommandBridge.invokeUnit(
                blockEntity,
                player,
                LuacuitKinds.TOGGLE_LUACUIT_DEBUG_TRACK
        ));

        UIElement outputHeader = new UIElement()
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(14);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(2);
                });
        outputHeader.addChildren(
                LuacuitUiElements.fieldLabel(SynaxisUiText.text("luacuit.field.output"), PANEL_WIDTH - OUTPUT_MODE_BUTTON_WIDTH - 2 - TRACK_BUTTON_WIDTH - 2),
                outputModeButton,
                trackButton
        );

        // Bindings are registered before the children are attached; the observers write into the
        // fields, which already exist as final members.
        configureBindings();

        addChildren(nameRow, loadRow, statusLabel, outputHeader, outputLabel);
    }

    /**
     * Polling on both ticks keeps the labels current on whichever side this panel runs.
     */
    @Override
    public void screenTick() {
        super.screenTick();
        refresh();
    }

    @Override
    public void serverTick() {
        super.serverTick();
        refresh();
    }

    private void configureBindings() {
        // The observed name is written into the field, and typing sends SET_DEVICE_NAME with the
        // field's new text.
        LdLibStateBindings.observe(subscriptions, blockEntity, OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> nameField.setText(value, false));
        nameField.setTextResponder(value -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                OnPhysicsBodyBlockEntity.SET_DEVICE_NAME,
                value
        ));
        // The load target uses the same round trip as the name: state in, SET_LUACUIT_LOAD_TARGET
        // command out.
        LdLibStateBindings.observe(subscriptions, blockEntity, LuacuitKinds.LUACUIT_LOAD_TARGET, value -> loadField.setText(value, false));
        loadField.setTextResponder(value -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                LuacuitKinds.SET_LUACUIT_LOAD_TARGET,
                value
        ));
    }

    /**
     * All four states are read on every call; the string comparisons keep label updates to actual
     * changes.
     */
    private void refresh() {
        String status = blockEntity.getState(LuacuitKinds.LUACUIT_COMPILE_STATUS);
        String diagnostic = blockEntity.getState(LuacuitKinds.LUACUIT_COMPILE_DIAGNOSTIC);
        String console = blockEntity.getState(LuacuitKinds.LUACUIT_CONSOLE);
        String watches = blockEntity.getState(LuacuitKinds.LUACUIT_WATCHES);
        if (!Objects.equals(status, lastStatus)) {
            lastStatus = status;
            statusLabel.setText(statusComponent(status));
        }

        // Only the final combined text is cached, so a console change that is hidden by a
        // diagnostic does not touch the label.
        String output = outputText(diagnostic, console, watches, outputMode);
        if (!Objects.equals(output, lastOutput)) {
            lastOutput = output;
            outputLabel.setText(Component.literal(output));
        }
    }

    private void updateOutputModeButton() {
        outputModeButton.setText(SynaxisUiText.text(outputMode == OutputMode.PRINT
                ? "luacuit.output.print"
                : "luacuit.output.watch"));
    }

    /**
     * A diagnostic is trimmed, and if it is non-blank it wins in either mode; for example, " \n"
     * is blank and falls through to console or watches. Null inputs become "".
     */
    private static String outputText(String diagnostic, String console, String watches, OutputMode mode) {
        String safeDiagnostic = diagnostic == null ? "" : diagnostic.trim();
        if (!safeDiagnostic.isBlank()) {
            return safeDiagnostic;
        }
        return switch (mode) {
            case PRINT -> console == null ? "" : console;
            case WATCH -> watches == null ? "" : watches;
        };
    }

    /**
     * The status is trimmed, tried against the ready pattern first, then mapped from the known
     * status words to translation keys. For example, "Ready: 4 in / 1 out" becomes
     * luacuit.status.ready with "4" and "1" as arguments.
     */
    private static Component statusComponent(String status) {
        String safe = status == null ? "" : status.trim();
        Matcher ready = READY_STATUS.matcher(safe);
        if (ready.matches()) {
            return SynaxisUiText.text("luacuit.status.ready", ready.group(1), ready.group(2));
        }

        return switch (safe) {
            case "Disabled" -> SynaxisUiText.text("luacuit.status.disabled");
            case "Pending" -> SynaxisUiText.text("luacuit.status.pending");
            case "Running" -> SynaxisUiText.text("luacuit.status.running");
            case "Load Error" -> SynaxisUiText.text("luacuit.status.load_error");
            case "Compile Error" -> SynaxisUiText.text("luacuit.status.compile_error");
            case "Timed Out" -> SynaxisUiText.text("luacuit.status.timed_out");
            case "Cancelled" -> SynaxisUiText.text("luacuit.status.cancelled");
            case "Runtime Error" -> SynaxisUiText.text("luacuit.status.runtime_error");
            // A null or blank status maps to an empty component instead of showing literal text.
            case "" -> Component.empty();
            // Unrecognised statuses are shown as their trimmed raw text, without translation.
            default -> Component.literal(safe);
        };
    }
}

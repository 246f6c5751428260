/*
 * Shows and edits a Luacuit endpoint's device name and load-target script name, offers a Load
 * button, and displays the compile status and output text. The two text fields are bound both
 * ways. State observers write block values into the fields, and each text change sends the
 * matching set command. Status and output are polled from block state on both screen and server
 * ticks, and the labels are updated only when the text changes. Output shows a non-blank
 * diagnostic in place of console text, and recognised English status strings are replaced with
 * translated text.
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

    private static final float LABEL_WIDTH = 36.0F;
    private static final float LOAD_BUTTON_WIDTH = 44.0F;
    private static final float PANEL_WIDTH = 236.0F;
    private static final float OUTPUT_HEIGHT = 116.0F;

    /**
     * Anchored match on the whole trimmed status, e.g. "Ready: 3 in / 2 out" captures 3 and 2.
     */
    private static final Pattern READY_STATUS = Pattern.compile("^Ready: (\\d+) in / (\\d+) out$");

    private final CimulinkEndpointBlockEntity blockEntity;
    private final Player player;
    private final UiSubscriptionBag subscriptions;
    /**
     * Width 198 plus the 36 caption and 2 gap fills the 236 panel width.
     */
    private final TextField nameField = LuacuitUiElements.textField(
            "luacuit_name",
            198.0F,
            SynaxisUiText.text("luacuit.placeholder.name")
    );
    /**
     * Width 190 plus the 2 gap and the 44 Load button fills the 236 panel width.
     */
    private final TextField loadField = LuacuitUiElements.textField(
            "luacuit_load_target",
            190.0F,
            SynaxisUiText.text("luacuit.placeholder.script_name")
    );
    private final Label statusLabel = LuacuitUiElements.valueLabel(Horizontal.LEFT);
    private final Label outputLabel = LuacuitUiElements.multilineValueLabel(Horizontal.LEFT);
    private final Button loadButton = LuacuitUiElements.textButton(SynaxisUiText.text("luacuit.action.load"));

    /**
     * Caches of the last shown text so labels are reset only on change; since a null status does
     * not equal "", the first refresh with no status still sets the label to empty.
     */
    private String lastStatus = "";
    private String lastOutput = "";

    LuacuitMetaPanel(
            CimulinkEndpointBlockEntity blockEntity,
            Player player,
            UiSubscriptionBag subscriptions
    ) {
        this.blockEntity = blockEntity;
        this.player = player;
        this.subscriptions = subscriptions;

        setId("luacuit_meta_panel");
        layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.heightPercent(100.0F);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(LuacuitUiElements.GAP);
        });

        UIElement nameRow = new UIElement().layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(LuacuitUiElements.ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2.0F);
        });
        nameRow.addChildren(LuacuitUiElements.fieldLabel(SynaxisUiText.text("common.field.name"), LABEL_WIDTH), nameField);

        UIElement loadRow = new UIElement().layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(LuacuitUiElements.ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2.0F);
        });
        loadButton.layout(layout -> {
            layout.width(LOAD_BUTTON_WIDTH);
            layout.height(LuacuitUiElements.ROW_HEIGHT);
        });
        // The Load command carries no argument; it only sends the unit command for this block and
        // player.
        loadButton.setOnClick(event -> LdLibCommandBridge.invokeUnit(
                blockEntity,
                player,
                LuacuitKinds.LOAD_LUACUIT_SOURCE
        ));
        loadRow.addChildren(loadField, loadButton);

        statusLabel.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(LuacuitUiElements.ROW_HEIGHT);
        });
        outputLabel.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(OUTPUT_HEIGHT);
        });

        configureBindings();

        addChildren(
                nameRow,
                loadRow,
                statusLabel,
                LuacuitUiElements.fieldLabel(SynaxisUiText.text("luacuit.field.output"), PANEL_WIDTH),
                outputLabel
        );
    }

    @Override
    public void screenTick() {
        super.screenTick();
        refresh();
    }

    /**
     * Refresh also runs on server ticks, so the labels track state on whichever side ticks the
     * panel.
     */
    @Override
    public void serverTick() {
        super.serverTick();
        refresh();
    }

    private void configureBindings() {
        LdLibStateBindings.observe(
                subscriptions,
                blockEntity,
                OnPhysicsBodyBlockEntity.DEVICE_NAME,
                value -> nameField.setText(value, false)
        );
        // Every text change sends the full current field text as the new device name.
        nameField.setTextResponder(value -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                OnPhysicsBodyBlockEntity.SET_DEVICE_NAME,
                value
        ));

        LdLibStateBindings.observe(
                subscriptions,
                blockEntity,
                LuacuitKinds.LUACUIT_LOAD_TARGET,
                value -> loadField.setText(value, false)
        );
        // Every text change sends the full current field text as the new load target.
        loadField.setTextResponder(value -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                LuacuitKinds.SET_LUACUIT_LOAD_TARGET,
                value
        ));
    }

    /**
     * Reads status, diagnostic and console state on each tick and compares them against the cached
     * text before touching either label.
     */
    private void refresh() {
        String status = blockEntity.getState(LuacuitKinds.LUACUIT_COMPILE_STATUS);
        String diagnostic = blockEntity.getState(LuacuitKinds.LUACUIT_COMPILE_DIAGNOSTIC);
        String console = blockEntity.getState(LuacuitKinds.LUACUIT_CONSOLE);
        if (!Objects.equals(status, lastStatus)) {
            lastStatus = status;
            statusLabel.setText(statusComponent(status));
        }
        String output = outputText(diagnostic, console);
        if (!Objects.equals(output, lastOutput)) {
            lastOutput = output;
            outputLabel.setText(Component.literal(output));
        }
    }

    /**
     * The diagnostic is trimmed and wins when non-blank; otherwise the console is shown untrimmed,
     * e.g. diagnostic "  \n" with console "hi" yields "hi", and null for both yields "".
     */
    private static String outputText(String diagnostic, String console) {
        String safeDiagnostic = diagnostic == null ? "" : diagnostic.trim();
        if (!safeDiagnostic.isBlank()) {
            return safeDiagnostic;
        }
        return console == null ? "" : console;
    }

    /**
     * The ready pattern is tried first, then exact known statuses map to translation keys. An
     * empty status gives an empty component and any other text is shown verbatim after trimming.
     */
    private static Component statusComponent(String status) {
        String safe = status == null ? "" : status.trim();
        Matcher ready = READY_STATUS.matcher(safe);
        if (ready.matches()) {
            return SynaxisUiText.text("luacuit.status.ready", ready.group(1), ready.group(2));
        }
        return switch (safe) {
            case "Pending" -> SynaxisUiText.text("luacuit.status.pending");
            case "Load Error" -> SynaxisUiText.text("luacuit.status.load_error");
            case "Compile Error" -> SynaxisUiText.text("luacuit.status.compile_error");
            case "Timed Out" -> SynaxisUiText.text("luacuit.status.timed_out");
            case "Cancelled" -> SynaxisUiText.text("luacuit.status.cancelled");
            case "Disabled" -> SynaxisUiText.text("luacuit.status.disabled");
            case "Running" -> SynaxisUiText.text("luacuit.status.running");
            case "Runtime Error" -> SynaxisUiText.text("luacuit.status.runtime_error");
            case "" -> Component.empty();
            default -> Component.literal(safe);
        };
    }

}

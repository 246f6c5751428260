/*
 * Edits the bootstrap source stored on a Cimulink endpoint block entity, using a code editor and
 * an Apply button laid out in a fixed-width column. The panel tracks three strings. The committed
 * source is the last text known to be accepted, the local draft is what the editor currently
 * holds, and the pending source is the snapshot sent with an apply command. Applying sends the
 * draft through the command bridge and locks the button until the session reports a result for
 * that command id. An accepted result promotes the pending text to committed. Editor edits,
 * command results and every screen tick re-evaluate whether Apply is enabled.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.CodeEditor;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.StyleManager;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.TokenTypes;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.luacuit.LuacuitKinds;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.synaxis.foundation.ui.session.UiCommandResult;

import dev.vfyjxf.taffy.style.FlexDirection;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;

public final class LuacuitScriptPanel extends UIElement {

    private static final float PANEL_WIDTH = 236.0F;
    private static final float EDITOR_HEIGHT = 180.0F;
    private static final float APPLY_WIDTH = 48.0F;

    private final CimulinkEndpointBlockEntity blockEntity;
    private final Player player;
    private final UiSubscriptionBag subscriptions;
    /**
     * Only a client-side panel loads the stored source into the editor; on the server the editor
     * keeps its empty initial value.
     */
    private final boolean clientUi;

    private final CodeEditor editor = new CodeEditor();
    private final Button applyButton = LuacuitUiElements.textButton(SynaxisUiText.text("common.action.apply"));

    /**
     * Last active flag pushed to the button, so setActive is called only when the flag flips;
     * because it starts true, a first evaluation of true makes no call.
     */
    private boolean lastApplyActive = true;
    private String committedSource = "";
    private String localDraftSource = "";
    private String pendingSource = "";
    /**
     * True from the moment an apply command is sent until its result arrives; it blocks a second
     * apply and makes results with no apply outstanding a no-op.
     */
    private boolean applyPending;
    /**
     * Raised while the panel itself writes into the editor so the value listener does not mistake
     * that write for a user edit.
     */
    private boolean syncingEditor;

    public LuacuitScriptPanel(
            CimulinkEndpointBlockEntity blockEntity,
            Player player,
            UiSubscriptionBag subscriptions
    ) {
        this.blockEntity = blockEntity;
        this.player = player;
        this.subscriptions = subscriptions;
        this.clientUi = player.level().isClientSide();

        setId("luacuit_script_panel");
        layout(layout -> {
            layout.width(PANEL_WIDTH);
            layout.heightPercent(100.0F);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(LuacuitUiElements.GAP);
        });

        editor.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(EDITOR_HEIGHT);
        });
        editor.style(style -> style.backgroundTexture(LuacuitUiElements.whiteFieldBackground()));
        editor.setStyleManager(editorStyleManager());
        editor.getTextAreaStyle()
                .placeholder(Component.literal("function define()\n  defineInput.real(\"in\", 0)\n  defineOutput.real(\"out\")\nend"))
                .textShadow(false)
                .fontSize(8.0F)
                .cursorColor(0xFF4D6AA3)
                .textColor(0xFF27324A)
                .errorColor(0xFFC44D58)
                .horizontalScrollDisplay(ScrollDisplay.AUTO)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .viewMode(ScrollerMode.BOTH)
                .lineSpacing(1.0F)
                .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay());
        // Every user edit rebuilds the draft by joining the editor's lines with "\n", e.g. ["a",
        // "b"] becomes "a\nb", and then re-checks the button.
        editor.registerValueListener(value -> {
            if (syncingEditor) {
                return;
            }
            localDraftSource = joinLines(value);
            updateApplyState();
        });

        applyButton.layout(layout -> {
            layout.width(APPLY_WIDTH);
            layout.height(LuacuitUiElements.ROW_HEIGHT);
        });
        applyButton.setOnClick(event -> applyDraft());

        addChildren(editor, applyButton);
        configureCommandResultListener();
        initializeFromState();
    }

    @Override
    public void screenTick() {
        super.screenTick();
        updateApplyState();
    }

    private void initializeFromState() {
        // The committed text is read from block state only here, at construction; later changes to
        // that state are picked up only through accepted apply results.
        committedSource = sanitizedSource();
        if (clientUi) {
            // Keep the value listener from treating the initial load as a user edit.
            syncingEditor = true;
            try {
                editor.setValue(splitLines(committedSource), false);
            } finally {
                syncingEditor = false;
            }
        }
        // Draft and committed start equal, so Apply begins disabled until the user changes
        // something.
        localDraftSource = committedSource;
        updateApplyState();
    }

    private void applyDraft() {
        if (applyPending) {
            return;
        }
        // Snapshot the draft so that edits made while waiting do not alter what gets committed on
        // acceptance.
        String nextSource = localDraftSource;
        applyPending = true;
        pendingSource = nextSource;
        // Disable the button before the command is sent so a second click cannot queue another
        // apply.
        updateApplyState();
        LdLibCommandBridge.invoke(
                blockEntity,
                player,
                LuacuitKinds.APPLY_LUACUIT_SOURCE,
                nextSource
        );
    }

    private void configureCommandResultListener() {
        subscriptions.add(blockEntity.uiSessions().listenPendingCommandResult(
                LuacuitKinds.APPLY_LUACUIT_SOURCE.id(),
                this::handleApplyResult
        ));
    }

    private void handleApplyResult(UiCommandResult result) {
        if (!applyPending) {
            return;
        }
        // On rejection the committed text stays put and the draft is untouched, so with committed
        // "x" and draft "y" the button re-enables once the pending flag clears.
        if (result.accepted()) {
            committedSource = pendingSource;
        }
        applyPending = false;
        pendingSource = "";
        updateApplyState();
    }

    private void updateApplyState() {
        // Enabled only when nothing is pending and the draft differs from committed text, e.g.
        // committed "a\nb" with draft "a\nb" stays disabled.
        boolean canApply = !applyPending && !localDraftSource.equals(committedSource);
        if (lastApplyActive != canApply) {
            lastApplyActive = canApply;
            applyButton.setActive(canApply);
        }
    }

    private String sanitizedSource() {
        String source = blockEntity.getState(LuacuitKinds.LUACUIT_BOOTSTRAP_SOURCE);
        return source == null ? "" : source;
    }

    /**
     * Keywords, strings, numbers and comments get their own colours; identifiers, operators,
     * whitespace and other tokens share the default text colour.
     */
    private static StyleManager editorStyleManager() {
        StyleManager manager = new StyleManager();
        manager.setDefaultStyle(Style.EMPTY.withColor(LuacuitUiElements.TEXT_COLOR));
        manager.getStyleMap().put(TokenTypes.IDENTIFIER.name, Style.EMPTY.withColor(LuacuitUiElements.TEXT_COLOR));
        manager.getStyleMap().put(TokenTypes.OPERATOR.name, Style.EMPTY.withColor(LuacuitUiElements.TEXT_COLOR));
        manager.getStyleMap().put(TokenTypes.KEYWORD.name, Style.EMPTY.withColor(LuacuitUiElements.KEYWORD_COLOR));
        manager.getStyleMap().put(TokenTypes.STRING.name, Style.EMPTY.withColor(LuacuitUiElements.STRING_COLOR));
        manager.getStyleMap().put(TokenTypes.NUMBER.name, Style.EMPTY.withColor(LuacuitUiElements.NUMBER_COLOR));
        manager.getStyleMap().put(TokenTypes.COMMENT.name, Style.EMPTY.withColor(LuacuitUiElements.COMMENT_COLOR));
        manager.getStyleMap().put(TokenTypes.WHITESPACE.name, Style.EMPTY.withColor(LuacuitUiElements.TEXT_COLOR));
        manager.getStyleMap().put(TokenTypes.OTHER.name, Style.EMPTY.withColor(LuacuitUiElements.TEXT_COLOR));
        return manager;
    }

    /**
     * A blank source becomes one empty line, CRLF and lone CR become LF, and the -1 limit keeps
     * trailing empty lines, so "a\n" splits to ["a", ""] and joins back to "a\n".
     */
    private static String[] splitLines(String source) {
        if (source == null || source.isBlank()) {
            return new String[]{""};
        }
        return source.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
    }

    /**
     * Null or zero lines yield an empty draft rather than failing.
     */
    private static String joinLines(String[] lines) {
        if (lines == null || lines.length == 0) {
            return "";
        }
        return String.join("\n", lines);
    }

}

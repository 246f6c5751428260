// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.UIElement: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle;
import com.lowdragmc.lowdraglib2.gui.ui.style.Layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.joml.Vector2f;

/**
 * A UI element: it keeps its id, classes, children, layout and style values, state flags and event
 * listeners. Nothing is drawn and no layout is computed; positions and sizes come from the plain
 * numbers set on the layout.
 */
public class UIElement {
    private String id = "";
    private final Set<String> classes = new LinkedHashSet<>();
    private final List<String> localStylesheets = new ArrayList<>();
    private final List<UIElement> children = new ArrayList<>();
    private UIElement parent;
    private ModularUI modularUI;
    private final Layout layout = new Layout();
    private final BasicStyle style = new BasicStyle();
    private boolean active = true;
    private boolean visible = true;
    private boolean display = true;
    private boolean allowHitTest = true;
    private boolean focused;
    private boolean hover;
    private boolean internal;
    private final Map<String, List<UIEventListener>> listeners = new LinkedHashMap<>();
    private final Map<String, List<UIEventListener>> captureListeners = new LinkedHashMap<>();

    public UIElement() {
    }

    // ---- identity and classes ----

    public UIElement setId(String id) {
        this.id = id == null ? "" : id;
        return this;
    }

    public String getId() {
        return id;
    }

    public UIElement addClass(String name) {
        classes.add(name);
        return this;
    }

    public UIElement removeClass(String name) {
        classes.remove(name);
        return this;
    }

    public boolean hasClass(String name) {
        return classes.contains(name);
    }

    public Set<String> getClasses() {
        return Collections.unmodifiableSet(classes);
    }

    public UIElement addLocalStylesheet(String stylesheet) {
        localStylesheets.add(stylesheet);
        return this;
    }

    public List<String> getLocalStylesheets() {
        return Collections.unmodifiableList(localStylesheets);
    }

    // ---- tree ----

    public UIElement addChild(UIElement child) {
        if (child == null) {
            return this;
        }
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
        child.onAdded();
        return this;
    }

    public UIElement addChildAt(int index, UIElement child) {
        if (child == null) {
            return this;
        }
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(Math.max(0, Math.min(index, children.size())), child);
        child.onAdded();
        return this;
    }

    public UIElement addChildren(UIElement... elements) {
        for (UIElement element : elements) {
            addChild(element);
        }
        return this;
    }

    public boolean removeChild(UIElement child) {
        if (child != null && children.remove(child)) {
            child.parent = null;
            child.onRemoved();
            return true;
        }
        return false;
    }

    public boolean removeSelf() {
        return parent != null && parent.removeChild(this);
    }

    public UIElement clearAllChildren() {
        for (UIElement child : new ArrayList<>(children)) {
            removeChild(child);
        }
        return this;
    }

    public List<UIElement> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public UIElement getParent() {
        return parent;
    }

    public boolean hasChild(UIElement child) {
        return children.contains(child);
    }

    /** This element followed by all its descendants, depth first. */
    public Stream<UIElement> selfAndAllChildren() {
        return Stream.concat(Stream.of(this), children.stream().flatMap(UIElement::selfAndAllChildren));
    }

    /** The first element in this subtree with the given id. */
    public UIElement getElementById(String id) {
        return selfAndAllChildren().filter(element -> element.id.equals(id)).findFirst().orElse(null);
    }

    protected void onAdded() {
    }

    protected void onRemoved() {
    }

    // ---- layout and style ----

    public UIElement layout(Consumer<Layout> setter) {
        setter.accept(layout);
        return this;
    }

    public Layout getLayout() {
        return layout;
    }

    public UIElement style(Consumer<BasicStyle> setter) {
        setter.accept(style);
        return this;
    }

    public BasicStyle getStyle() {
        return style;
    }

    // ---- state ----

    public UIElement setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isActive() {
        return active && (parent == null || parent.isActive());
    }

    public UIElement setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public UIElement setDisplay(boolean display) {
        this.display = display;
        return this;
    }

    public boolean isDisplayed() {
        return display;
    }

    public UIElement setAllowHitTest(boolean allowHitTest) {
        this.allowHitTest = allowHitTest;
        return this;
    }

    public boolean isAllowHitTest() {
        return allowHitTest;
    }

    public void focus() {
        var ui = getModularUI();
        if (ui != null) {
            ui.setFocusedElement(this);
        } else {
            focused = true;
        }
    }

    public void blur() {
        var ui = getModularUI();
        if (ui != null && ui.getFocusedElement() == this) {
            ui.setFocusedElement(null);
        }
        focused = false;
    }

    void setFocusedFlag(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setHover(boolean hover) {
        this.hover = hover;
    }

    public boolean isHover() {
        return hover;
    }

    // ---- events ----

    public UIElement addEventListener(String type, UIEventListener listener) {
        return addEventListener(type, listener, false);
    }

    public UIElement addEventListener(String type, UIEventListener listener, boolean capture) {
        (capture ? captureListeners : listeners).computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
        return this;
    }

    public UIElement removeEventListener(String type, UIEventListener listener) {
        var list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
        var captured = captureListeners.get(type);
        if (captured != null) {
            captured.remove(listener);
        }
        return this;
    }

    /** Stops mouse events from passing this element on to its ancestors. */
    public UIElement stopInteractionEventsPropagation() {
        for (String type : new String[]{"mouseDown", "mouseUp", "mouseMove", "mouseDrag", "mouseWheel", "click"}) {
            addEventListener(type, UIEvent::stopPropagation);
        }
        return this;
    }

    /**
     * Sends the event to this element: capture listeners from the root down, then this element's
     * and its ancestors' listeners, until one stops propagation.
     */
    public UIEvent dispatchEvent(UIEvent event) {
        if (event.target == null) {
            event.target = this;
        }
        var path = new ArrayList<UIElement>();
        for (UIElement element = this; element != null; element = element.parent) {
            path.add(element);
        }
        for (int i = path.size() - 1; i >= 0 && !event.isPropagationStopped(); i--) {
            path.get(i).fire(event, path.get(i).captureListeners);
        }
        for (UIElement element : path) {
            if (event.isPropagationStopped()) {
                break;
            }
            element.fire(event, element.listeners);
        }
        return event;
    }

    private void fire(UIEvent event, Map<String, List<UIEventListener>> source) {
        var list = source.get(event.type);
        if (list == null) {
            return;
        }
        event.currentElement = this;
        for (UIEventListener listener : List.copyOf(list)) {
            listener.onUIEvent(event);
            if (event.isPropagationStopped()) {
                return;
            }
        }
    }

    // ---- owner ----

    public ModularUI getModularUI() {
        for (UIElement element = this; element != null; element = element.parent) {
            if (element.modularUI != null) {
                return element.modularUI;
            }
        }
        return null;
    }

    public void setModularUI(ModularUI modularUI) {
        this.modularUI = modularUI;
    }

    // ---- geometry, from the plain numbers on the layout ----

    public float getPositionX() {
        // Position comes only from the left, top and margin numbers set on the layout, while
        // LDLib2 takes it from its computed layout, which this stub never runs.
        return (parent == null ? 0 : parent.getContentX()) + layout.getFloat("left", 0) + layout.getFloat("marginLeft", 0);
    }

    public float getPositionY() {
        return (parent == null ? 0 : parent.getContentY()) + layout.getFloat("top", 0) + layout.getFloat("marginTop", 0);
    }

    public float getSizeWidth() {
        if (layout.get("width") instanceof Number number) {
            return number.floatValue();
        }
        if (parent != null && layout.get("widthPercent") instanceof Number percent) {
            return parent.getContentWidth() * percent.floatValue() / 100f;
        }
        return 0;
    }

    public float getSizeHeight() {
        if (layout.get("height") instanceof Number number) {
            return number.floatValue();
        }
        if (parent != null && layout.get("heightPercent") instanceof Number percent) {
            return parent.getContentHeight() * percent.floatValue() / 100f;
        }
        return 0;
    }

    public float getContentX() {
        return getPositionX() + layout.getFloat("paddingLeft", 0);
    }

    public float getContentY() {
        return getPositionY() + layout.getFloat("paddingTop", 0);
    }

    public float getContentWidth() {
        return Math.max(0, getSizeWidth() - layout.getFloat("paddingLeft", 0) - layout.getFloat("paddingRight", 0));
    }

    public float getContentHeight() {
        return Math.max(0, getSizeHeight() - layout.getFloat("paddingTop", 0) - layout.getFloat("paddingBottom", 0));
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        float x = getPositionX();
        float y = getPositionY();
        return mouseX >= x && mouseY >= y && mouseX < x + getSizeWidth() && mouseY < y + getSizeHeight();
    }

    /** A world position made relative to this element's content origin. */
    public Vector2f worldToLocalLayoutOffset(Vector2f world) {
        return new Vector2f(world.x - getContentX(), world.y - getContentY());
    }

    /** A point in this element's space (origin at its position) made a world point. */
    public Vector2f localToWorld(Vector2f local) {
        return new Vector2f(local.x + getPositionX(), local.y + getPositionY());
    }

    /** A world point made a point in this element's space. */
    public Vector2f worldToLocal(Vector2f world) {
        return new Vector2f(world.x - getPositionX(), world.y - getPositionY());
    }

    /** A mouse position given in this element's render space, as a world point; no transforms apply here. */
    public Vector2f getWorldMouse(float mouseX, float mouseY) {
        return new Vector2f(mouseX, mouseY);
    }

    /** Marks the element as part of another element's inner structure. */
    public UIElement markAsInternal() {
        this.internal = true;
        return this;
    }

    public boolean isInternal() {
        return internal;
    }

    /** Lines describing the element, for debug views. */
    public List<net.minecraft.network.chat.Component> getDebugInfo() {
        var info = new ArrayList<net.minecraft.network.chat.Component>();
        info.add(net.minecraft.network.chat.Component.literal(toString()));
        info.add(net.minecraft.network.chat.Component.literal("classes: " + String.join(" ", classes)));
        info.add(net.minecraft.network.chat.Component.literal("children: " + children.size()));
        return info;
    }

    // ---- lifecycle hooks, overridden by subclasses ----

    public void screenTick() {
    }

    public void serverTick() {
    }

    public void drawBackgroundAdditional(GUIContext context) {
    }

    public void drawForegroundAdditional(GUIContext context) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (id.isEmpty() ? "" : "#" + id);
    }
}

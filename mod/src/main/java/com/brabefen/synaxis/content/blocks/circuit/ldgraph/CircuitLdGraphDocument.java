/*
 * Pairs a circuit blueprint with the editor's sticky notes so a graph can be saved to and loaded
 * from NBT. fromGraph turns a live graph into this record by converting it to a blueprint and
 * snapshotting each sticky note model. toGraph goes back by building a graph from the blueprint
 * and then recreating the notes on it. toTag and fromTag move the record to and from a
 * CompoundTag, with the blueprint in its own compound and the notes in a list.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wiget.StickyNoteModel;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.joml.Vector2f;

public record CircuitLdGraphDocument(CircuitBlueprint blueprint, List<CircuitLdGraphDocument.StickyNote> stickyNotes) {
    public static final int CURRENT_FORMAT = 1;

    private static final String KEY_FORMAT = "format";
    private static final String KEY_BLUEPRINT = "blueprint";
    private static final String KEY_STICKY_NOTES = "sticky_notes";

    /**
     * Normalizes nulls so both components are always usable. A missing blueprint becomes the empty
     * blueprint, and the note list is copied into an immutable list, so later changes to the
     * caller's list don't reach the record.
     */
    public CircuitLdGraphDocument {
        blueprint = blueprint == null ? CircuitBlueprint.empty() : blueprint;
        stickyNotes = stickyNotes == null ? List.of() : List.copyOf(stickyNotes);
    }

    public static CircuitLdGraphDocument fromGraph(CircuitLdGraph graph) {
        // A null graph is replaced by one built from the empty blueprint, so the result is an
        // empty document rather than an exception.
        var safeGraph = graph == null ? CircuitLdGraphBlueprintAdapter.fromBlueprint(CircuitBlueprint.empty()) : graph;
        return new CircuitLdGraphDocument(
                CircuitLdGraphBlueprintAdapter.toBlueprint(safeGraph),
                safeGraph.graphModel.getStickyNoteModels().stream().map(StickyNote::fromModel).toList()
        );
    }

    public CircuitLdGraph toGraph() {
        // Notes are added after the blueprint graph is built because each one is created through
        // that graph's model.
        var graph = CircuitLdGraphBlueprintAdapter.fromBlueprint(blueprint);
        for (var note : stickyNotes) {
            note.addTo(graph);
        }
        return graph;
    }

    public CompoundTag toTag() {
        var tag = new CompoundTag();
        tag.putInt(KEY_FORMAT, CURRENT_FORMAT);
        tag.put(KEY_BLUEPRINT, blueprint.toTag());
        var notes = new ListTag();
        stickyNotes.forEach(note -> notes.add(note.toTag()));
        tag.put(KEY_STICKY_NOTES, notes);
        return tag;
    }

    public static CircuitLdGraphDocument fromTag(CompoundTag tag) {
        // A null or empty tag yields an empty document with no notes.
        if (tag == null || tag.isEmpty()) {
            return new CircuitLdGraphDocument(CircuitBlueprint.empty(), List.of());
        }
        // When there is no blueprint compound, the whole tag is read as a blueprint. This lets a
        // tag that is a bare blueprint load too, with no notes.
        var blueprint = tag.contains(KEY_BLUEPRINT, Tag.TAG_COMPOUND)
                ? CircuitBlueprint.fromTag(tag.getCompound(KEY_BLUEPRINT))
                : CircuitBlueprint.fromTag(tag);
        var notes = new ArrayList<StickyNote>();
        // Without a sticky note list the document has no notes; getList with TAG_COMPOUND reads
        // each entry as a compound.
        if (tag.contains(KEY_STICKY_NOTES, Tag.TAG_LIST)) {
            var list = tag.getList(KEY_STICKY_NOTES, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                notes.add(StickyNote.fromTag(list.getCompound(i)));
            }
        }
        return new CircuitLdGraphDocument(blueprint, notes);
    }

    public record StickyNote(
            float x,
            float y,
            float width,
            float height,
            String content,
            int color,
            boolean userColor,
            int fontSize,
            boolean collapsed
    ) {
        private static final String KEY_X = "x";
        private static final String KEY_Y = "y";
        private static final String KEY_WIDTH = "width";
        private static final String KEY_HEIGHT = "height";
        private static final String KEY_CONTENT = "content";
        private static final String KEY_COLOR = "color";
        private static final String KEY_USER_COLOR = "user_color";
        private static final String KEY_FONT_SIZE = "font_size";
        private static final String KEY_COLLAPSED = "collapsed";

        /**
         * Snapshots position, size, text, colour, whether the colour was user-set, font size and
         * collapsed state from a live model.
         */
        static StickyNote fromModel(StickyNoteModel model) {
            var position = model.getPosition();
            var size = model.getSize();
            return new StickyNote(
                    position.x, position.y,
                    size.x, size.y,
                    model.getContent(),
                    model.getElementColor(),
                    model.hasUserColor(),
                    model.getFontSize(),
                    model.isCollapsed()
            );
        }

        /**
         * Missing fields fall back to defaults: width 150, height 100, colour -5317 and font size
         * 11, while x, y, content and the two flags take NBT's zero, empty and false values. Width
         * and height are only read when stored as floats. A null tag gives a note with all
         * defaults at the origin.
         */
        static StickyNote fromTag(CompoundTag tag) {
            if (tag == null) {
                return new StickyNote(0, 0, 150, 100, "", -5317, false, 11, false);
            }
            return new StickyNote(
                    tag.getFloat(KEY_X),
                    tag.getFloat(KEY_Y),
                    tag.contains(KEY_WIDTH, Tag.TAG_FLOAT) ? tag.getFloat(KEY_WIDTH) : 150,
                    tag.contains(KEY_HEIGHT, Tag.TAG_FLOAT) ? tag.getFloat(KEY_HEIGHT) : 100,
                    tag.getString(KEY_CONTENT),
                    tag.contains(KEY_COLOR) ? tag.getInt(KEY_COLOR) : -5317,
                    tag.getBoolean(KEY_USER_COLOR),
                    tag.contains(KEY_FONT_SIZE) ? tag.getInt(KEY_FONT_SIZE) : 11,
                    tag.getBoolean(KEY_COLLAPSED)
            );
        }

        CompoundTag toTag() {
            var tag = new CompoundTag();
            tag.putFloat(KEY_X, x);
            tag.putFloat(KEY_Y, y);
            tag.putFloat(KEY_WIDTH, width);
            tag.putFloat(KEY_HEIGHT, height);
            // A null content is written as an empty string, matching the same substitution in
            // addTo.
            tag.putString(KEY_CONTENT, content == null ? "" : content);
            tag.putInt(KEY_COLOR, color);
            tag.putBoolean(KEY_USER_COLOR, userColor);
            tag.putInt(KEY_FONT_SIZE, fontSize);
            tag.putBoolean(KEY_COLLAPSED, collapsed);
            return tag;
        }

        void addTo(CircuitLdGraph graph) {
            var model = graph.graphModel.createStickyNote(new Vector2f(x, y));
            model.setSize(new Vector2f(width, height));
            model.setContent(content == null ? "" : content);
            // The colour is only applied when the user chose it, so notes without a user colour
            // keep whatever colour the new model starts with.
            if (userColor) {
                model.setColor(color);
            }
            model.setFontSize(fontSize);
            model.setCollapsed(collapsed);
        }
    }
}

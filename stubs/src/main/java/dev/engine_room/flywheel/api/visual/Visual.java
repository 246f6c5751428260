// Stand-in for Flywheel's dev.engine_room.flywheel.api.visual.Visual: a plain replacement written from this program's callers.
package dev.engine_room.flywheel.api.visual;

/** Something drawn for a block entity or entity; here it is never drawn. */
public interface Visual {
    default void delete() {
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.GameType: a plain replacement written from this program's callers.
package net.minecraft.world.level;

/** A player's game mode. */
public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }

    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public static GameType byId(int id) {
        for (GameType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return SURVIVAL;
    }

    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return SURVIVAL;
    }
}

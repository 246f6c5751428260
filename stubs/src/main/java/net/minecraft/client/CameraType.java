// Stand-in for Minecraft: net.minecraft.client.CameraType, a plain replacement written from this program's callers.
package net.minecraft.client;

/** The view the player sees the world from. */
public enum CameraType {
    FIRST_PERSON(true, false),
    THIRD_PERSON_BACK(false, false),
    THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;
    private final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }

    public boolean isFirstPerson() {
        return firstPerson;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public CameraType cycle() {
        CameraType[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}

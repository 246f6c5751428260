/*
 * Describes what part of the world a view covers. Three body-less kinds have shared constants,
 * while BODY and CLUSTER must carry a body id. Every instance passes through the private
 * constructor, which requires a body id exactly for the body kinds. The factories return the
 * shared constants where they can, and equality compares kind and body.
 */
package com.brabefen.synaxis.foundation.cimulink.view;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;
import java.util.Optional;

public final class ViewScope {
    public static final ViewScope LOOKING_AT = new ViewScope(Kind.LOOKING_AT, Optional.empty());
    public static final ViewScope NEARBY = new ViewScope(Kind.NEARBY, Optional.empty());
    public static final ViewScope UI = new ViewScope(Kind.UI, Optional.empty());

    private final Kind kind;
    private final Optional<BodyId> bodyId;

    /**
     * A null body becomes empty before the checks, so body(null) or cluster(null) fail with
     * IllegalArgumentException rather than a null pointer.
     */
    private ViewScope(Kind kind, Optional<BodyId> bodyId) {
        this.kind = Objects.requireNonNull(kind, "View scope kind cannot be null");
        this.bodyId = bodyId == null ? Optional.empty() : bodyId;
        if (requiresBody(kind) && this.bodyId.isEmpty()) {
            throw new IllegalArgumentException(kind + " view scope requires a body id");
        }
        if (!requiresBody(kind) && this.bodyId.isPresent()) {
            throw new IllegalArgumentException(kind + " view scope cannot carry a body id");
        }
    }

    public static ViewScope body(BodyId bodyId) {
        return new ViewScope(Kind.BODY, Optional.ofNullable(bodyId));
    }

    public static ViewScope cluster(BodyId rootBodyId) {
        return new ViewScope(Kind.CLUSTER, Optional.ofNullable(rootBodyId));
    }

    /**
     * For body-less kinds the supplied body is ignored and the shared constant is returned, so
     * NEARBY with a body still yields NEARBY. Body kinds go through the constructor checks.
     */
    public static ViewScope of(Kind kind, Optional<BodyId> bodyId) {
        if (kind == Kind.LOOKING_AT) {
            return LOOKING_AT;
        }
        if (kind == Kind.NEARBY) {
            return NEARBY;
        }
        if (kind == Kind.UI) {
            return UI;
        }
        return new ViewScope(kind, bodyId);
    }

    /**
     * Parses a bare kind name. BODY and CLUSTER are refused because a name alone cannot supply
     * their body.
     */
    public static ViewScope valueOf(String name) {
        Kind parsed = Kind.valueOf(name);
        return switch (parsed) {
            case LOOKING_AT -> LOOKING_AT;
            case NEARBY -> NEARBY;
            case UI -> UI;
            case BODY, CLUSTER -> throw new IllegalArgumentException(parsed + " view scope requires a body id");
        };
    }

    public Kind kind() {
        return kind;
    }

    public String name() {
        return kind.name();
    }

    public Optional<BodyId> bodyId() {
        return bodyId;
    }

    public boolean isBodyScoped() {
        return kind == Kind.BODY || kind == Kind.CLUSTER;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ViewScope other)) {
            return false;
        }
        return kind == other.kind && bodyId.equals(other.bodyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, bodyId);
    }

    /**
     * Prints the kind alone, or for body kinds the kind followed by the body in square brackets.
     */
    @Override
    public String toString() {
        return bodyId.map(body -> kind + "[" + body + "]").orElseGet(kind::name);
    }

    private static boolean requiresBody(Kind kind) {
        return kind == Kind.BODY || kind == Kind.CLUSTER;
    }

    public enum Kind {
        LOOKING_AT,
        NEARBY,
        UI,
        BODY,
        CLUSTER
    }
}

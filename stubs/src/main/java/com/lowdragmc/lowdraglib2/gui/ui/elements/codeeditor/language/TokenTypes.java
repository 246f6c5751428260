// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.TokenTypes: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language;

/** The token types a code editor colours, each with its name. */
public final class TokenTypes {
    public static final TokenTypes IDENTIFIER = new TokenTypes("identifier");
    public static final TokenTypes OPERATOR = new TokenTypes("operator");
    public static final TokenTypes KEYWORD = new TokenTypes("keyword");
    public static final TokenTypes STRING = new TokenTypes("string");
    public static final TokenTypes NUMBER = new TokenTypes("number");
    public static final TokenTypes COMMENT = new TokenTypes("comment");
    public static final TokenTypes WHITESPACE = new TokenTypes("whitespace");
    public static final TokenTypes OTHER = new TokenTypes("other");

    public final String name;

    private TokenTypes(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

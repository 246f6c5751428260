// Stand-in for Minecraft: net.minecraft.client.gui.layouts.GridLayout, a plain replacement written from this program's callers.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Places children in rows and columns: each column is as wide as its widest child and each row as
 * tall as its tallest, with the set spacing between them; children sit at the top-left of their cell.
 */
public class GridLayout implements Layout {
    private final List<Cell> cells = new ArrayList<>();
    private int x;
    private int y;
    private int width;
    private int height;
    private int rowSpacing;
    private int columnSpacing;

    public GridLayout() {
        this(0, 0);
    }

    public GridLayout(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Each child takes exactly one cell and sits at its top-left corner; Minecraft's grid also
     * accepts children that span several rows or columns and per-child settings such as alignment
     * and padding.
     */
    public <T extends LayoutElement> T addChild(T child, int row, int column) {
        cells.add(new Cell(child, row, column));
        return child;
    }

    public GridLayout rowSpacing(int spacing) {
        this.rowSpacing = spacing;
        return this;
    }

    public GridLayout columnSpacing(int spacing) {
        this.columnSpacing = spacing;
        return this;
    }

    public GridLayout spacing(int spacing) {
        return rowSpacing(spacing).columnSpacing(spacing);
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> visitor) {
        for (Cell cell : cells) {
            visitor.accept(cell.child);
        }
    }

    @Override
    public void arrangeElements() {
        Layout.super.arrangeElements();
        int rows = 0;
        int columns = 0;
        for (Cell cell : cells) {
            rows = Math.max(rows, cell.row + 1);
            columns = Math.max(columns, cell.column + 1);
        }
        int[] columnWidths = new int[columns];
        int[] rowHeights = new int[rows];
        for (Cell cell : cells) {
            columnWidths[cell.column] = Math.max(columnWidths[cell.column], cell.child.getWidth());
            rowHeights[cell.row] = Math.max(rowHeights[cell.row], cell.child.getHeight());
        }
        int[] columnX = new int[columns];
        int[] rowY = new int[rows];
        for (int c = 1; c < columns; c++) {
            columnX[c] = columnX[c - 1] + columnWidths[c - 1] + columnSpacing;
        }
        for (int r = 1; r < rows; r++) {
            rowY[r] = rowY[r - 1] + rowHeights[r - 1] + rowSpacing;
        }
        for (Cell cell : cells) {
            cell.child.setX(x + columnX[cell.column]);
            cell.child.setY(y + rowY[cell.row]);
        }
        width = columns == 0 ? 0 : columnX[columns - 1] + columnWidths[columns - 1];
        height = rows == 0 ? 0 : rowY[rows - 1] + rowHeights[rows - 1];
    }

    @Override
    public void setX(int x) {
        int dx = x - this.x;
        this.x = x;
        visitChildren(child -> child.setX(child.getX() + dx));
    }

    @Override
    public void setY(int y) {
        int dy = y - this.y;
        this.y = y;
        visitChildren(child -> child.setY(child.getY() + dy));
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    private record Cell(LayoutElement child, int row, int column) {
    }
}

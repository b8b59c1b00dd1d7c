/*
 * Stand-in for patternview's Cell (com.eftimoff.patternview.cells, not served on Maven Central):
 * one dot of the pattern grid, by row and column from 0.
 */
package com.eftimoff.patternview.cells;

public class Cell {
    private final int row;
    private final int column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
    }

    @Override
    public int hashCode() {
        return row * 31 + column;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * A list of items: each row is a statTable row with a count (above 0 the number owned, 0
 * equipment, -1 for sale, -2 a skill), shown with its name and its number.
 */
public final class Menu extends Dialog {
    int spacing;
    boolean closable;
    private final Sprite ui;
    private final Font numbers;

    public Menu(int capacity, Sprite ui, Font numbers, javax.microedition.lcdui.Font font) {
        // Rows added by addItem take the spacing field as their height, not the font's.
        super(capacity, 0, font);
        this.ui = ui;
        this.numbers = numbers;
    }

    public void addItem(int row, int count) {
        // Set spacing before adding items: it is the row height.
        addRow(GameCanvas.itemName(row), spacing, row, count, true);
    }

    // Fits the scrolling to the rows and the bounds set since clear.
    public void arrange() {
        // The same sum as in addRow, taken again because the bounds may have changed after the
        // rows were added.
        scrollMax = rowCount == 0 ? 0
                : Math.max(0, rowData[rowCount - 1][0] + rowData[rowCount - 1][1] - (h - (margin << 1)));
        scrollTo(scrollY);
    }

    public void setCursor(int row, boolean unused) {
        cursor = -1;
        // The row asked for is kept only if it exists and can be picked; otherwise moveCursor
        // searches from -1.
        if (row >= 0 && row < rowCount && pickable[row]) {
            cursor = row;
        } else if (rowCount > 0) {
            moveCursor(1);
        }
    }

    // Puts the cursor on the row at the point; true when it was there already.
    public boolean hit(int px, int py) {
        for (int i = 0; i < rowCount; i++) {
            int top = y + margin + rowData[i][0] - scrollY;
            if (pickable[i] && px >= x && px < x + w && py >= top && py < top + rowData[i][1]) {
                // The first tap on a row moves the cursor there; a second tap on it returns true.
                if (cursor == i) {
                    return true;
                }
                cursor = i;
            }
        }
        return false;
    }

    // The statTable row under the cursor, or -1.
    public int pickedAt(int column) {
        return cursor < 0 ? -1 : getItem(cursor, column);
    }

    void drawRow(Graphics g, int row, int top) {
        if (!pickable[row]) {
            super.drawRow(g, row, top);
            return;
        }
        int item = rowData[row][2];
        int count = rowData[row][3];
        g.setFont(font);
        // Starts at x + 12 to leave room for the cursor icon drawn at x.
        g.drawString(rows[row], x + 12, top, 20);
        // A count of 3 shows "x3", 0 shows the item's stats, and negative counts show
        // statTable[item + 7].
        String number = count > 0 ? "x" + count : count == 0 ? GameCanvas.itemStats(item)
                : String.valueOf(Unit.statTable[item + 7]);
        // The bitmap font sets its own colour, so the caller's colour is put back.
        int color = g.getColor();
        numbers.draw(number, g, x + w - 4, top, 24);
        g.setColor(color);
        if (row == cursor) {
            ui.drawSprite(g, 86, x, top + (rowData[row][1] >> 1), false);
        }
    }
}

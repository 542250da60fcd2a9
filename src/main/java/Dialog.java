/*
 * Rows are appended through addRow, each placed right under the one before, and scrollMax grows so
 * the last row can be scrolled into the inner area (the box less a margin on each side). draw
 * clips to the box and skips rows outside it, and a subclass changes how one row looks by
 * overriding drawRow. setBounds should come before rows are added, since addLabel wraps to the
 * width and addRow measures against the height.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A text box: rows of wrapped text in a rectangle, scrolled by scrollY, with a cursor over the
 * rows that can be picked.
 */
public class Dialog {
    int x;
    int y;
    int w;
    int h;
    int margin;
    int lineHeight;
    int scrollY;
    int scrollStep;
    int scrollMax;
    /**
     * Graphics anchor for the rows: 20 is TOP|LEFT, and 17 (TOP|HCENTER) centres each row in the
     * box.
     */
    int align = 20;
    boolean paused;
    int cursor = -1;
    final javax.microedition.lcdui.Font font;
    final String[] rows;
    // Per row: top, height, then its two item values (a statTable row and a count).
    final int[][] rowData;
    final boolean[] pickable;
    int rowCount;

    public Dialog(int capacity, int spacing, javax.microedition.lcdui.Font font) {
        this.font = font;
        lineHeight = font.getHeight() + spacing;
        rows = new String[capacity];
        rowData = new int[capacity][4];
        pickable = new boolean[capacity];
    }

    public void setBounds(int x, int y, int w, int h, int margin) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.margin = margin;
    }

    public void clear() {
        rowCount = 0;
        scrollY = 0;
        scrollMax = 0;
        cursor = -1;
        align = 20;
    }

    final void addRow(String text, int height, int item, int count, boolean pick) {
        if (rowCount < rows.length) {
            int[] data = rowData[rowCount];
            // A row's top is the previous row's top plus its height, so rows of height 14 sit at
            // 0, 14, 28.
            data[0] = rowCount == 0 ? 0 : rowData[rowCount - 1][0] + rowData[rowCount - 1][1];
            data[1] = height;
            data[2] = item;
            data[3] = count;
            rows[rowCount] = text;
            pickable[rowCount++] = pick;
            // Scroll range is how far the new last row's bottom passes the inner height: with h
            // 100 and margin 4 the inner height is 92, so a bottom of 120 gives scrollMax 28.
            scrollMax = Math.max(0, data[0] + height - (h - (margin << 1)));
        }
    }

    // Adds the text as lines wrapped to the width; a newline starts a new line.
    public void addLabel(String text) {
        int width = w - (margin << 1);
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            // The i > start test lets a single character wider than the box still take a line of
            // its own instead of looping; the '\n' sentinel at the end flushes the last line, so
            // empty text or a trailing newline adds one empty row.
            if (c == '\n' || lineWidth + font.charWidth(c) > width && i > start) {
                addRow(text.substring(start, i), lineHeight, 0, 0, false);
                // A wrapped character is not skipped: it becomes the first character of the next
                // line, and its width is counted below.
                start = c == '\n' ? i + 1 : i;
                lineWidth = 0;
            }
            if (c != '\n') {
                lineWidth += font.charWidth(c);
            }
        }
    }

    public void draw(Graphics g) {
        // The caller's clip is saved so it can be restored after drawing inside the box.
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.clipRect(x, y, w, h);
        for (int i = 0; i < rowCount; i++) {
            int top = y + margin + rowData[i][0] - scrollY;
            if (top + rowData[i][1] > y && top < y + h) {
                drawRow(g, i, top);
            }
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    void drawRow(Graphics g, int row, int top) {
        g.setFont(font);
        // With centre alignment the x is the box's middle; otherwise the text starts after the
        // margin.
        g.drawString(rows[row], align == 17 ? x + (w >> 1) : x + margin, top, align);
    }

    public void scrollTo(int position) {
        scrollY = Math.max(0, Math.min(position, scrollMax));
    }

    public void scroll(int delta) {
        scrollTo(scrollY + delta);
    }

    public boolean isDone() {
        return scrollY >= scrollMax;
    }

    // Moves the cursor to the next row that can be picked, round the ends, and scrolls to it.
    public void moveCursor(int step) {
        // Rows one step, two steps and so on away are tried, so the current row comes last; if no
        // row is pickable the cursor stays as it was.
        for (int n = 1; n <= rowCount; n++) {
            int row = Util.wrap(cursor + step * n, rowCount);
            if (pickable[row]) {
                cursor = row;
                break;
            }
        }
        // The first scroll brings the row's top into view, and the second brings its bottom in:
        // with inner height 92 and a row at 100 of height 14, scrollY becomes at least 22.
        if (cursor >= 0) {
            scrollTo(Math.min(scrollY, rowData[cursor][0]));
            scrollTo(Math.max(scrollY, rowData[cursor][0] + rowData[cursor][1] - h + (margin << 1)));
        }
    }

    public int getItem(int row, int column) {
        // Column 0 is the item value and column 1 the count, stored by addRow.
        return rowData[row][2 + column];
    }
}

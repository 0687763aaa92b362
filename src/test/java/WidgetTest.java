/*
 * Tests Widget directly on a Renderer whose drawString records each text instead of drawing it, so
 * drawn holds the strings in draw order. The tests cover focus by click and tab key, typing limits
 * and the character table, masking, list capacity, scroll clamping and row selection. Each test
 * follows updateMouse with drawAll before it checks the result of a click.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class WidgetTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so drawn and widget start empty in
     * every test.
     */
    private final List<String> drawn = new ArrayList<String>();
    /**
     * Only drawString is overridden, so the texts are captured while the other drawing still goes
     * to the renderer's image.
     */
    private final Widget widget = new Widget(new Renderer(512, 344) {
        public void drawString(String text, int x, int y, int font, int color) {
            drawn.add(text);
        }
    }, 10);

    @Test
    public void clickFocusesAFieldAndTabMovesOn() {
        int left = widget.addTextField(10, 50, 100, 20, 1, 20, false, false);
        widget.addLabel(200, 10, "label", 1, false);
        int centred = widget.addCenteredTextField(300, 100, 100, 20, 1, 20, false, false);
        // x 290 lies left of the given x of 300, so this click only lands if the centred field
        // reaches left of 300.
        widget.updateMouse(290, 105, 1, 0);
        widget.drawAll();
        assertEquals(centred, widget.focus);
        // y 45 lies above the field's given y of 50, so a hit test that took y as the top edge
        // would miss this click.
        widget.updateMouse(20, 45, 1, 0);
        widget.drawAll();
        assertEquals(left, widget.focus);
        // Tab skips the label, going from the left field to the centred one; the second tab wraps
        // back to the first field.
        widget.handleKey(9);
        assertEquals(centred, widget.focus);
        widget.handleKey(9);
        assertEquals(left, widget.focus);
    }

    @Test
    public void typingKeepsToMaxLengthAndTheTable() {
        int field = widget.addTextField(10, 50, 100, 20, 1, 5, false, false);
        widget.setFocus(field);
        widget.handleKey(10);
        assertFalse(widget.consumeClick(field));
        // é is dropped as not in the table, and the limit of 5 stops at a, b, c, d, e, so f and g
        // are ignored too.
        for (char c : "ab\u00e9cdefg".toCharArray()) {
            widget.handleKey(c);
        }
        assertEquals("abcde", widget.getText(field));
        widget.handleKey(8);
        assertEquals("abcd", widget.getText(field));
        widget.handleKey(13);
        // consumeClick reports the click once and clears it, so the next call gives false.
        assertTrue(widget.consumeClick(field));
        assertFalse(widget.consumeClick(field));
    }

    @Test
    public void maskedFieldDrawsMaskCharacters() {
        int field = widget.addTextField(10, 50, 100, 20, 1, 20, true, false);
        widget.setText(field, "abc");
        widget.drawAll();
        // Every character is drawn as this mask entry, so three characters give the mask three
        // times in a single string.
        String mask = StringTable.instance.get(8437);
        assertEquals(mask + mask + mask, drawn.get(0));
    }

    @Test
    public void addItemDropsTheOldestWhenFull() {
        int list = widget.addList(0, 0, 100, 100, 1, 3, false);
        for (String item : new String[] {"a", "b", "c", "d"}) {
            widget.addItem(list, item, false);
        }
        // With a capacity of 3, adding "d" drops "a" and shifts the rest up.
        assertEquals(3, widget.itemCount[list]);
        assertArrayEquals(new String[] {"b", "c", "d"}, widget.items[list]);
    }

    @Test
    public void scrollOffsetIsClampedToTheLastPage() {
        int list = widget.addList(0, 0, 100, 3 * widget.renderer.getFontHeight(1), 1, 10, false);
        widget.addItem(list, "one", true);
        widget.drawAll();
        assertEquals(0, widget.scrollOffset[list]);
        for (int i = 0; i < 9; i++) {
            widget.addItem(list, "item" + i, true);
        }
        widget.drawAll();
        // Three rows fit and ten items are held, so the last page begins at 10 − 3 = 7.
        assertEquals(7, widget.scrollOffset[list]);
    }

    @Test
    public void refilledSelectListKeepsItsOffsetOnTheLastPage() {
        int list = widget.addSelectList(0, 0, 200, 3 * widget.renderer.getFontHeight(1), 1, 10, false);
        for (int i = 0; i < 10; i++) {
            widget.setItem(list, i, "item" + i);
        }
        widget.scrollOffset[list] = 7;
        widget.clearItems(list);
        for (int i = 0; i < 5; i++) {
            widget.setItem(list, i, "new" + i);
        }
        widget.drawAll();
        // After the refill, the offset of 7 is clamped to 5 − 3 = 2, and rows 2 to 4 are the only
        // strings drawn.
        assertEquals(2, widget.scrollOffset[list]);
        assertEquals(Arrays.asList("new2", "new3", "new4"), drawn);
    }

    @Test
    public void clickOnASelectListRowSelectsIt() {
        int list = widget.addSelectList(0, 0, 200, 100, 1, 5, false);
        widget.setItem(list, 0, "first");
        widget.setItem(list, 1, "second");
        assertEquals(-1, widget.selected[list]);
        int row = widget.renderer.getFontHeight(1);
        // Whole rows are fitted into the height of 100 and the leftover pixels are split above and
        // below, with the baseline 5/6 of the way down a row. If row were 15, this gives 12 + (100
        // − 90) / 2 = 17.
        int firstBaseline = row * 5 / 6 + (100 - 100 / row * row) / 2;
        // The click is 3 pixels above the second row's baseline, so it falls in row 1, not row 0.
        widget.updateMouse(5, firstBaseline + row - 3, 1, 0);
        widget.drawAll();
        assertEquals(1, widget.selected[list]);
        assertTrue(widget.consumeClick(list));
        widget.drawAll();
        // The mouse still rests on row 1 at the next drawAll, so the hover index follows it.
        assertEquals(1, widget.getHoverIndex(list));
    }
}

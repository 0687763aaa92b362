/**
 * Keeps a fixed-capacity table of on-screen controls as parallel arrays; each control is the slot
 * index an add method returns, and its type code picks its behaviour. updateMouse and handleKey
 * record input and flag hits on some types. drawAll renders every visible control through the
 * Renderer, and for scroll lists, select lists, text fields and button groups it also does its own
 * hit testing against the stored mouse state. Callers read results through consumeClick, selected,
 * hoverIndex and getText. The pending press in mouseState is cleared at the end of drawAll, so
 * updateMouse must run before drawAll each frame for clicks to register.
 */
public class Widget {

	protected Renderer renderer;
	/**
	 * Number of slots in use; each add method fills slot widgetCount and then increments it, so
	 * ids follow creation order.
	 */
	int	widgetCount;
	int capacity;

	public boolean[] visible;
	public boolean[] dragging;
	public boolean[] masked;
	public boolean[] clicked;
	/**
	 * First visible item of a list; the draw methods clamp it and write it back.
	 */
	public int[] scrollOffset;
	public int[] itemCount;
	/**
	 * For select lists the chosen item index (-1 when none), for button rows and columns the
	 * chosen button, and for type 14 boxes a 0/1 toggle.
	 */
	public int[] selected;
	/**
	 * Item under the mouse during the last drawSelectList pass, or -1.
	 */
	public int[] hoverIndex;

	boolean[] inverted;
	int[] x;
	int[] y;
	int[] type;
	int[] width;
	int[] height;
	/**
	 * Character limit for text fields; for lists, the length of the items array, which addItem
	 * uses to decide when to drop the oldest entry.
	 */
	int[] maxLength;
	/**
	 * Font index for text widgets; image widgets store their sprite id here instead.
	 */
	int[] font;
	String[] text;
	String[][] items;

	int mouseX;
	int mouseY;
	/**
	 * Keeps the last nonzero press state until drawAll clears it, so a press that arrives between
	 * frames is still seen by one draw pass.
	 */
	int mouseState;
	/**
	 * 1 while the button is held; drives the list arrow buttons, thumb dragging and auto-repeat.
	 */
	int mouseHeld;
	int focus;
	/**
	 * Consecutive held calls, used for auto-repeat on type 15 controls.
	 */
	int repeatCount;

	int colorPrimary;
	int colorDark;
	int colorLight;
	int colorMid;
	int colorShadow;
	int colorGlow;
	int colorFaceDark;
	int colorEdge;
	int colorBorder;
	int colorBevel;
	int colorTrim;
	int colorDeep;

	public boolean showSelection = true;
	/**
	 * When set, panels also get tiled background sprites.
	 */
	public static boolean textured = true;
	/**
	 * Added to the fixed sprite ids this class draws: 0-1 for scrollbar arrows, 2-5 for frame
	 * corners and 6 for the panel tile.
	 */
	public static int depth;
	/**
	 * Base tint that toColor scales the hard-coded palette against; the defaults 114, 114, 176
	 * leave the palette unchanged.
	 */
	public static int baseRed = 114;
	public static int baseGreen = 114;
	public static int baseBlue = 176;
	/**
	 * Pixels taken off the line spacing, in drawScrollList only.
	 */
	public static int lineGap;

	/**
	 * Colors are computed here, so a later change to the base tint affects only widgets built
	 * after it.
	 */
	public Widget(Renderer renderer, int capacity) {
		this.focus = -1;
		this.renderer = renderer;
		this.capacity = capacity;
		visible = new boolean[capacity];
		dragging = new boolean[capacity];
		masked = new boolean[capacity];
		clicked = new boolean[capacity];
		inverted = new boolean[capacity];
		scrollOffset = new int[capacity];
		itemCount = new int[capacity];
		selected = new int[capacity];
		hoverIndex = new int[capacity];
		x = new int[capacity];
		y = new int[capacity];
		type = new int[capacity];
		width = new int[capacity];
		height = new int[capacity];
		maxLength = new int[capacity];
		font = new int[capacity];
		text = new String[capacity];
		items = new String[capacity][];
		colorPrimary = toColor(114, 114, 176);
		colorDark = toColor(14, 14, 62);
		colorLight = toColor(200, 208, 232);
		colorMid = toColor(96, 129, 184);
		colorShadow = toColor(53, 95, 115);
		colorGlow = toColor(117, 142, 171);
		colorFaceDark = toColor(98, 122, 158);
		colorEdge = toColor(86, 100, 136);
		colorBorder = toColor(135, 146, 179);
		colorBevel = toColor(97, 112, 151);
		colorTrim = toColor(88, 102, 136);
		colorDeep = toColor(84, 93, 120);

	}

	/**
	 * Scales each channel by the base tint relative to the default base, with integer truncation:
	 * with baseRed 57, a red of 200 becomes 57*200/114 = 100.
	 */
	public final int toColor(int red, int green, int blue) {
		return Renderer.rgb(baseRed * red / 114, baseGreen * green / 114, baseBlue * blue / 176);
	}

	public final void updateMouse(int x, int y, int state, int held) {
		mouseX = x;
		mouseY = y;
		mouseHeld = held;
		if(state != 0) {
			mouseState = state;
		}
		// A press marks visible type 10 hit areas clicked and toggles type 14 boxes under the
		// pointer.
		if(state == 1) {
			for(int idx = 0; idx < widgetCount; idx++) {
				if(visible[idx] && type[idx] == 10 && mouseX >= this.x[idx] && mouseY >= this.y[idx] && mouseX <= this.x[idx] + width[idx] && mouseY <= this.y[idx] + height[idx]) {
					clicked[idx] = true;
				}
				if(visible[idx] && type[idx] == 14 && mouseX >= this.x[idx] && mouseY >= this.y[idx] && mouseX <= this.x[idx] + width[idx] && mouseY <= this.y[idx] + height[idx]) {
					selected[idx] = 1 - selected[idx];
				}
			}
		}
		// Counts consecutive held calls; the first repeat fires when the count passes 20, and
		// subtracting 5 makes it fire every 5 calls after that: 21 fires and drops to 16, then
		// fires again at 21.
		if(held == 1) {
			repeatCount++;
		} else {
			repeatCount = 0;
		}
		if(state == 1 || repeatCount > 20) {
			for(int idx = 0; idx < widgetCount; idx++) {
				if(visible[idx] && type[idx] == 15 && mouseX >= this.x[idx] && mouseY >= this.y[idx] && mouseX <= this.x[idx] + width[idx] && mouseY <= this.y[idx] + height[idx]) {
					clicked[idx] = true;
				}
			}
			// A plain press also subtracts 5, so the count can go below zero and delay the first
			// repeat.
			repeatCount -= 5;
		}
	}

	/**
	 * Returns a pending click once and clears it; a hidden widget keeps its flag until it is shown
	 * again.
	 */
	public final boolean consumeClick(int index) {
		if(visible[index] && clicked[index]) {
			clicked[index] = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Key 8 deletes the last character, and 10 or 13 on nonempty text marks the field clicked. Any
	 * other key is appended only while the text is shorter than maxLength and only if it equals
	 * one of the first 95 characters of a StringTable entry.
	 */
	public final void handleKey(int key) {
		if(key == 0) {
			return;
		}
		if(focus != -1 && text[focus] != null && visible[focus]) {
			// The length is taken before the backspace, so the limit check below uses the
			// pre-deletion length.
			int length = text[focus].length();
			if(key == 8 && length > 0) {
				text[focus] = text[focus].substring(0, length - 1);
			}
			if((key == 10 || key == 13) && length > 0) {
				clicked[focus] = true;
			}
			if(length < maxLength[focus]) {
				for(int idx = 0; idx < 95; idx++) {
					if(key == StringTable.instance.get(8707).charAt(idx)) {
						text[focus] = text[focus] + (char)key;
					}
				}

			}
			// Tab moves focus forward to the next type 5 or 6 slot, wrapping past the last slot to
			// index 0.
			if(key == 9) {
				do {
					focus = (focus + 1) % widgetCount;
				} while(type[focus] != 5 && type[focus] != 6);
			}
		}
	}

	/**
	 * Widgets are drawn in slot order, so later slots paint over earlier ones; types without a
	 * branch here draw nothing.
	 */
	public final void drawAll() {
		for(int idx = 0; idx < widgetCount; idx++) {
			if(visible[idx]) {
				if(type[idx] == 0) {
					drawTextLine(idx, x[idx], y[idx], text[idx], font[idx]);
				} else if(type[idx] == 1) {
					drawTextLine(idx, x[idx] - renderer.getStringWidth(text[idx], font[idx]) / 2, y[idx], text[idx], font[idx]);
				} else if(type[idx] == 2) {
					drawPanel(x[idx], y[idx], width[idx], height[idx]);
				} else if(type[idx] == 3) {
					drawSeparator(x[idx], y[idx], width[idx]);
				} else if(type[idx] == 4) {
					drawScrollList(idx, x[idx], y[idx], width[idx], height[idx], font[idx], items[idx], itemCount[idx], scrollOffset[idx]);
				} else if(type[idx] == 5 || type[idx] == 6) {
					drawTextField(idx, x[idx], y[idx], width[idx], height[idx], text[idx], font[idx]);
				} else if(type[idx] == 7) {
					drawButtonRow(idx, x[idx], y[idx], font[idx], items[idx]);
				} else if(type[idx] == 8) {
					drawButtonColumn(idx, x[idx], y[idx], font[idx], items[idx]);
				} else if(type[idx] == 9) {
					drawSelectList(idx, x[idx], y[idx], width[idx], height[idx], font[idx], items[idx], itemCount[idx], scrollOffset[idx]);
				} else if(type[idx] == 11) {
					drawFrame(x[idx], y[idx], width[idx], height[idx]);
				} else if(type[idx] == 12) {
					drawSprite(x[idx], y[idx], font[idx]);
				} else if(type[idx] == 14) {
					drawBox(idx, x[idx], y[idx], width[idx], height[idx]);
				}
			}
		}
		// Clearing the press here means each click is acted on by only one draw pass.
		mouseState = 0;
	}

	/**
	 * White box with a border; when selected is 1 it draws two diagonals of height pixels that
	 * form an X.
	 */
	protected final void drawBox(int index, int x, int y, int width, int height) {
		renderer.fillRect(x, y, width, height, 0xffffff);
		renderer.drawHLine(x, y, width, colorBorder);
		renderer.drawVLine(x, y, height, colorBorder);
		renderer.drawHLine(x, (y + height) - 1, width, colorDeep);
		renderer.drawVLine((x + width) - 1, y, height, colorDeep);
		if(selected[index] == 1) {
			for(int k = 0; k < height; k++) {
				renderer.drawHLine(x + k, y + k, 1, 0);
				renderer.drawHLine((x + width) - 1 - k, y + k, 1, 0);
			}

		}
	}

	protected final void drawTextLine(int index, int x, int y, String text, int font) {
		// Adds a third of the font height to y before drawing; fields and button rows use the same
		// offset.
		drawTextRaw(index, x, y + renderer.getFontHeight(font) / 3, text, font);
	}

	protected final void drawTextRaw(int index, int x, int y, String s, int font) {
		int color;
		// Inverted widgets draw white text instead of black.
		if(inverted[index]) {
			color = 0xffffff;
		} else {
			color = 0;
		}
		renderer.drawString(s, x, y, font, color);
	}

	protected final void drawTextField(int index, int x, int y, int w, int h, String text, int font) {
		// Masking swaps each character for a StringTable entry in the local copy only; the stored
		// text is untouched.
		if(masked[index]) {
			int textLength = text.length();
			text = "";
			for(int k = 0; k < textLength; k++) {
				text = text + StringTable.instance.get(8437);
			}

		}
		if(type[index] == 5) {
			// The type 5 hit box starts at x and spans h pixels vertically centred on y.
			if(mouseState == 1 && mouseX >= x && mouseY >= y - h / 2 && mouseX <= x + w && mouseY <= y + h / 2) {
				focus = index;
			}
		} else
		if(type[index] == 6) {
			// Type 6 is centred on x for both the hit box and the drawn text; the shift below uses
			// the width of the possibly masked text.
			if(mouseState == 1 && mouseX >= x - w / 2 && mouseY >= y - h / 2 && mouseX <= x + w / 2 && mouseY <= y + h / 2) {
				focus = index;
			}
			x -= renderer.getStringWidth(text, font) / 2;
		}
		if(focus == index) {
			// The focused field gets a StringTable suffix, for display only.
			text = text + StringTable.instance.get(2939);
		}
		drawTextRaw(index, x, y + renderer.getFontHeight(font) / 3, text, font);
	}

	/**
	 * Clips to the panel, fills it shaded between colorDeep and colorBorder, optionally tiles
	 * 128-pixel sprites, then draws a three-pixel bevel: colorBorder on the top and left,
	 * colorDeep on the bottom and right.
	 */
	protected final void drawPanel(int xp, int yp, int w, int h) {
		renderer.setClip(xp, yp, xp + w, yp + h);
		renderer.fillRectShaded(xp, yp, w, h, colorDeep, colorBorder);
		if(textured) {
			for(int x = xp - (yp & 0x3f); x < xp + w; x += 128) 
				for(int y = yp - (yp & 0x1f); y < yp + h; y += 128)
					renderer.drawTile(x, y, 6 + depth, 128);

		}
		renderer.drawHLine(xp, yp, w, colorBorder);
		renderer.drawHLine(xp + 1, yp + 1, w - 2, colorBorder);
		renderer.drawHLine(xp + 2, yp + 2, w - 4, colorBevel);
		renderer.drawVLine(xp, yp, h, colorBorder);
		renderer.drawVLine(xp + 1, yp + 1, h - 2, colorBorder);
		renderer.drawVLine(xp + 2, yp + 2, h - 4, colorBevel);
		renderer.drawHLine(xp, (yp + h) - 1, w, colorDeep);
		renderer.drawHLine(xp + 1, (yp + h) - 2, w - 2, colorDeep);
		renderer.drawHLine(xp + 2, (yp + h) - 3, w - 4, colorTrim);
		renderer.drawVLine((xp + w) - 1, yp, h, colorDeep);
		renderer.drawVLine((xp + w) - 2, yp + 1, h - 2, colorDeep);
		renderer.drawVLine((xp + w) - 3, yp + 2, h - 4, colorTrim);
		// Clearing the clip before returning keeps it from cutting off later widgets.
		renderer.resetClip();
	}

	/**
	 * Black fill, three nested boxes, then corner sprites placed 7 pixels in from the right and
	 * bottom edges.
	 */
	protected final void drawFrame(int x, int y, int width, int height) {
		renderer.fillRect(x, y, width, height, 0);
		renderer.fillBox(x, y, width, height, colorGlow);
		renderer.fillBox(x + 1, y + 1, width - 2, height - 2, colorFaceDark);
		renderer.fillBox(x + 2, y + 2, width - 4, height - 4, colorEdge);
		renderer.drawSprite(x, y, 2 + depth);
		renderer.drawSprite((x + width) - 7, y, 3 + depth);
		renderer.drawSprite(x, (y + height) - 7, 4 + depth);
		renderer.drawSprite((x + width) - 7, (y + height) - 7, 5 + depth);
	}

	protected final void drawSprite(int x, int y, int id) {
		renderer.drawSprite(x, y, id);
	}

	protected final void drawSeparator(int x, int y, int w) {
		renderer.drawHLine(x, y, w, 0);
	}

	protected final void drawScrollList(int index, int x, int y, int w, int h, int font, String items[], int itemCount, int scrollOffset) {
		// Number of lines that fit: h 100 with a font height of 12 gives 8.
		int pageSize = h / renderer.getFontHeight(font);
		// Clamps the offset to 0..itemCount-pageSize; the upper clamp runs first, so a list
		// shorter than a page ends at 0.
		if(scrollOffset > itemCount - pageSize) {
			scrollOffset = itemCount - pageSize;
		}
		if(scrollOffset < 0) {
			scrollOffset = 0;
		}
		this.scrollOffset[index] = scrollOffset;
		if(pageSize < itemCount) {
			int btnX = (x + w) - 12;
			// Thumb length is the track (h-27) scaled by the visible fraction, with a minimum of
			// 6: h 100 and 8 of 40 items give 73*8/40 = 14.
			int thumbHeight = ((h - 12) - 15) * pageSize / itemCount;
			if(thumbHeight < 6) {
				thumbHeight = 6;
			}
			// While the button is held over the 12-pixel arrow areas at either end of the bar, the
			// offset moves by one per draw call.
			if(mouseHeld == 1 && mouseX >= btnX && mouseX <= btnX + 12) {
				if(mouseY > y && mouseY < y + 12 && scrollOffset > 0) {
					scrollOffset--;
				}
				if(mouseY > y + h - 12 && mouseY < y + h && scrollOffset < itemCount - pageSize) {
					scrollOffset++;
				}
				this.scrollOffset[index] = scrollOffset;
			}
			// Once a drag has started, the accepted horizontal band widens to 12 pixels either
			// side of the bar, so sideways drift does not end it.
			if(mouseHeld == 1 && (mouseX >= btnX && mouseX <= btnX + 12 || mouseX >= btnX - 12 && mouseX <= btnX + 24 && dragging[index])) {
				if(mouseY > y + 12 && mouseY < y + h - 12) {
					dragging[index] = true;
					// Maps the pointer to an offset, centring the thumb on it: with y 0, h 100, a
					// thumb of 14 and 40 items, mouseY 50 gives (50-12-7)*40/76 = 16.
					scrollOffset = (mouseY - y - 12 - thumbHeight / 2) * itemCount / (h - 24);
					if(scrollOffset > itemCount - pageSize) {
						scrollOffset = itemCount - pageSize;
					}
					if(scrollOffset < 0) {
						scrollOffset = 0;
					}
					this.scrollOffset[index] = scrollOffset;
				}
			} else {
				dragging[index] = false;
			}
			// Thumb position is the free track scaled by offset over the largest offset: 59*16/32
			// = 29 with the numbers above.
			drawScrollbar(x, y, w, h, ((h - 12) - 15 - thumbHeight) * scrollOffset / (itemCount - pageSize), thumbHeight);
		}
		// Leftover height below the last full line is halved to centre the lines vertically; the
		// first baseline sits 5/6 of a font height down.
		int middleOffset = h - pageSize * renderer.getFontHeight(font);
		int drawY = y + renderer.getFontHeight(font) * 5 / 6 + middleOffset / 2;
		for(int idx = scrollOffset; idx < itemCount; idx++) {
			drawTextRaw(index, x + 2, drawY, items[idx], font);
			drawY += renderer.getFontHeight(font) - lineGap;
			if(drawY >= y + h) {
				return;
			}
		}

	}

	/**
	 * Draws a 12-pixel bar at the right edge: black background, arrow sprites at both ends, a
	 * shaded track from y+14, and the thumb at barY within it with light and shadow edges.
	 */
	protected final void drawScrollbar(int x, int y, int w, int h, int barY, int barHeight) {
		int barX = (x + w) - 12;
		renderer.fillBox(barX, y, 12, h, 0);
		renderer.drawSprite(barX + 1, y + 1, depth);
		renderer.drawSprite(barX + 1, (y + h) - 12, 1 + depth);
		renderer.drawHLine(barX, y + 13, 12, 0);
		renderer.drawHLine(barX, (y + h) - 13, 12, 0);
		renderer.fillRectShaded(barX + 1, y + 14, 11, (h - 12) - 15, colorPrimary, colorDark);
		renderer.fillRect(barX + 3, barY + y + 14, 7, barHeight, colorMid);
		renderer.drawVLine(barX + 2, barY + y + 14, barHeight, colorLight);
		renderer.drawVLine(barX + 2 + 8, barY + y + 14, barHeight, colorShadow);
	}

	/**
	 * Centres the strings on x in one row, separated by a StringTable entry. Hovered text turns
	 * white (grey when inverted), the selected one red, and a press on an item selects it and sets
	 * clicked.
	 */
	protected final void drawButtonRow(int index, int x, int y, int font, String[] text) {
		int totalWidth = 0;
		int length = text.length;
		for(int k = 0; k < length; k++) {
			totalWidth += renderer.getStringWidth(text[k], font);
			if(k < length - 1) {
				totalWidth += renderer.getStringWidth(StringTable.instance.get(8434), font);
			}
		}
		x -= totalWidth / 2;
		int drawY = y + renderer.getFontHeight(font) / 3;
		for(int k = 0; k < length; k++) {
			int color;
			if(inverted[index]) {
				color = 0xffffff;
			} else {
				color = 0;
			}
			// The hit band runs from the baseline drawY up one font height.
			if(mouseX >= x && mouseX <= x + renderer.getStringWidth(text[k], font) && mouseY <= drawY && mouseY > drawY - renderer.getFontHeight(font)) {
				if(inverted[index]) {
					color = 0x808080;
				} else {
					color = 0xffffff;
				}
				if(mouseState == 1) {
					this.selected[index] = k;
					this.clicked[index] = true;
				}
			}
			if(this.selected[index] == k) {
				if(inverted[index]) {
					color = 0xff0000;
				} else {
					color = 0xc00000;
				}
			}
			renderer.drawString(text[k], x, drawY, font, color);
			// The advance includes the separator, matching the width summed above.
			x += renderer.getStringWidth(text[k] + StringTable.instance.get(8434), font);
		}

	}

	protected final void drawButtonColumn(int index, int x, int y, int font, String[] text) {
		int column = text.length;
		// Centres the stack around y: three items in a 12-pixel font start 12 pixels above y.
		y -= renderer.getFontHeight(font) * (column - 1) / 2;
		for(int k = 0; k < column; k++) {
			int color;
			if(inverted[index]) {
				color = 0xffffff;
			} else {
				color = 0;
			}
			int width = renderer.getStringWidth(text[k], font);
			// mouseY is reduced by 2 before the test, which moves the hit band two pixels down
			// from the baseline.
			if(mouseX >= x - width / 2 && mouseX <= x + width / 2 && mouseY - 2 <= y && mouseY - 2 > y - renderer.getFontHeight(font)) {
				if(inverted[index]) {
					color = 0x808080;
				} else {
					color = 0xffffff;
				}
				if(mouseState == 1) {
					this.selected[index] = k;
					this.clicked[index] = true;
				}
			}
			if(this.selected[index] == k) {
				if(inverted[index]) {
					color = 0xff0000;
				} else {
					color = 0xc00000;
				}
			}
			renderer.drawString(text[k], x - width / 2, y, font, color);
			y += renderer.getFontHeight(font);
		}

	}

	/**
	 * Works like drawScrollList but tracks hover and selection. When every item fits, the offset
	 * is forced to 0; otherwise it is clamped to the last page and stored back.
	 */
	protected final void drawSelectList(int index, int x, int y, int w, int h, int font, String[] items, int itemsCount, int scrollOffset) {
		int pageSize = h / renderer.getFontHeight(font);
		if(pageSize < itemsCount) {
			if(scrollOffset > itemsCount - pageSize) {
				scrollOffset = itemsCount - pageSize;
				this.scrollOffset[index] = scrollOffset;
			}
			int btnX = (x + w) - 12;
			int thumbHeight = ((h - 12) - 15) * pageSize / itemsCount;
			if(thumbHeight < 6) {
				thumbHeight = 6;
			}
			if(mouseHeld == 1 && mouseX >= btnX && mouseX <= btnX + 12) {
				if(mouseY > y && mouseY < y + 12 && scrollOffset > 0) {
					scrollOffset--;
				}
				if(mouseY > y + h - 12 && mouseY < y + h && scrollOffset < itemsCount - pageSize) {
					scrollOffset++;
				}
				this.scrollOffset[index] = scrollOffset;
			}
			if(mouseHeld == 1 && (mouseX >= btnX && mouseX <= btnX + 12 || mouseX >= btnX - 12 && mouseX <= btnX + 24 && dragging[index])) {
				if(mouseY > y + 12 && mouseY < y + h - 12) {
					dragging[index] = true;
					scrollOffset = (mouseY - y - 12 - thumbHeight / 2) * itemsCount / (h - 24);
					if(scrollOffset < 0) {
						scrollOffset = 0;
					}
					if(scrollOffset > itemsCount - pageSize) {
						scrollOffset = itemsCount - pageSize;
					}
					this.scrollOffset[index] = scrollOffset;
				}
			} else {
				dragging[index] = false;
			}
			drawScrollbar(x, y, w, h, ((h - 12) - 15 - thumbHeight) * scrollOffset / (itemsCount - pageSize), thumbHeight);
		} else {
			scrollOffset = 0;
			this.scrollOffset[index] = 0;
		}
		// Recomputed on every draw, so it reflects only the latest pass.
		hoverIndex[index] = -1;
		int middleOffset = h - pageSize * renderer.getFontHeight(font);
		int drawY = y + renderer.getFontHeight(font) * 5 / 6 + middleOffset / 2;
		for(int idx = scrollOffset; idx < itemsCount; idx++) {
			int color;
			if(inverted[index]) {
				color = 0xffffff;
			} else {
				color = 0;
			}
			if(mouseX >= x + 2 && mouseX <= x + 2 + renderer.getStringWidth(items[idx], font) && mouseY - 2 <= drawY && mouseY - 2 > drawY - renderer.getFontHeight(font)) {
				if(inverted[index]) {
					color = 0x808080;
				} else {
					color = 0xffffff;
				}
				hoverIndex[index] = idx;
				if(mouseState == 1) {
					this.selected[index] = idx;
					this.clicked[index] = true;
				}
			}
			// The selection colour overrides hover and is the same red for both palettes, but only
			// while showSelection is set.
			if(this.selected[index] == idx && showSelection) {
				color = 0xff0000;
			}
			renderer.drawString(items[idx], x + 2, drawY, font, color);
			// Unlike drawScrollList, the spacing here ignores lineGap.
			drawY += renderer.getFontHeight(font);
			if(drawY >= y + h) {
				return;
			}
		}

	}

	public final int addLabel(int x, int y, String text, int font, boolean inverted) {
		// Labels are type 1, which drawAll centres on x by string width.
		type[widgetCount] = 1;
		visible[widgetCount] = true;
		clicked[widgetCount] = false;
		this.font[widgetCount] = font;
		this.inverted[widgetCount] = inverted;
		this.x[widgetCount] = x;
		this.y[widgetCount] = y;
		this.text[widgetCount] = text;
		return widgetCount++;
	}

	public final int addRect(int x, int y, int width, int height) {
		type[widgetCount] = 2;
		visible[widgetCount] = true;
		clicked[widgetCount] = false;
		// The x and y given are the centre; the stored position is the top-left corner.
		this.x[widgetCount] = x - width / 2;
		this.y[widgetCount] = y - height / 2;
		this.width[widgetCount] = width;
		this.height[widgetCount] = height;
		return widgetCount++;
	}

	public final int addFrame(int x, int y, int width, int height) {
		type[widgetCount] = 11;
		visible[widgetCount] = true;
		clicked[widgetCount] = false;
		this.x[widgetCount] = x - width / 2;
		this.y[widgetCount] = y - height / 2;
		this.width[widgetCount] = width;
		this.height[widgetCount] = height;
		return widgetCount++;
	}

	public final int addImage(int x, int y, int id) {
		// Size comes from the renderer's sprite tables, and the sprite id goes into the font slot.
		int width = renderer.spriteWidths[id];
		int height = renderer.spriteHeights[id];
		type[widgetCount] = 12;
		visible[widgetCount] = true;
		clicked[widgetCount] = false;
		this.x[widgetCount] = x - width / 2;
		this.y[widgetCount] = y - height / 2;
		this.width[widgetCount] = width;
		this.height[widgetCount] = height;
		this.font[widgetCount] = id;
		return widgetCount++;
	}

	public final int addList(int x, int y, int w, int h, int font, int size, boolean inverted) {
		type[widgetCount] = 4;
		visible[widgetCount] = true;
		clicked[widgetCount] = false;
		this.x[widgetCount] = x;
		this.y[widgetCount] = y;
		width[widgetCount] = w;
		height[widgetCount] = h;
		this.inverted[widgetCount] = inverted;
		this.font[widgetCount] = font;
		// size fixes the items array length and is kept in maxLength as the capacity addItem
		// checks.
		maxLength[widgetCount] = size;
		itemCount[widgetCount] = 0;
		scrollOffset[widgetCount] = 0;
		items[widgetCount] = new String[size];
		return widgetCount++;
	}

	public final int addTextField(int x, int y, int w, int h, int font, int maxLength, boolean masked, boolean inverted) {
		type[widgetCount] = 5;
		visible[widgetCount] = true;
		this.masked[widgetCount] = masked;
		clicked[widgetCount] = false;
		this.font[widgetCount] = font;
		this.inverted[widgetCount] = inverted;
		this.x[widgetCount] = x;
		this.y[widgetCount] = y;
		width[widgetCount] = w;
		height[widgetCount] = h;
		this.maxLength[widgetCount] = maxLength;
		text[widgetCount] = "";
		return widgetCount++;
	}

	/**
	 * Same as addTextField but type 6, which centres the field on x.
	 */
	public final int addCenteredTextField(int x, int y, int w, int h, int font, int maxLength, boolean masked, boolean inverted) {
		type[widgetCount] = 6;
		visible[widgetCount] = true;
		this.masked[widgetCount] = masked;
		clicked[widgetCount] = false;
		this.font[widgetCount] = font;
		this.inverted[widgetCount] = inverted;
		this.x[widgetCount] = x;
		this.y[widgetCount] = y;
		width[widgetCount] = w;
		height[widgetCount] = h;
		this.maxLength[widgetCount] = maxLength;
		text[widgetCount] = "";
		return widgetCount++;
	}

	public final int addSelectList(int x, int y, int w, int h, int font, int size, boolean inverted) {
		type[widgetCount] = 9;
		visible[widgetCount] = true;
		clicked[widgetCount] = false;
		this.font[widgetCount] = font;
		this.inverted[widgetCount] = inverted;
		this.x[widgetCount] = x;
		this.y[widgetCount] = y;
		width[widgetCount] = w;
		height[widgetCount] = h;
		maxLength[widgetCount] = size;
		items[widgetCount] = new String[size];
		itemCount[widgetCount] = 0;
		scrollOffset[widgetCount] = 0;
		// Starts with nothing selected.
		selected[widgetCount] = -1;
		hoverIndex[widgetCount] = -1;
		return widgetCount++;
	}

	/**
	 * Invisible rectangle centred on x,y; updateMouse sets its clicked flag on a press inside it.
	 */
	public final int addHitArea(int x, int y, int w, int h) {
		type[widgetCount] = 10;
		visible[widgetCount] = true;
		clicked[widgetCount] = false;
		this.x[widgetCount] = x - w / 2;
		this.y[widgetCount] = y - h / 2;
		width[widgetCount] = w;
		height[widgetCount] = h;
		return widgetCount++;
	}

	/**
	 * Only the count is reset; old strings stay in the array until later adds overwrite them.
	 */
	public final void clearItems(int index) {
		itemCount[index] = 0;
	}

	public final void resetScroll(int index) {
		scrollOffset[index] = 0;
		hoverIndex[index] = -1;
	}

	/**
	 * Writes one slot and extends itemCount to cover it, so setting item 5 on an empty list gives
	 * a count of 6, with slots 0-4 left as they were.
	 */
	public final void setItem(int index, int item, String text) {
		items[index][item] = text;
		if(item + 1 > itemCount[index]) {
			itemCount[index] = item + 1;
		}
	}

	/**
	 * When the list already holds maxLength items, the oldest is dropped by shifting left. With
	 * size 3 and 3 items, currentCount 3 becomes 2, entries 1-2 move to 0-1, and the new item goes
	 * in slot 2.
	 */
	public final void addItem(int index, String item, boolean selected) {
		int currentCount = itemCount[index]++;
		if(currentCount >= maxLength[index]) {
			currentCount--;
			itemCount[index]--;
			for(int k = 0; k < currentCount; k++) {
				items[index][k] = items[index][k + 1];
			}

		}
		items[index][currentCount] = item;
		if(selected) {
			// A huge offset makes the next draw clamp it to the last page, which brings the newest
			// item into view.
			scrollOffset[index] = 999999;
		}
	}

	public final void setText(int index, String text) {
		this.text[index] = text;
	}

	public final String getText(int index) {
		// A missing text comes back as a StringTable entry rather than null.
		if(this.text[index] == null) {
			return StringTable.instance.get(10756);
		} else {
			return this.text[index];
		}
	}

	public final void show(int index) {
		visible[index] = true;
	}

	public final void hide(int index) {
		visible[index] = false;
	}

	public final void setFocus(int index) {
		// handleKey ignores the focused index unless that slot has text and is visible.
		focus = index;
	}

	public final int getHoverIndex(int id) {
		return hoverIndex[id];
	}


}

/*
 * A nine-item menu in which items 0 to 7 apply a stored preset of positions for slots 1 to 10, and
 * item 8 switches to editing those positions on a grid one slot at a time. load reads the
 * resources and fills each slot's cells from the user side's units. paint and handleKey then read
 * and change the same slotCells, lockedFlags and selection state. Pressing back outside editing
 * passes slotCells to SaveStore.placePlayers before release drops the arrays, so load must run
 * again before the screen is reused.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Menu screen for choosing preset unit positions or editing them by hand.
 */
public final class OptionsScreen {
    public TextRenderer font;
    public int itemCount = 9;
    /**
     * Selection starts on item 8, the one that enters editing.
     */
    public int selectedItem = 8;
    public SpriteSet sprites;
    public String[] labels;

    public int listX;
    public int textX;
    public int centerY;
    public int listTop;
    public int keeperY;

    /**
     * Twenty bytes per preset: ten row values for slots 1 to 10, followed by ten column values.
     */
    public byte[] presets;
    /**
     * Holds {column, row} per slot. While editing, columns stay within -7 to 7 and rows within 1
     * to 9.
     */
    public byte[][] slotCells;
    public byte[] lockedFlags;

    public boolean editing = false;
    public int activeSlot = 1;

    public final void load() {
        labels = App.loadLines("/system.txt", null, 0, null);
        try {
            sprites = new SpriteSet().load("/system.spr");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The list's top sits 45 pixels above the midpoint between the header and the screen
        // bottom, and the keeper row sits 45 below it.
        centerY = (App.screen.headerHeight + App.screen.height) >> 1;
        keeperY = centerY + 45;
        listTop = centerY - 45;
        // Labels are drawn 23 pixels into the 46-pixel-wide boxes, which puts them near the box
        // centre.
        listX = GameCanvas.canvas.getWidth() - 50;
        textX = listX + 23;

        font = App.screen.font;
        presets = GameCanvas.canvas.readResource("/system.sys");
        slotCells = new byte[11][2];
        lockedFlags = new byte[11];
        initOffsets();
    }

    private void initOffsets() {
        // Units 2 to 11 fill slots 1 to 10. posX is shifted right by 8 and divided by 24 to get a
        // grid column.
        for (int i = 2; i < 12; i++) {
            UnitData unit = UnitData.find(MatchState.getUserSide(), i);
            slotCells[i - 1][0] = (byte) ((unit.posX >> 8) / 24);
            int offset = unit.posY >> 8;
            // For units on the user's side, the sign of the y offset is flipped. The row is then
            // (216 - offset)/24, so an offset of 96 gives row 5.
            if (MatchState.getUserSide() == unit.side) {
                offset = -offset;
            }
            // Units with bit 0x40 set are marked locked. Locked slots are neither drawn nor
            // selectable in editing.
            if ((unit.flags & 0x40) > 0) {
                lockedFlags[i - 1] = 1;
            } else {
                lockedFlags[i - 1] = 0;
            }
            slotCells[i - 1][1] = (byte) ((216 - offset) / 24);
        }
    }

    private void release() {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = null;
        }
        labels = null;
        sprites.dispose();
        sprites = null;
        presets = null;
        for (int i = 0; i < 11; i++) {
            slotCells[i] = null;
        }
        slotCells = null;
    }

    public final void paint(Graphics g) {
        int y = listTop;
        for (int i = 0; i < itemCount; i++) {
            // The selected item is filled red and the others green. Each box is 46 by 9 pixels on
            // a 10-pixel pitch.
            g.setColor(i == selectedItem ? 0x00e60003 : 0x00355f27);
            g.fillRect(listX, y, 46, 9);
            g.setColor(0x00000000);
            g.drawRect(listX, y, 46, 9);
            font.drawString(g, labels[i], textX, y + 4, 17);
            y += 10;
        }

        sprites.drawFrame(g, 0, 38, centerY, 0);
        sprites.drawFrame(g, 0, 38, centerY, 1);
        sprites.drawFrame(g, 3, 38, keeperY, 0);
        for (int i = 10; i > 0; i--) {
            if (lockedFlags[i] == 0) {
                // Each grid column moves 4 pixels and each row moves 7 pixels up from keeperY.
                // Column 7, row 9 lands at 66, keeperY-63.
                sprites.drawFrame(g, 2, 38 + slotCells[i][0] * 4,
                        keeperY - slotCells[i][1] * 7, 0);
            }
        }
        if (editing) {
            // Grid cells map to 4 pixels across and 7 pixels up from keeperY.
            sprites.drawFrame(g, 4, 38 + slotCells[activeSlot][0] * 4,
                    keeperY - slotCells[activeSlot][1] * 7, 0);
        }
    }

    public final void handleKey(int key) {
        int action = -1;

        // Each direction accepts either of two key codes, and confirm accepts any of three.
        if (key == GameCanvas.canvas.keyCodes[8] || key == GameCanvas.canvas.keyCodes[0]) {
            action = 0; // up
        } else if (key == GameCanvas.canvas.keyCodes[9] || key == GameCanvas.canvas.keyCodes[1]) {
            action = 1; // down
        } else if (key == GameCanvas.canvas.keyCodes[11] || key == GameCanvas.canvas.keyCodes[3]) {
            action = 3; // right
        } else if (key == GameCanvas.canvas.keyCodes[10] || key == GameCanvas.canvas.keyCodes[2]) {
            action = 2; // left
        } else if (key == GameCanvas.canvas.keyCodes[14]) {
            action = 5; // back
        } else if (key == GameCanvas.canvas.keyCodes[12] || key == GameCanvas.canvas.keyCodes[13] || key == GameCanvas.canvas.keyCodes[4]) {
            action = 4; // confirm
        }

        if (!editing) {
            // Up and left both move the selection back, wrapping from 0 to 8. Down and right both
            // move it forward, wrapping from 8 to 0.
            if (action == 0 || action == 2) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 8;
                }
            }
            if (action == 1 || action == 3) {
                selectedItem++;
                if (selectedItem > 8) {
                    selectedItem = 0;
                }
            }
            if (action == 4) {
                if (selectedItem == 8) {
                    editing = true;
                    App.screen.commandFlags = 10;
                    // Editing starts on the first slot that is not locked.
                    while (lockedFlags[activeSlot] == 1) {
                        // Steps through 1 to 10 cyclically, so 10 becomes 1.
                        activeSlot = activeSlot % 10 + 1;
                    }
                } else {
                    loadPreset(selectedItem);
                }
            }
            if (action == 5) {
                // The layout is saved before release(), because release() clears slotCells.
                SaveStore.placePlayers(slotCells, SaveStore.userSide + 1,
                        SaveStore.userSide == 0 ? MatchState.homeFormation : MatchState.awayFormation);
                release();
                App.screen.tacticsScreen = null;
                App.screen.setMenu(53, 56, 54);
            }
        } else {
            // Up increases the row and down decreases it, matching paint, where higher rows are
            // drawn higher on screen.
            if (action == 0 && slotCells[activeSlot][1] < 9) {
                slotCells[activeSlot][1]++;
            }
            if (action == 1 && slotCells[activeSlot][1] > 1) {
                slotCells[activeSlot][1]--;
            }
            if (action == 2 && slotCells[activeSlot][0] > -7) {
                slotCells[activeSlot][0]--;
            }
            if (action == 3 && slotCells[activeSlot][0] < 7) {
                slotCells[activeSlot][0]++;
            }
            if (action == 4) {
                // Advance to the next slot that is not locked
                do {
                    activeSlot++;
                    if (activeSlot > 10) {
                        activeSlot = 1;
                    }
                } while (lockedFlags[activeSlot] == 1);
            }
            // Leaving edit mode keeps the edited cells. They are only passed to SaveStore when
            // back is pressed on the menu.
            if (action == 5) {
                editing = false;
                App.screen.commandFlags = 3;
            }
        }
    }

    private void loadPreset(int preset) {
        // Slots 1 to 10 are filled; slot 0 of slotCells is never read or written here, matching
        // lockedFlags.
        for (int slot = 1; slot < 11; slot++) {
            // For preset 2, slot 1 takes its row from byte 40 and its column from byte 50.
            slotCells[slot][1] = presets[preset * 20 + (slot - 1)];
            slotCells[slot][0] = presets[preset * 20 + (slot + 9)];
        }
    }
}

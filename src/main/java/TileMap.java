/*
 * Keeps a 96x96-tile area as four 48x48 quadrants of per-cell bytes (heights, tile ids, walls,
 * overlay codes, roofs, cell types and directions), filled one plane at a time by loadTileData
 * from archive entries or a raw file. rebuildRegion turns the loaded plane into ground, wall and
 * roof meshes, each split into 64 chunk models for the scene. It also draws a 285x285 minimap
 * through the renderer and fills cellFlags with wall and blocking bits. findPath searches over
 * cellFlags, and the set and clear flag methods edit those bits afterwards. The quadrant arrays
 * hold only the last plane loaded, so callers reload a plane before reading it again.
 */
import java.io.IOException;

public class TileMap {

    Scene      scene;
    Renderer   renderer;
    /**
     * Wall meshes per plane. The first index is the plane, and each row holds the 64 chunks that
     * rebuildRegion splits out of terrainModel.
     */
    PolyModel[][] layerModels;
    /**
     * Roof meshes per plane, laid out like layerModels and filled by the last split in
     * rebuildRegion.
     */
    PolyModel[][] overlayModels;
    /**
     * Ground chunks from the last build with terrain, 8 by 8 chunks of 12x12 tiles, indexed chunkX
     * + chunkY * 8. setChunkColor and setModelVertexShade search these for vertices to shade.
     */
    PolyModel[]   chunkModels;
    /**
     * Scratch model created on the first rebuild. It collects the ground, then the walls, then the
     * roofs, and is cleared between those passes.
     */
    PolyModel     terrainModel;
    boolean     loaded;
    /**
     * Both map dimensions are 96 tiles, and every quadrant getter returns 0 for coordinates
     * outside 0..95.
     */
    final int mapSize  = 96;
    final int gridSize = 96;
    /**
     * World units per tile: a tile corner sits at tile * 128, and getHeightAt recovers the tile
     * with >> 7.
     */
    final int tileSize = 128;
    /**
     * When null, loadTileData reads the raw file of 9 bytes per cell instead of decoding archive
     * entries.
     */
    byte[] primaryData;
    /**
     * Archive for the map entry and the object entry. auxFallbackData is tried only for the map
     * entry, never for objects.
     */
    byte[] auxData;
    /**
     * Second archive tried for the land entry when primaryData has none.
     */
    byte[] fallbackData;
    byte[] auxFallbackData;
    int   viewRange;
    boolean       autoRebuild;
    boolean       rebuilt;
    /**
     * 256 ground colours, indexed by the unsigned tile id from getTileId.
     */
    int[] palette;
    /**
     * Per-cell collision bits. 1 and 2 are walls on the cell's low-y and low-x edges. 4 and 8 are
     * walls on its high-y and high-x edges, set as mirrors from the neighbour at y+1 or x+1. 0x10
     * and 0x20 are the two diagonals, 0x40 a fully blocked cell and 0x80 a tile whose tileType is
     * 2.
     */
    int cellFlags[][];
    int[] faceTileX;
    int[] faceTileY;
    /**
     * These arrays are indexed [quadrant][localX * 48 + localY]. Quadrant 0 is low x and low y, 1
     * high x, 2 high y and 3 both high. Each holds the data of the plane loaded last.
     */
    byte[][] heights;
    byte[][] tileIds;
    byte[][] cellTypes;
    byte[][] verticalWalls;
    byte[][] horizontalWalls;
    byte[][] roofIds;
    /**
     * Codes 1..11999 are diagonal walls from (x, y) to (x+1, y+1), and 12001..23999 the other
     * diagonal. 48001..59999 are objects whose id is code - 48001.
     */
    int[][] overlayCodes;
    byte[][] cellDirections;
    /**
     * Corner heights used as the base of walls and roofs. During a rebuild a value of 80000 or
     * more marks a corner already raised by a wall or roof, and the real height is the value minus
     * 80000.
     */
    int[][] cornerHeights;
    /**
     * findPath's per-cell record. 0 is unvisited and 99 is the start. Otherwise the bits give the
     * step back toward the start: 2 is +x, 8 is -x, 1 is +y and 4 is -y.
     */
    int[][] pathVisits;
    /**
     * Sentinel colour. A ground half with this colour is not added to the mesh, and faces pass it
     * as the colour of their unused side.
     */
    final int noModel = 12345678;

    /**
     * Allocates the quadrant arrays, four of 2304 = 48 * 48 cells each, and fills the palette with
     * four ramps of 64 colours.
     */
    public TileMap(Scene scene, Renderer renderer) {
        layerModels = new PolyModel[4][64];
        chunkModels = new PolyModel[64];
        loaded = false;
        viewRange = 750;
        autoRebuild = true;
        rebuilt = false;
        palette = new int[256];
        cellFlags = new int[96][96];
        faceTileX = new int[18432];
        faceTileY = new int[18432];
        heights = new byte[4][2304];
        tileIds = new byte[4][2304];
        cellTypes = new byte[4][2304];
        verticalWalls = new byte[4][2304];
        horizontalWalls = new byte[4][2304];
        roofIds = new byte[4][2304];
        overlayCodes = new int[4][2304];
        cellDirections = new byte[4][2304];
        cornerHeights = new int[96][96];
        pathVisits = new int[96][96];
        overlayModels = new PolyModel[4][64];
        this.scene = scene;
        this.renderer = renderer;
        for(int i = 0; i < 64; i++) {
            // Entries 0-63 fade from rgb(255, 255, 255), with green falling slower than red and
            // blue. For example, i = 10 gives rgb(215, 238, 215), since 17.5 truncates to 17.
            palette[i] = Scene.rgb(255 - i * 4, 255 - (int) (i * 1.75D), 255 - i * 4);
        }
        for(int i = 0; i < 64; i++) {
            // Entries 64-127 raise red by 3 per step with green fixed at 144. Entry 74 (i = 10) is
            // rgb(30, 144, 0).
            palette[i + 64] = Scene.rgb(i * 3, 144, 0);
        }
        for(int i = 0; i < 64; i++) {
            // Entries 128-191 lower red and green together by 1.5 per step, truncated. i = 10
            // gives rgb(177, 129, 0).
            palette[i + 128] = Scene.rgb(192 - (int) (i * 1.5D), 144 - (int) (i * 1.5D), 0);
        }
        for(int i = 0; i < 64; i++) {
            // Entries 192-255 trade red for green at 1.5 per step. i = 10 gives rgb(81, 63, 0).
            palette[i + 192] = Scene.rgb(96 - (int) (i * 1.5D), 48 + (int) (i * 1.5D), 0);
        }

    }

    /**
     * Fills one quadrant of every per-cell array for the given plane and sector. Without
     * primaryData it reads the raw file. Otherwise it decodes the land, map and object entries,
     * each run-length coded: a byte under 128 is a literal, and a byte from 128 up covers value -
     * 128 cells. An IOException, including a missing map entry, resets the quadrant to defaults so
     * no earlier sector's data is left behind.
     */
    public final void loadTileData(int sectorX, int sectorY, int plane, int quadrant) {
        // The name is a StringTable prefix followed by the plane and the two decimal digits of
        // each sector coordinate. Plane 0 at sector (5, 12) appends 0, 0, 5, 1, 2.
        String s = StringTable.instance.get(11097) + plane + sectorX / 10 + sectorX % 10 + sectorY / 10 + sectorY % 10;
        try {
            if(primaryData == null) {
                // The raw file holds 9 bytes per cell: 2304*9 = 20736. That is one byte each for
                // height, tile id, vertical wall, horizontal wall, roof, cell type and direction,
                // plus two for the overlay code.
                byte data[] = new byte[20736];
                ArchiveReader.readFully(StringTable.instance.get(11114) + s + StringTable.instance.get(11132), data, 20736);
                // Heights and tile ids are running sums of byte deltas, kept to 8 bits by the byte
                // cast. Deltas 10, 250, 3 store 10, then 260 as 4, then 7.
                int height = 0;
                int pos = 0;
                for(int i = 0; i < 2304; i++) {
                    height = height + (data[pos++] & 0xff);
                    heights[quadrant][i] = (byte) height;
                }

                int color = 0;
                for(int i = 0; i < 2304; i++) {
                    color = color + (data[pos++] & 0xff);
                    tileIds[quadrant][i] = (byte) color;
                }

                for(int i = 0; i < 2304; i++) {
                    verticalWalls[quadrant][i] = data[pos++];
                }

                for(int i = 0; i < 2304; i++) {
                    horizontalWalls[quadrant][i] = data[pos++];
                }

                for(int i = 0; i < 2304; i++) {
                    // Overlay codes are two bytes, high byte first. Bytes 1 and 2 give 1 * 256 + 2
                    // = 258.
                    overlayCodes[quadrant][i] = (data[pos] & 0xff) * 256 + (data[pos + 1] & 0xff);
                    pos += 2;
                }

                for(int i = 0; i < 2304; i++) {
                    roofIds[quadrant][i] = data[pos++];
                }

                for(int i = 0; i < 2304; i++) {
                    cellTypes[quadrant][i] = data[pos++];
                }

                for(int i = 0; i < 2304; i++) {
                    cellDirections[quadrant][i] = data[pos++];
                }

                // The raw path ends here, so no object entry is read and the overlay codes keep
                // their raw two-byte values.
                return;
            }
            int last = 0;
            // The land entry holds the heights, then the tile ids, each run-length coded.
            byte landData[] = ArchiveReader.readEntry(s + StringTable.instance.get(11099), 0, primaryData);
            if(landData == null && fallbackData != null) {
                landData = ArchiveReader.readEntry(s + StringTable.instance.get(11099), 0, fallbackData);
            }
            // Missing or empty land data zeroes only heights and tile ids, and the map entry is
            // still read below.
            if(landData == null || landData.length <= 0) {
                for(int i = 0; i < 2304; i++) {
                    heights[quadrant][i] = 0;
                    tileIds[quadrant][i] = 0;
                }

            } else {
                int pos = 0;
                // Run-length decode: bytes 20, 131 give 20 followed by three more 20s. Runs are
                // not clipped at 2304. A run past the last cell would throw
                // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
                for(int i = 0; i < 2304; ) {
                    int value = landData[pos++] & 0xff;
                    if(value < 128) {
                        heights[quadrant][i++] = (byte) value;
                        last = value;
                    }
                    if(value >= 128) {
                        for(int n = 0; n < value - 128; n++) {
                            heights[quadrant][i++] = (byte) last;
                        }

                    }
                }

                // heights are stored as running deltas
                int height = 64;
                // The sum parses as (height + delta) & 0x7f, so the total wraps within 0..127 and
                // is stored doubled. From 64, a delta of 3 gives 67, stored as 134, which
                // getVertexHeight returns as 402. The inner loop walks along x for one y and
                // carries the total into the next row.
                for(int i = 0; i < 48; i++) {
                    for(int j = 0; j < 48; j++) {
                        height = height + heights[quadrant][i + j * 48] & 0x7f;
                        heights[quadrant][i + j * 48] = (byte) (height * 2);
                    }

                }

                last = 0;
                for(int i = 0; i < 2304; ) {
                    int value = landData[pos++] & 0xff;
                    if(value < 128) {
                        tileIds[quadrant][i++] = (byte) value;
                        last = value;
                    }
                    if(value >= 128) {
                        for(int n = 0; n < value - 128; n++) {
                            tileIds[quadrant][i++] = (byte) last;
                        }

                    }
                }

                // Tile ids repeat the running-sum scheme from 35. A first delta of 0 keeps 35,
                // stored as 70, so that cell uses palette entry 70.
                int color = 35;
                for(int i = 0; i < 48; i++) {
                    for(int j = 0; j < 48; j++) {
                        color = color + tileIds[quadrant][i + j * 48] & 0x7f;
                        tileIds[quadrant][i + j * 48] = (byte) (color * 2);
                    }

                }

            }
            // The map entry holds walls, overlays, roofs, types and directions, in that order.
            byte mapData[] = ArchiveReader.readEntry(s + StringTable.instance.get(11104), 0, auxData);
            if(mapData == null && auxFallbackData != null) {
                mapData = ArchiveReader.readEntry(s + StringTable.instance.get(11104), 0, auxFallbackData);
            }
            // A missing map entry is not survivable. The throw goes to the handler below, which
            // resets the whole quadrant.
            if(mapData == null || mapData.length == 0) {
                throw new IOException();
            }
            int pos = 0;
            for(int i = 0; i < 2304; i++) {
                verticalWalls[quadrant][i] = mapData[pos++];
            }

            for(int i = 0; i < 2304; i++) {
                horizontalWalls[quadrant][i] = mapData[pos++];
            }

            // The first overlay plane gives codes 0..255, which fall in the first diagonal-wall
            // range.
            for(int i = 0; i < 2304; i++) {
                overlayCodes[quadrant][i] = mapData[pos++] & 0xff;
            }

            // The second plane overrides any cell with a nonzero byte to value + 12000. For
            // example, 5 becomes 12005, which rebuildRegion reads as wall type 12005 - 12001 = 4
            // on the other diagonal.
            for(int i = 0; i < 2304; i++) {
                int value = mapData[pos++] & 0xff;
                if(value > 0) {
                    overlayCodes[quadrant][i] = value + 12000;
                }
            }

            // Here a run byte writes zeros instead of repeating the last value. cellDirections
            // below uses the same rule.
            for(int i = 0; i < 2304; ) {
                int value = mapData[pos++] & 0xff;
                if(value < 128) {
                    roofIds[quadrant][i++] = (byte) value;
                } else {
                    for(int n = 0; n < value - 128; n++) {
                        roofIds[quadrant][i++] = 0;
                    }
                }
            }
            // Cell types repeat the last literal, as heights and tile ids do, unlike the roof and
            // direction runs that write zeros.
            int lastType = 0;
            for(int i = 0; i < 2304; ) {
                int value = mapData[pos++] & 0xff;
                if(value < 128) {
                    cellTypes[quadrant][i++] = (byte) value;
                    lastType = value;
                } else {
                    for(int n = 0; n < value - 128; n++) {
                        cellTypes[quadrant][i++] = (byte) lastType;
                    }
                }
            }
            for(int i = 0; i < 2304; ) {
                int value = mapData[pos++] & 0xff;
                if(value < 128) {
                    cellDirections[quadrant][i++] = (byte) value;
                } else {
                    for(int n = 0; n < value - 128; n++) {
                        cellDirections[quadrant][i++] = 0;
                    }
                }
            }

            // The object entry is optional and is read only from auxData. A literal v sets code v
            // + 48000, and a byte of 128 or more skips value - 128 cells without touching them.
            // Example: 3 gives 48003, which buildOverlayObjects treats as object id 2.
            byte objectData[] = ArchiveReader.readEntry(s + StringTable.instance.get(11109), 0, auxData);
            if(objectData != null && objectData.length > 0) {
                int objectPos = 0;
                for(int i = 0; i < 2304; ) {
                    int value = objectData[objectPos++] & 0xff;
                    if(value < 128) {
                        overlayCodes[quadrant][i++] = value + 48000;
                    } else {
                        i += value - 128;
                    }
                }

            }
            return;
        } catch(IOException e) {
            // Default contents for a quadrant that failed to load. Every array is zeroed except
            // cell types on planes 0 and 3.
            for(int i = 0; i < 2304; i++) {
                heights[quadrant][i] = 0;
                tileIds[quadrant][i] = 0;
                verticalWalls[quadrant][i] = 0;
                horizontalWalls[quadrant][i] = 0;
                overlayCodes[quadrant][i] = 0;
                roofIds[quadrant][i] = 0;
                cellTypes[quadrant][i] = 0;
                // -6 is stored as a byte and reads back as 250 through getCellType's & 0xff.
                // markCoastCells later rewrites such cells to 2 or 9.
                if (plane == 0) {
                    cellTypes[quadrant][i] = -6;
                }

                if (plane == 3) {
                    cellTypes[quadrant][i] = 8;
                }

                cellDirections[quadrant][i] = 0;
            }
        }
    }

    /**
     * Converts global tile coordinates to a quadrant and local index. (50, 10) is quadrant 1 at
     * local (2, 10), index 2 * 48 + 10 = 106. Returns the unsigned id, or 0 outside the map.
     */
    public final int getTileId(int tileX, int tileY) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            // the map is held as four 48x48 sectors
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            return tileIds[quadrant][tileX * 48 + tileY] & 0xff;
        } else {
            return 0;
        }
    }

    /**
     * The plane argument is not read, so the value comes from whichever plane loadTileData filled
     * last. The & 0xff makes it 0..255, so a stored -6 comes back as 250.
     */
    public final int getCellType(int tileX, int tileY, int plane) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            return cellTypes[quadrant][tileX * 48 + tileY] & 0xff;
        } else {
            return 0;
        }
    }

    /**
     * Unsigned wall type on the low-x edge from (tileX, tileY) to (tileX, tileY+1), or 0 for none.
     * Callers subtract 1 to index TileTable.
     */
    public final int getVerticalWall(int tileX, int tileY) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            return verticalWalls[quadrant][tileX * 48 + tileY] & 0xff;
        } else {
            return 0;
        }
    }

    /**
     * Returns the stored int unchanged, so every code range up to 59999 comes through. Returns 0
     * outside the map.
     */
    public final int getOverlayCode(int tileX, int tileY) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            return overlayCodes[quadrant][tileX * 48 + tileY];
        } else {
            return 0;
        }
    }

    /**
     * The byte is returned as stored, without the & 0xff that getTileId applies. Callers test it
     * with > 0.
     */
    public final int getRoofId(int tileX, int tileY) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            return roofIds[quadrant][tileX * 48 + tileY];
        } else {
            return 0;
        }
    }

    /**
     * cellFlags is a plain 96x96 array, so no quadrant mapping is needed. Out-of-range cells read
     * as 0, meaning unblocked.
     */
    public final int getCellFlags(int tileX, int tileY) {
        if(tileX >= 0 && tileY >= 0 && tileX < mapSize && tileY < gridSize) {
            return cellFlags[tileX][tileY];
        } else {
            return 0;
        }
    }

    /**
     * Stored heights are doubled running totals, and tripling gives the world height: a stored 134
     * returns 402. Out-of-range corners read 0.
     */
    public final int getVertexHeight(int tileX, int tileY) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            return (heights[quadrant][tileX * 48 + tileY] & 0xff) * 3;
        } else {
            return 0;
        }
    }

    /**
     * Returns the signed direction byte. The object flag methods act on 0, 2, 4 and 6, and
     * buildOverlayObjects rotates by dir * 32.
     */
    public final int getDirection(int tileX, int tileY) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            return cellDirections[quadrant][tileX * 48 + tileY];
        } else {
            return 0;
        }
    }

    /**
     * True only if all four cells sharing vertex (x, y) are nonzero. hasRoofNear is true if any
     * one of them is.
     */
    public final boolean isFullyCovered(int x, int y) {
        return getRoofId(x, y) > 0 && getRoofId(x - 1, y) > 0 && getRoofId(x - 1, y - 1) > 0 && getRoofId(x, y - 1) > 0;
    }

    /**
     * Paints the 3x3 minimap pixels of cell (x, y), split by a diagonal. With diagonal 0, colour A
     * fills the six top-left pixels and B the three lower-right ones. With diagonal 1, B takes the
     * six top-right pixels and A the three lower-left. Any other diagonal value draws nothing.
     */
    public final void shadeCell(int x, int y, int diagonal, int colorA, int colorB) {
        int px = x * 3;
        int py = y * 3;
        int rgbA = scene.resolveColor(colorA);
        int rgbB = scene.resolveColor(colorB);
        // half brightness for the minimap
        int darkA = rgbA >> 1 & 0x7f7f7f;
        // (rgb >> 1) & 0x7f7f7f halves each channel without spilling a bit into the next byte.
        // 0xFF8040 becomes 0x7F4020.
        int darkB = rgbB >> 1 & 0x7f7f7f;
        if(diagonal == 0) {
            renderer.drawHLine(px, py, 3, darkA);
            renderer.drawHLine(px, py + 1, 2, darkA);
            renderer.drawHLine(px, py + 2, 1, darkA);
            renderer.drawHLine(px + 2, py + 1, 1, darkB);
            renderer.drawHLine(px + 1, py + 2, 2, darkB);
        } else if(diagonal == 1) {
            renderer.drawHLine(px, py, 3, darkB);
            renderer.drawHLine(px + 1, py + 1, 2, darkB);
            renderer.drawHLine(px + 2, py + 2, 1, darkB);
            renderer.drawHLine(px, py + 1, 1, darkA);
            renderer.drawHLine(px, py + 2, 2, darkA);
        }
    }

    public final boolean hasRoofNear(int x, int y) {
        return getRoofId(x, y) > 0 || getRoofId(x - 1, y) > 0 || getRoofId(x - 1, y - 1) > 0 || getRoofId(x, y - 1) > 0;
    }

    /**
     * Records a wall at (x, y) only when TileTable.wallBlocking[type] is 1. Direction 0 sets bit 1
     * and mirrors it as bit 4 on the cell at y-1. Direction 1 sets bit 2 and mirrors it as bit 8
     * on x-1. Directions 2 and 3 set the diagonal bits 0x10 and 0x20. Coordinates must be within
     * 0..94, or nothing happens.
     */
    public final void setWallFlags(int x, int y, int dir, int type) {
        if(x >= 0 && y >= 0 && x < 95 && y < 95) {
            if(TileTable.wallBlocking[type] == 1) {
                if(dir == 0) {
                    cellFlags[x][y] |= 1;
                    if(y > 0) {
                        setCellFlag(x, y - 1, 4);
                    }
                } else if(dir == 1) {
                    cellFlags[x][y] |= 2;
                    if(x > 0) {
                        setCellFlag(x - 1, y, 8);
                    }
                } else if(dir == 2) {
                    cellFlags[x][y] |= 0x10;
                } else if(dir == 3) {
                    cellFlags[x][y] |= 0x20;
                }
                // Reshades the ground vertices around the cell from the new flags, so the chunk
                // mesh reflects the wall.
                updateRegionFlags(x, y, 1, 1);
            }
        }
    }

    /**
     * Undoes setWallFlags when given the same position, direction and type. A type that does not
     * block leaves every bit as it is.
     */
    public final void clearWallFlags(int x, int y, int dir, int type) {
        if(x >= 0 && y >= 0 && x < 95 && y < 95) {
            if(TileTable.wallBlocking[type] == 1) {
                if(dir == 0) {
                    // Each mask is 0xffff minus one bit: 0xfffe clears bit 1, 0xfffd bit 2, 0xffef
                    // bit 0x10 and 0xffdf bit 0x20.
                    cellFlags[x][y] &= 0xfffe;
                    if(y > 0) {
                        clearCellFlag(x, y - 1, 4);
                    }
                } else if(dir == 1) {
                    cellFlags[x][y] &= 0xfffd;
                    if(x > 0) {
                        clearCellFlag(x - 1, y, 8);
                    }
                } else if(dir == 2) {
                    cellFlags[x][y] &= 0xffef;
                } else if(dir == 3) {
                    cellFlags[x][y] &= 0xffdf;
                }
                updateRegionFlags(x, y, 1, 1);
            }
        }
    }

    /**
     * Exact inverse of setObjectFlags. It must see the same direction and id, or it clears a
     * different footprint.
     */
    public final void clearObjectFlags(int x, int y, int id) {
        if(x >= 0 && y >= 0 && x < 95 && y < 95) {
            // Only object types 1 and 2 ever set flags, so other types have nothing to clear.
            if(TileTable.objectType[id] == 1 || TileTable.objectType[id] == 2) {
                int dir = getDirection(x, y);
                int width;
                int height;
                // The footprint rotates with the direction. A 2x1 object facing direction 2 covers
                // one column and two rows.
                if(dir != 0 && dir != 4) {
                    height = TileTable.objectWidth[id];
                    width = TileTable.objectHeight[id];
                } else {
                    width = TileTable.objectWidth[id];
                    height = TileTable.objectHeight[id];
                }
                for(int tx = x; tx < x + width; tx++) {
                    for(int ty = y; ty < y + height; ty++) {
                        // The masks match setObjectFlags bit for bit: 0xffbf clears 0x40, 0xfffd
                        // clears 2, 0xfffb clears 4, 0xfff7 clears 8 and 0xfffe clears 1. The
                        // neighbour's mirrored bit is cleared too.
                        if(TileTable.objectType[id] == 1) {
                            cellFlags[tx][ty] &= 0xffbf;
                        } else if(dir == 0) {
                            cellFlags[tx][ty] &= 0xfffd;
                            if(tx > 0) {
                                clearCellFlag(tx - 1, ty, 8);
                            }
                        } else if(dir == 2) {
                            cellFlags[tx][ty] &= 0xfffb;
                            if(ty < 95) {
                                clearCellFlag(tx, ty + 1, 1);
                            }
                        } else if(dir == 4) {
                            cellFlags[tx][ty] &= 0xfff7;
                            if(tx < 95) {
                                clearCellFlag(tx + 1, ty, 2);
                            }
                        } else if(dir == 6) {
                            cellFlags[tx][ty] &= 0xfffe;
                            if(ty > 0) {
                                clearCellFlag(tx, ty - 1, 4);
                            }
                        }
                    }
                }
                updateRegionFlags(x, y, width, height);
            }
        }
    }

    /**
     * Three-valued, so an untyped cell (-1) differs from both kinds of typed cell. The result is 1
     * when the type's tileType is 2 and 0 for any other typed cell.
     */
    public final int isSolidAt(int x, int y, int plane) {
        int type = getCellType(x, y, plane);
        if(type == 0) {
            return -1;
        } else {
            return TileTable.tileType[type - 1] != 2 ? 0 : 1;
        }
    }

    /**
     * Breadth-first search from (x1, y1) to any cell in the rectangle x2..x3 by y2..y3, using
     * xPoints and yPoints as a circular queue whose capacity is their length. On success the same
     * arrays are overwritten with the route, and the number of points is returned. If the queue
     * empties first, the result is -1. If the start lies in the rectangle, the result is 1 with
     * the start as the only point.
     */
    public final int findPath(int x1, int y1, int x2, int y2, int x3, int y3, int xPoints[], int yPoints[], boolean besideTarget) {
        // pathVisits is reset on every call, so no marks carry over between searches.
        for(int i = 0; i < 96; i++) {
            for(int k = 0; k < 96; k++) {
                pathVisits[i][k] = 0;
            }
        }

        int head = 0;
        int tail = 0;
        int x = x1;
        int y = y1;
        // 99 is just a nonzero mark, so the start is never queued again. The walk back stops on
        // reaching the start and never steps by this value.
        pathVisits[x1][y1] = 99;
        xPoints[0] = x1;
        tail++;
        yPoints[0] = y1;
        int size = xPoints.length;
        int found = 0;
        // head == tail means the queue is empty. The target test runs when a cell is taken from
        // the queue, not when it is added.
        while(head != tail) {
            x = xPoints[head];
            y = yPoints[head];
            head = (head + 1) % size;
            if(x >= x2 && x <= x3 && y >= y2 && y <= y3) {
                found = 1;
                break;
            }
            // With besideTarget, the search also succeeds from a cell beside the rectangle, if the
            // edge bit on the target cell facing this one is clear. Only that edge bit is checked,
            // not the 0x40 block bit, and the cell returned is the one outside the rectangle.
            if(besideTarget) {
                // Example: from (6, 7) with a target of x 5..5, y 7..7, success needs bit 8 clear
                // on (5, 7), which is the wall between the two cells. The route then ends at (6,
                // 7).
                if(x > 0 && x - 1 >= x2 && x - 1 <= x3 && y >= y2 && y <= y3 && (cellFlags[x - 1][y] & 8) == 0) {
                    found = 1;
                    break;
                }
                if(x < 95 && x + 1 >= x2 && x + 1 <= x3 && y >= y2 && y <= y3 && (cellFlags[x + 1][y] & 2) == 0) {
                    found = 1;
                    break;
                }
                if(y > 0 && x >= x2 && x <= x3 && y - 1 >= y2 && y - 1 <= y3 && (cellFlags[x][y - 1] & 4) == 0) {
                    found = 1;
                    break;
                }
                if(y < 95 && x >= x2 && x <= x3 && y + 1 >= y2 && y + 1 <= y3 && (cellFlags[x][y + 1] & 1) == 0) {
                    found = 1;
                    break;
                }
            }
            // A step to x-1 is refused when that cell has bit 8 (its high-x wall, between the two
            // cells), either diagonal or the block bit: 8 | 0x70 = 0x78. The mark 2 means the way
            // back is +x. Bit 0x80 appears in no mask, so it never blocks.
            if(x > 0 && pathVisits[x - 1][y] == 0 && (cellFlags[x - 1][y] & 0x78) == 0) {
                xPoints[tail] = x - 1;
                yPoints[tail] = y;
                tail = (tail + 1) % size;
                pathVisits[x - 1][y] = 2;
            }
            // 0x72 is the target's low-x wall (bit 2) plus 0x70. Mark 8 means the way back is -x.
            if(x < 95 && pathVisits[x + 1][y] == 0 && (cellFlags[x + 1][y] & 0x72) == 0) {
                xPoints[tail] = x + 1;
                yPoints[tail] = y;
                tail = (tail + 1) % size;
                pathVisits[x + 1][y] = 8;
            }
            // 0x74 is the target's high-y wall (bit 4) plus 0x70. Mark 1 means the way back is +y.
            if(y > 0 && pathVisits[x][y - 1] == 0 && (cellFlags[x][y - 1] & 0x74) == 0) {
                xPoints[tail] = x;
                yPoints[tail] = y - 1;
                tail = (tail + 1) % size;
                pathVisits[x][y - 1] = 1;
            }
            // 0x71 is the target's low-y wall (bit 1) plus 0x70. Mark 4 means the way back is -y.
            if(y < 95 && pathVisits[x][y + 1] == 0 && (cellFlags[x][y + 1] & 0x71) == 0) {
                xPoints[tail] = x;
                yPoints[tail] = y + 1;
                tail = (tail + 1) % size;
                pathVisits[x][y + 1] = 4;
            }
            // A diagonal step needs both orthogonal steps open as tested above, plus the diagonal
            // cell free of its two facing walls: 0x7c is 4 | 8 | 0x70. Mark 3 = 2 | 1 steps back
            // +x and +y.
            if(x > 0 && y > 0 && (cellFlags[x][y - 1] & 0x74) == 0 && (cellFlags[x - 1][y] & 0x78) == 0 && (cellFlags[x - 1][y - 1] & 0x7c) == 0 && pathVisits[x - 1][y - 1] == 0) {
                xPoints[tail] = x - 1;
                yPoints[tail] = y - 1;
                tail = (tail + 1) % size;
                pathVisits[x - 1][y - 1] = 3;
            }
            // Up-right diagonal: 0x76 is 2 | 4 | 0x70, and mark 9 = 8 | 1 steps back -x and +y.
            if(x < 95 && y > 0 && (cellFlags[x][y - 1] & 0x74) == 0 && (cellFlags[x + 1][y] & 0x72) == 0 && (cellFlags[x + 1][y - 1] & 0x76) == 0 && pathVisits[x + 1][y - 1] == 0) {
                xPoints[tail] = x + 1;
                yPoints[tail] = y - 1;
                tail = (tail + 1) % size;
                pathVisits[x + 1][y - 1] = 9;
            }
            // Down-left diagonal: 0x79 is 1 | 8 | 0x70, and mark 6 = 2 | 4 steps back +x and -y.
            if(x > 0 && y < 95 && (cellFlags[x][y + 1] & 0x71) == 0 && (cellFlags[x - 1][y] & 0x78) == 0 && (cellFlags[x - 1][y + 1] & 0x79) == 0 && pathVisits[x - 1][y + 1] == 0) {
                xPoints[tail] = x - 1;
                yPoints[tail] = y + 1;
                tail = (tail + 1) % size;
                pathVisits[x - 1][y + 1] = 6;
            }
            // Down-right diagonal: 0x73 is 1 | 2 | 0x70, and mark 12 = 8 | 4 steps back -x and -y.
            if(x < 95 && y < 95 && (cellFlags[x][y + 1] & 0x71) == 0 && (cellFlags[x + 1][y] & 0x72) == 0 && (cellFlags[x + 1][y + 1] & 0x73) == 0 && pathVisits[x + 1][y + 1] == 0) {
                xPoints[tail] = x + 1;
                yPoints[tail] = y + 1;
                tail = (tail + 1) % size;
                pathVisits[x + 1][y + 1] = 12;
            }
        }
        if(found == 0) {
            return -1;
        }
        // walk back to the start, keeping only the turning points
        int count = 0;
        // xPoints[0] is the cell where the search stopped, which with besideTarget lies outside
        // the rectangle. The start itself is never written. Example: from (10, 10) to (13, 10) on
        // open ground, each cell on the way is reached by a +x step and marked 8, so the result is
        // one point, (13, 10).
        xPoints[0] = x;
        count++;
        yPoints[0] = y;
        int lastDir;
        int dir = lastDir = pathVisits[x][y];
        while(x != x1 || y != y1) {
            // A point is recorded only where the stored step changes, so the list runs from the
            // end toward the start, holding each turning cell.
            if(dir != lastDir) {
                lastDir = dir;
                xPoints[count] = x;
                yPoints[count++] = y;
            }
            // The marks combine one x bit and one y bit at most, so a single step moves up to one
            // cell on each axis.
            if((dir & 2) != 0) {
                x++;
            } else if((dir & 8) != 0) {
                x--;
            }
            if((dir & 1) != 0) {
                y++;
            } else if((dir & 4) != 0) {
                y--;
            }
            dir = pathVisits[x][y];
        }

        return count;
    }

    /**
     * Interpolates the ground height at world (x, y) from the four corner heights of its tile,
     * split into two triangles along fracX + fracY = 128. Example: corner heights 0 at (tileX,
     * tileY), 128 at +x and 64 at +y, with fracX = fracY = 32. That point lies in the first
     * triangle and gives 0 + 32 * 128 / 128 + 32 * 64 / 128 = 48.
     */
    public final int getHeightAt(int x, int y) {
        int tileX = x >> 7;
        int tileY = y >> 7;
        int fracX = x & 127;
        int fracY = y & 127;
        // Tile 95 is refused because its +1 corners would fall outside the map. Negative world
        // coordinates shift to negative tiles and also return 0.
        if(tileX < 0 || tileY < 0 || tileX >= 95 || tileY >= 95) {
            return 0;
        }
        if(fracX <= 128 - fracY) {
            int base = getVertexHeight(tileX, tileY);
            int dx = getVertexHeight(tileX + 1, tileY) - base;
            int dy = getVertexHeight(tileX, tileY + 1) - base;
            return base + (fracX * dx) / 128 + (fracY * dy) / 128;
        }
        // The second triangle is measured from the opposite corner (tileX+1, tileY+1), with both
        // fractions mirrored.
        int base = getVertexHeight(tileX + 1, tileY + 1);
        int dx = getVertexHeight(tileX, tileY + 1) - base;
        int dy = getVertexHeight(tileX + 1, tileY) - base;
        fracX = 128 - fracX;
        fracY = 128 - fracY;
        return base + (fracX * dx) / 128 + (fracY * dy) / 128;
    }

    /**
     * Places a copy of an object model for each code 48001..59999 in cells 0..93, sets its
     * collision bits and centres it on its footprint at ground height. Footprint cells other than
     * the anchor that carry the same object code are zeroed in overlayCodes. The loops visit those
     * cells later, so a multi-cell object is placed once.
     */
    public final void buildOverlayObjects(PolyModel models[]) {
        for(int i = 0; i < 94; i++) {
            for(int j = 0; j < 94; j++) {
                if(getOverlayCode(i, j) > 48000 && getOverlayCode(i, j) < 60000) {
                    int id = getOverlayCode(i, j) - 48001;
                    int dir = getDirection(i, j);
                    int width;
                    int height;
                    if(dir != 0 && dir != 4) {
                        height = TileTable.objectWidth[id];
                        width = TileTable.objectHeight[id];
                    } else {
                        width = TileTable.objectWidth[id];
                        height = TileTable.objectHeight[id];
                    }
                    setObjectFlags(i, j, id);
                    PolyModel model = models[TileTable.objectModel[id]].copy(false, true, false, false);
                    // The centre is the midpoint of the footprint in world units. i = 10 with
                    // width 2 gives (10 + 10 + 2) * 128 / 2 = 1408, the edge between tiles 10 and
                    // 11.
                    int centerX = (i + i + width) * 128 / 2;
                    int centerY = (j + j + height) * 128 / 2;
                    // Height is negated because up is negative y throughout this class, as in the
                    // ground vertices.
                    model.place(centerX, -getHeightAt(centerX, centerY), centerY);
                    model.rotate(0, getDirection(i, j) * 32, 0);
                    scene.addModel(model);
                    model.setLight(48, 48, -50, -10, -50);
                    if(width > 1 || height > 1) {
                        for(int x = i; x < i + width; x++) {
                            for(int y = j; y < j + height; y++) {
                                // Only cells holding this same object id are cleared. A different
                                // code inside the footprint is kept and placed on its own.
                                if((x > i || y > j) && getOverlayCode(x, y) - 48001 == id) {
                                    int tileX = x;
                                    int tileY = y;
                                    int quadrant = 0;
                                    if(tileX >= 48 && tileY < 48) {
                                        quadrant = 1;
                                        tileX -= 48;
                                    } else if(tileX < 48 && tileY >= 48) {
                                        quadrant = 2;
                                        tileY -= 48;
                                    } else if(tileX >= 48 && tileY >= 48) {
                                        quadrant = 3;
                                        tileX -= 48;
                                        tileY -= 48;
                                    }
                                    overlayCodes[quadrant][tileX * 48 + tileY] = 0;
                                }
                            }

                        }

                    }
                }
            }

        }

    }

    /**
     * Adds one upright quad between corners (x1, y1) and (x2, y2), from cornerHeights up by
     * TileTable.wallHeight[type], with front and back textures from TileTable. Both end vertices
     * of the ground chunks are first shaded 40.
     */
    public final void addTileQuad(PolyModel model, int type, int x1, int y1, int x2, int y2) {
        setChunkColor(x1, y1, 40);
        setChunkColor(x2, y2, 40);
        int height = TileTable.wallHeight[type];
        int frontTexture = TileTable.wallFrontTexture[type];
        int backTexture = TileTable.wallBackTexture[type];
        int px1 = x1 * tileSize;
        int pz1 = y1 * tileSize;
        int px2 = x2 * tileSize;
        int pz2 = y2 * tileSize;
        int v0 = model.addVertex(px1, -cornerHeights[x1][y1], pz1);
        int v1 = model.addVertex(px1, -cornerHeights[x1][y1] - height, pz1);
        int v2 = model.addVertex(px2, -cornerHeights[x2][y2] - height, pz2);
        int v3 = model.addVertex(px2, -cornerHeights[x2][y2], pz2);
        int vertices[] = {
            v0, v1, v2, v3
        };
        int face = model.addFace(4, vertices, frontTexture, backTexture);
        // Wall type 5 faces are tagged 30000 + type, for example 30007 for type 7. Every other
        // face gets tag 0.
        if(TileTable.wallType[type] == 5) {
            model.faceTags[face] = 30000 + type;
        } else {
            model.faceTags[face] = 0;
        }
    }

    /**
     * Rebuilds the plane with terrain. For plane 0 it also builds planes 1 and 2 on top without
     * terrain. Each rebuildRegion call loads its own plane into the shared arrays, so the four
     * loadTileData calls afterwards put plane 0 back for later getter calls.
     */
    public final void refreshTileAt(int x, int y, int plane) {
            clearModelCache();
            // (x + 24) / 48 picks the sector pair around x. x = 100 gives 124 / 48 = 2, so sectors
            // 1 and 2 along x fill the low and high quadrants.
            int sectorX = (x + 24) / 48;
            int sectorY = (y + 24) / 48;
            rebuildRegion(x, y, plane, true);
            if(plane == 0) {
                rebuildRegion(x, y, 1, false);
                rebuildRegion(x, y, 2, false);
                loadTileData(sectorX - 1, sectorY - 1, plane, 0);
                loadTileData(sectorX, sectorY - 1, plane, 1);
                loadTileData(sectorX - 1, sectorY, plane, 2);
                loadTileData(sectorX, sectorY, plane, 3);
                markCoastCells();
            }
    }

    /**
     * Drops every ground, wall and roof chunk reference and, when autoRebuild is set, clears the
     * scene. System.gc then asks the JVM to collect what was released.
     */
    public final void clearModelCache() {
            if(autoRebuild) {
                scene.clear();
            }
            for(int j = 0; j < 64; j++) {
                chunkModels[j] = null;
                for(int k = 0; k < 4; k++) {
                    layerModels[k][j] = null;
                }

                for(int l = 0; l < 4; l++) {
                    overlayModels[l][j] = null;
                }
            }
            System.gc();
    }

    /**
     * Rewrites every cell of type 250 on the loaded plane. It becomes 9 on the quadrant seam (i or
     * j equal to 47) when the cell across the seam is neither 250 nor 2, and 2 otherwise. The scan
     * runs upward in i and j, so the cell across the seam is read before it is itself rewritten.
     */
    public final void markCoastCells() {
        for(int i = 0; i < 96; i++) {
            for(int j = 0; j < 96; j++) {
                if(getCellType(i, j, 0) == 250) {
                    // The i == 47 test is checked first. A corner cell at (47, 47) only reaches
                    // the j test when the i test fails.
                    if(i == 47 && getCellType(i + 1, j, 0) != 250 && getCellType(i + 1, j, 0) != 2) {
                        setCellType(i, j, 9);
                    } else if(j == 47 && getCellType(i, j + 1, 0) != 250 && getCellType(i, j + 1, 0) != 2) {
                        setCellType(i, j, 9);
                    } else {
                        setCellType(i, j, 2);
                    }
                }
            }
        }
    }

    /**
     * Marks both end corners of a wall by adding 80000 plus the wall height. A corner already at
     * 80000 or more is left alone, so where walls meet only the first raise counts. Ground 90 with
     * height 192 becomes 80282.
     */
    public final void raiseWallEnds(int type, int x1, int y1, int x2, int y2) {
        int height = TileTable.wallHeight[type];
        if(cornerHeights[x1][y1] < 80000) {
            cornerHeights[x1][y1] += 80000 + height;
        }
        if(cornerHeights[x2][y2] < 80000) {
            cornerHeights[x2][y2] += 80000 + height;
        }
    }

    /**
     * With withTerrain it rebuilds the ground mesh, minimap, cellFlags and cornerHeights for this
     * plane; without it, only walls and roofs. A call without terrain needs chunkModels from an
     * earlier call with terrain, because addTileQuad shades vertices in those models.
     */
    public final void rebuildRegion(int x, int y, int plane, boolean withTerrain) {
        // Same sector choice as refreshTileAt: the four loads fill quadrants 0 to 3 with the
        // sectors around (x, y).
        int sectorX = (x + 24) / 48;
        int sectorY = (y + 24) / 48;
        loadTileData(sectorX - 1, sectorY - 1, plane, 0);
        loadTileData(sectorX, sectorY - 1, plane, 1);
        loadTileData(sectorX - 1, sectorY, plane, 2);
        loadTileData(sectorX, sectorY, plane, 3);
        // 250-typed cells are resolved before any colour or flag below reads the types.
        markCoastCells();
        // Created once and reused by every later build, cleared before each pass.
        if(terrainModel == null) {
            terrainModel = new PolyModel(18688, 18688, true, true, false, false, true);
        }
        if(withTerrain) {
            // The renderer is cleared only in terrain builds, and every minimap drawing below is
            // also limited to those builds.
            renderer.clear();
            // Collision bits are rebuilt from scratch for this plane. Walls and tile blocking are
            // added below, and objects come later through setObjectFlags.
            for(int i = 0; i < 96; i++) {
                for(int j = 0; j < 96; j++) {
                    cellFlags[i][j] = 0;
                }

            }

            PolyModel polymodel = terrainModel;
            // Vertices go into an empty model in the order i * 96 + j, and the ground faces below
            // index them that way.
            polymodel.clear();
            for(int i = 0; i < 96; i++) {
                for(int j = 0; j < 96; j++) {
                    // A corner touching any cell whose tileType is 4 is placed at height 0 instead
                    // of its stored height.
                    int h = -getVertexHeight(i, j);
                    if(getCellType(i, j, plane) > 0 && TileTable.tileType[getCellType(i, j, plane) - 1] == 4) {
                        h = 0;
                    }
                    if(getCellType(i - 1, j, plane) > 0 && TileTable.tileType[getCellType(i - 1, j, plane) - 1] == 4) {
                        h = 0;
                    }
                    if(getCellType(i, j - 1, plane) > 0 && TileTable.tileType[getCellType(i, j - 1, plane) - 1] == 4) {
                        h = 0;
                    }
                    if(getCellType(i - 1, j - 1, plane) > 0 && TileTable.tileType[getCellType(i - 1, j - 1, plane) - 1] == 4) {
                        h = 0;
                    }
                    // The random shade is (int)(random * 10) - 5, which ranges over -5 to 4.
                    polymodel.setVertexShade(polymodel.addVertex(i * 128, h, j * 128), (int) (Math.random() * 10D) - 5);
                }

            }

            for(int i = 0; i < 95; i++) {
                for(int j = 0; j < 95; j++) {
                    // Both halves default to the palette entry of the tile id. Planes 1 and 2 use
                    // noModel instead, so only cells with a type draw there.
                    int tileId = getTileId(i, j);
                    int colorA = palette[tileId];
                    int colorB = colorA;
                    int baseColor = colorA;
                    int diagonal = 0;
                    if(plane == 1 || plane == 2) {
                        colorA = noModel;
                        colorB = noModel;
                        baseColor = noModel;
                    }
                    if(getCellType(i, j, plane) > 0) {
                        int type = getCellType(i, j, plane);
                        int kind = TileTable.tileType[type - 1];
                        int solid = isSolidAt(i, j, plane);
                        // A typed cell takes TileTable.tileColor of its type for both halves. Kind
                        // 4 overrides that with 1, or with 31 for type 12.
                        colorA = colorB = TileTable.tileColor[type - 1];
                        if(kind == 4) {
                            colorA = 1;
                            colorB = 1;
                            if(type == 12) {
                                colorA = 31;
                                colorB = 31;
                            }
                        }
                        // Kind 5 cells carrying a diagonal wall code (1..23999) take a neighbour's
                        // colour on one half, so the cell splits along the diagonal.
                        if(kind == 5) {
                            if(getOverlayCode(i, j) > 0 && getOverlayCode(i, j) < 24000) {
                                // getTileColorOr falls back to baseColor for a neighbour without a
                                // type. On planes 1 and 2 that fallback is noModel, so such a
                                // neighbour does not count. The first matching case decides the
                                // colour and the diagonal.
                                if(getTileColorOr(i - 1, j, plane, baseColor) != noModel && getTileColorOr(i, j - 1, plane, baseColor) != noModel) {
                                    colorA = getTileColorOr(i - 1, j, plane, baseColor);
                                    diagonal = 0;
                                } else if(getTileColorOr(i + 1, j, plane, baseColor) != noModel && getTileColorOr(i, j + 1, plane, baseColor) != noModel) {
                                    colorB = getTileColorOr(i + 1, j, plane, baseColor);
                                    diagonal = 0;
                                } else if(getTileColorOr(i + 1, j, plane, baseColor) != noModel && getTileColorOr(i, j - 1, plane, baseColor) != noModel) {
                                    colorB = getTileColorOr(i + 1, j, plane, baseColor);
                                    diagonal = 1;
                                } else if(getTileColorOr(i - 1, j, plane, baseColor) != noModel && getTileColorOr(i, j + 1, plane, baseColor) != noModel) {
                                    colorA = getTileColorOr(i - 1, j, plane, baseColor);
                                    diagonal = 1;
                                }
                            }
                        } else if(kind != 2 || getOverlayCode(i, j) > 0 && getOverlayCode(i, j) < 24000) {
                            // Other kinds, and kind 2 only under a diagonal wall, split where
                            // solidity changes. If the -x and -y neighbours both differ from this
                            // cell, half A returns to baseColor with diagonal 0. The other three
                            // corner pairs follow the same pattern, and baseColor is the palette
                            // or noModel value from before the type applied.
                            if(isSolidAt(i - 1, j, plane) != solid && isSolidAt(i, j - 1, plane) != solid) {
                                colorA = baseColor;
                                diagonal = 0;
                            } else if(isSolidAt(i + 1, j, plane) != solid && isSolidAt(i, j + 1, plane) != solid) {
                                colorB = baseColor;
                                diagonal = 0;
                            } else if(isSolidAt(i + 1, j, plane) != solid && isSolidAt(i, j - 1, plane) != solid) {
                                colorB = baseColor;
                                diagonal = 1;
                            } else if(isSolidAt(i - 1, j, plane) != solid && isSolidAt(i, j + 1, plane) != solid) {
                                colorA = baseColor;
                                diagonal = 1;
                            }
                        }
                        // These flags come from the tile type alone. Bit 64 blocks movement in
                        // findPath, while bit 128 is in none of its masks.
                        if(TileTable.tileBlocking[type - 1] != 0) {
                            cellFlags[i][j] |= 64;
                        }
                        if(TileTable.tileType[type - 1] == 2) {
                            cellFlags[i][j] |= 128;
                        }
                    }
                    // shadeCell gets the final colours and diagonal, so the minimap split matches
                    // the mesh split.
                    shadeCell(i, j, diagonal, colorA, colorB);
                    // Sums the two differences along j, so a cell tilted only along i gives 0. For
                    // example, corners with heights 0 at i and 10 at i+1 give (10-10)+(0-0) = 0,
                    // and the cell still becomes one quad.
                    int slope = getVertexHeight(i + 1, j + 1) - getVertexHeight(i + 1, j) + getVertexHeight(i, j + 1) - getVertexHeight(i, j);
                    // One quad is used when both halves share a colour and the slope sum is 0. A
                    // quad whose colour is noModel adds nothing.
                    if(colorA == colorB && slope == 0) {
                        if(colorA == noModel) {
                            continue;
                        }
                        int quad[] = new int[4];
                        // Corners by vertex index: i * 96 + j + 96 is (i+1, j), i * 96 + j is (i,
                        // j), + 1 is (i, j+1) and + 96 + 1 is (i+1, j+1). For i = 1 and j = 2
                        // these are 194, 98, 99 and 195.
                        quad[0] = j + i * 96 + 96;
                        quad[1] = j + i * 96;
                        quad[2] = j + i * 96 + 1;
                        quad[3] = j + i * 96 + 96 + 1;
                        int face = polymodel.addFace(4, quad, noModel, colorA);
                        // faceTileX and faceTileY map a face index back to its tile. They hold
                        // 18432 entries, two triangles for each of the 9216 cells.
                        faceTileX[face] = i;
                        faceTileY[face] = j;
                        // Ground face tags are 200000 plus the face index, so face 17 is tagged
                        // 200017.
                        polymodel.faceTags[face] = 200000 + face;
                    } else {
                        int first[] = new int[3];
                        int second[] = new int[3];
                        // Diagonal 0 cuts from (i+1, j) to (i, j+1). A is the triangle holding
                        // corner (i, j) and B the one holding (i+1, j+1), which matches
                        // shadeCell's top-left and lower-right halves.
                        if(diagonal == 0) {
                            if(colorA != noModel) {
                                first[0] = j + i * 96 + 96;
                                first[1] = j + i * 96;
                                first[2] = j + i * 96 + 1;
                                int face = polymodel.addFace(3, first, noModel, colorA);
                                faceTileX[face] = i;
                                faceTileY[face] = j;
                                polymodel.faceTags[face] = 200000 + face;
                            }
                            if(colorB != noModel) {
                                second[0] = j + i * 96 + 1;
                                second[1] = j + i * 96 + 96 + 1;
                                second[2] = j + i * 96 + 96;
                                int face = polymodel.addFace(3, second, noModel, colorB);
                                faceTileX[face] = i;
                                faceTileY[face] = j;
                                polymodel.faceTags[face] = 200000 + face;
                            }
                        } else {
                            // Diagonal 1 cuts from (i, j) to (i+1, j+1). A is the triangle holding
                            // (i, j+1) and B the one holding (i+1, j), matching shadeCell's
                            // lower-left and top-right halves.
                            if(colorA != noModel) {
                                first[0] = j + i * 96 + 1;
                                first[1] = j + i * 96 + 96 + 1;
                                first[2] = j + i * 96;
                                int face = polymodel.addFace(3, first, noModel, colorA);
                                faceTileX[face] = i;
                                faceTileY[face] = j;
                                polymodel.faceTags[face] = 200000 + face;
                            }
                            if(colorB != noModel) {
                                second[0] = j + i * 96 + 96;
                                second[1] = j + i * 96;
                                second[2] = j + i * 96 + 96 + 1;
                                int face = polymodel.addFace(3, second, noModel, colorB);
                                faceTileX[face] = i;
                                faceTileY[face] = j;
                                polymodel.faceTags[face] = 200000 + face;
                            }
                        }
                    }
                }

            }

            // flat water surfaces, also spread onto the cells beside them
            for(int i = 1; i < 95; i++) {
                for(int j = 1; j < 95; j++) {
                    // These quads use the plain corner heights, not the zeroed ones. They pass the
                    // colour first and noModel second, the reverse of the ground faces.
                    if(getCellType(i, j, plane) > 0 && TileTable.tileType[getCellType(i, j, plane) - 1] == 4) {
                        int color = TileTable.tileColor[getCellType(i, j, plane) - 1];
                        int v0 = polymodel.addVertex(i * 128, -getVertexHeight(i, j), j * 128);
                        int v1 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j), j * 128);
                        int v2 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j + 1), (j + 1) * 128);
                        int v3 = polymodel.addVertex(i * 128, -getVertexHeight(i, j + 1), (j + 1) * 128);
                        int face = polymodel.addFace(4, new int[] {
                            v0, v1, v2, v3
                        }, color, noModel);
                        faceTileX[face] = i;
                        faceTileY[face] = j;
                        polymodel.faceTags[face] = 200000 + face;
                        shadeCell(i, j, 0, color, color);
                    } else if(getCellType(i, j, plane) == 0 || TileTable.tileType[getCellType(i, j, plane) - 1] != 3) {
                        // A cell that is untyped, or whose type is not kind 3, gets one extra quad
                        // for each kind-4 neighbour, coloured like that neighbour. With two such
                        // neighbours two overlapping quads are added, and the last one's colour
                        // stays on the minimap.
                        if(getCellType(i, j + 1, plane) > 0 && TileTable.tileType[getCellType(i, j + 1, plane) - 1] == 4) {
                            int color = TileTable.tileColor[getCellType(i, j + 1, plane) - 1];
                            int v0 = polymodel.addVertex(i * 128, -getVertexHeight(i, j), j * 128);
                            int v1 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j), j * 128);
                            int v2 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j + 1), (j + 1) * 128);
                            int v3 = polymodel.addVertex(i * 128, -getVertexHeight(i, j + 1), (j + 1) * 128);
                            int face = polymodel.addFace(4, new int[] {
                                v0, v1, v2, v3
                            }, color, noModel);
                            faceTileX[face] = i;
                            faceTileY[face] = j;
                            polymodel.faceTags[face] = 200000 + face;
                            shadeCell(i, j, 0, color, color);
                        }
                        if(getCellType(i, j - 1, plane) > 0 && TileTable.tileType[getCellType(i, j - 1, plane) - 1] == 4) {
                            int color = TileTable.tileColor[getCellType(i, j - 1, plane) - 1];
                            int v0 = polymodel.addVertex(i * 128, -getVertexHeight(i, j), j * 128);
                            int v1 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j), j * 128);
                            int v2 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j + 1), (j + 1) * 128);
                            int v3 = polymodel.addVertex(i * 128, -getVertexHeight(i, j + 1), (j + 1) * 128);
                            int face = polymodel.addFace(4, new int[] {
                                v0, v1, v2, v3
                            }, color, noModel);
                            faceTileX[face] = i;
                            faceTileY[face] = j;
                            polymodel.faceTags[face] = 200000 + face;
                            shadeCell(i, j, 0, color, color);
                        }
                        if(getCellType(i + 1, j, plane) > 0 && TileTable.tileType[getCellType(i + 1, j, plane) - 1] == 4) {
                            int color = TileTable.tileColor[getCellType(i + 1, j, plane) - 1];
                            int v0 = polymodel.addVertex(i * 128, -getVertexHeight(i, j), j * 128);
                            int v1 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j), j * 128);
                            int v2 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j + 1), (j + 1) * 128);
                            int v3 = polymodel.addVertex(i * 128, -getVertexHeight(i, j + 1), (j + 1) * 128);
                            int face = polymodel.addFace(4, new int[] {
                                v0, v1, v2, v3
                            }, color, noModel);
                            faceTileX[face] = i;
                            faceTileY[face] = j;
                            polymodel.faceTags[face] = 200000 + face;
                            shadeCell(i, j, 0, color, color);
                        }
                        if(getCellType(i - 1, j, plane) > 0 && TileTable.tileType[getCellType(i - 1, j, plane) - 1] == 4) {
                            int color = TileTable.tileColor[getCellType(i - 1, j, plane) - 1];
                            int v0 = polymodel.addVertex(i * 128, -getVertexHeight(i, j), j * 128);
                            int v1 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j), j * 128);
                            int v2 = polymodel.addVertex((i + 1) * 128, -getVertexHeight(i + 1, j + 1), (j + 1) * 128);
                            int v3 = polymodel.addVertex(i * 128, -getVertexHeight(i, j + 1), (j + 1) * 128);
                            int face = polymodel.addFace(4, new int[] {
                                v0, v1, v2, v3
                            }, color, noModel);
                            faceTileX[face] = i;
                            faceTileY[face] = j;
                            polymodel.faceTags[face] = 200000 + face;
                            shadeCell(i, j, 0, color, color);
                        }
                    }
                }
            }

            polymodel.setLighting(true, 40, 48, -50, -10, -50);
            // The ground is split into 64 chunk models, 1536 world units (12 tiles) on a side, 8
            // per row, which later vertex shading looks up as chunkX + chunkY * 8.
            chunkModels = terrainModel.split(0, 0, 1536, 1536, 8, 64, 233, false);
            for(int i = 0; i < 64; i++) {
                scene.addModel(chunkModels[i]);
            }

            // cornerHeights starts each terrain build as plain vertex heights, base for the walls
            // and roofs below. Without withTerrain it keeps what the previous call left, including
            // roof raises, so walls on planes 1 and 2 start from those heights.
            for(int i = 0; i < 96; i++) {
                for(int j = 0; j < 96; j++) {
                    cornerHeights[i][j] = getVertexHeight(i, j);
                }

            }

        }
        // terrainModel is emptied and reused to collect this plane's walls.
        terrainModel.clear();
        for(int i = 0; i < 95; i++) {
            for(int j = 0; j < 95; j++) {
                int horizontalWall = getHorizontalWall(i, j);
                // Only wall type 0 is drawn in this pass. The cornerHeights pass below still marks
                // every wall type.
                if(horizontalWall > 0 && TileTable.wallType[horizontalWall - 1] == 0) {
                    // A horizontal wall runs along the low-y edge from (i, j) to (i+1, j), and a
                    // vertical one along the low-x edge from (i, j) to (i, j+1).
                    addTileQuad(terrainModel, horizontalWall - 1, i, j, i + 1, j);
                    // These flags match setWallFlags: a horizontal wall is direction 0 (bit 1 here,
                    // bit 4 on j-1) and a vertical wall is direction 1 (bit 2 here, bit 8 on i-1).
                    if(withTerrain && TileTable.wallBlocking[horizontalWall - 1] != 0) {
                        cellFlags[i][j] |= 1;
                        if(j > 0) {
                            setCellFlag(i, j - 1, 4);
                        }
                    }
                    if(withTerrain) {
                        // Only builds with terrain draw minimap walls: a 3-pixel line on the
                        // cell's top row here, and on its left column for vertical walls.
                        renderer.drawHLine(i * 3, j * 3, 3, 6316128);
                    }
                }
                int verticalWall = getVerticalWall(i, j);
                if(verticalWall > 0 && TileTable.wallType[verticalWall - 1] == 0) {
                    addTileQuad(terrainModel, verticalWall - 1, i, j, i, j + 1);
                    if(withTerrain && TileTable.wallBlocking[verticalWall - 1] != 0) {
                        cellFlags[i][j] |= 2;
                        if(i > 0) {
                            setCellFlag(i - 1, j, 8);
                        }
                    }
                    if(withTerrain) {
                        renderer.drawVLine(i * 3, j * 3, 3, 6316128);
                    }
                }
                int code = getOverlayCode(i, j);
                // Codes 1..11999 are walls from (i, j) to (i+1, j+1) of type code - 1, with
                // blocking bit 0x20. The three pixels trace the same diagonal on the minimap.
                if(code > 0 && code < 12000 && TileTable.wallType[code - 1] == 0) {
                    addTileQuad(terrainModel, code - 1, i, j, i + 1, j + 1);
                    if(withTerrain && TileTable.wallBlocking[code - 1] != 0) {
                        cellFlags[i][j] |= 32;
                    }
                    if(withTerrain) {
                        renderer.setPixel(i * 3, j * 3, 6316128);
                        renderer.setPixel(i * 3 + 1, j * 3 + 1, 6316128);
                        renderer.setPixel(i * 3 + 2, j * 3 + 2, 6316128);
                    }
                }
                // Codes 12001..23999 are walls from (i+1, j) to (i, j+1) of type code - 12001,
                // with blocking bit 0x10. Code 12000 itself falls in neither range.
                if(code > 12000 && code < 24000 && TileTable.wallType[code - 12001] == 0) {
                    addTileQuad(terrainModel, code - 12001, i + 1, j, i, j + 1);
                    if(withTerrain && TileTable.wallBlocking[code - 12001] != 0) {
                        cellFlags[i][j] |= 16;
                    }
                    if(withTerrain) {
                        renderer.setPixel(i * 3 + 2, j * 3, 6316128);
                        renderer.setPixel(i * 3 + 1, j * 3 + 1, 6316128);
                        renderer.setPixel(i * 3, j * 3 + 2, 6316128);
                    }
                }
            }

        }

        if(withTerrain) {
            // The minimap is 95 cells times 3 pixels = 285 pixels square.
            renderer.storeSprite(viewRange - 1, 0, 0, 285, 285);
        }
        terrainModel.setLighting(false, 60, 24, -50, -10, -50);
        // This plane's wall chunks replace any earlier ones in layerModels[plane].
        layerModels[plane] = terrainModel.split(0, 0, 1536, 1536, 8, 64, 338, true);
        for(int i = 0; i < 64; i++) {
            scene.addModel(layerModels[plane][i]);
        }

        // Every wall, whatever its wallType, marks its end corners with 80000, so the roof passes
        // can tell wall tops from bare ground.
        for(int i = 0; i < 95; i++) {
            for(int j = 0; j < 95; j++) {
                int horizontalWall = getHorizontalWall(i, j);
                if(horizontalWall > 0) {
                    raiseWallEnds(horizontalWall - 1, i, j, i + 1, j);
                }
                int verticalWall = getVerticalWall(i, j);
                if(verticalWall > 0) {
                    raiseWallEnds(verticalWall - 1, i, j, i, j + 1);
                }
                int code = getOverlayCode(i, j);
                if(code > 0 && code < 12000) {
                    raiseWallEnds(code - 1, i, j, i + 1, j + 1);
                }
                if(code > 12000 && code < 24000) {
                    raiseWallEnds(code - 12001, i + 1, j, i, j + 1);
                }
            }

        }

        // level the corners of each roofed cell to its highest corner
        for(int i = 1; i < 95; i++) {
            for(int j = 1; j < 95; j++) {
                if(getRoofId(i, j) > 0) {
                    int x0 = i;
                    int y0 = j;
                    int x1 = i + 1;
                    int y1 = j;
                    int x2 = i + 1;
                    int y2 = j + 1;
                    int x3 = i;
                    int y3 = j + 1;
                    int top = 0;
                    // Example: corners 80282, 90, 96 and 80288 strip to 282, 90, 96 and 288, so
                    // the top is 288.
                    int h0 = cornerHeights[x0][y0];
                    int h1 = cornerHeights[x1][y1];
                    int h2 = cornerHeights[x2][y2];
                    int h3 = cornerHeights[x3][y3];
                    // Stripping 80000 turns a marked corner into ground plus wall height, so the
                    // top is the highest wall or ground corner of the cell.
                    if(h0 > 80000) {
                        h0 -= 80000;
                    }
                    if(h1 > 80000) {
                        h1 -= 80000;
                    }
                    if(h2 > 80000) {
                        h2 -= 80000;
                    }
                    if(h3 > 80000) {
                        h3 -= 80000;
                    }
                    if(h0 > 0) {
                        top = h0;
                    }
                    if(h1 > top) {
                        top = h1;
                    }
                    if(h2 > top) {
                        top = h2;
                    }
                    if(h3 > top) {
                        top = h3;
                    }
                    if(top >= 80000) {
                        top -= 80000;
                    }
                    // Unmarked corners are set to the top and marked ones only lose their mark. In
                    // the example, corners 1 and 2 become 288, corner 0 becomes 282 and corner 3
                    // becomes 288.
                    if(h0 < 80000) {
                        cornerHeights[x0][y0] = top;
                    } else {
                        cornerHeights[x0][y0] -= 80000;
                    }
                    if(h1 < 80000) {
                        cornerHeights[x1][y1] = top;
                    } else {
                        cornerHeights[x1][y1] -= 80000;
                    }
                    if(h2 < 80000) {
                        cornerHeights[x2][y2] = top;
                    } else {
                        cornerHeights[x2][y2] -= 80000;
                    }
                    if(h3 < 80000) {
                        cornerHeights[x3][y3] = top;
                    } else {
                        cornerHeights[x3][y3] -= 80000;
                    }
                }
            }
        }
        // The roofs of this plane are collected in the cleared terrainModel.
        terrainModel.clear();
        for(int i = 1; i < 95; i++) {
            for(int j = 1; j < 95; j++) {
                int roof = getRoofId(i, j);
                if(roof > 0) {
                    int x0 = i;
                    int y0 = j;
                    int x1 = i + 1;
                    int y1 = j;
                    int x2 = i + 1;
                    int y2 = j + 1;
                    int x3 = i;
                    int y3 = j + 1;
                    // Roof corners A to D are (i, j), (i+1, j), (i+1, j+1) and (i, j+1) in world
                    // units, before any overhang moves them.
                    int ax = i * 128;
                    int az = j * 128;
                    int bx = ax + 128;
                    int cz = az + 128;
                    int dx = ax;
                    int bz = az;
                    int cx = bx;
                    int dz = cz;
                    int h0 = cornerHeights[x0][y0];
                    int h1 = cornerHeights[x1][y1];
                    int h2 = cornerHeights[x2][y2];
                    int h3 = cornerHeights[x3][y3];
                    int raise = TileTable.roofHeight[roof - 1];
                    // A corner with roofs in all four cells around it is raised by the roof height
                    // and marked in cornerHeights. The next roofed cell sharing that corner reuses
                    // the raised value instead of raising it again. For example, 288 with roof
                    // height 64 becomes 80352 and is used as 352.
                    if(isFullyCovered(x0, y0) && h0 < 80000) {
                        h0 += raise + 80000;
                        cornerHeights[x0][y0] = h0;
                    }
                    if(isFullyCovered(x1, y1) && h1 < 80000) {
                        h1 += raise + 80000;
                        cornerHeights[x1][y1] = h1;
                    }
                    if(isFullyCovered(x2, y2) && h2 < 80000) {
                        h2 += raise + 80000;
                        cornerHeights[x2][y2] = h2;
                    }
                    if(isFullyCovered(x3, y3) && h3 < 80000) {
                        h3 += raise + 80000;
                        cornerHeights[x3][y3] = h3;
                    }
                    // The local copies drop the mark, while stored values keep it until the
                    // cleanup loop at the end.
                    if(h0 >= 80000) {
                        h0 -= 80000;
                    }
                    if(h1 >= 80000) {
                        h1 -= 80000;
                    }
                    if(h2 >= 80000) {
                        h2 -= 80000;
                    }
                    if(h3 >= 80000) {
                        h3 -= 80000;
                    }
                    // let the roof overhang where no roof continues
                    if(!hasRoofNear(x0 - 1, y0)) {
                        // Each side of each corner moves out 16 units when the corner one step
                        // that way touches no roof. An isolated roof at i = 10 gets ax = 1280 - 16
                        // = 1264 and bx = 1408 + 16 = 1424.
                        ax -= 16;
                    }
                    if(!hasRoofNear(x0 + 1, y0)) {
                        ax += 16;
                    }
                    if(!hasRoofNear(x0, y0 - 1)) {
                        az -= 16;
                    }
                    if(!hasRoofNear(x0, y0 + 1)) {
                        az += 16;
                    }
                    if(!hasRoofNear(x1 - 1, y1)) {
                        bx -= 16;
                    }
                    if(!hasRoofNear(x1 + 1, y1)) {
                        bx += 16;
                    }
                    if(!hasRoofNear(x1, y1 - 1)) {
                        bz -= 16;
                    }
                    if(!hasRoofNear(x1, y1 + 1)) {
                        bz += 16;
                    }
                    if(!hasRoofNear(x2 - 1, y2)) {
                        cx -= 16;
                    }
                    if(!hasRoofNear(x2 + 1, y2)) {
                        cx += 16;
                    }
                    if(!hasRoofNear(x2, y2 - 1)) {
                        cz -= 16;
                    }
                    if(!hasRoofNear(x2, y2 + 1)) {
                        cz += 16;
                    }
                    if(!hasRoofNear(x3 - 1, y3)) {
                        dx -= 16;
                    }
                    if(!hasRoofNear(x3 + 1, y3)) {
                        dx += 16;
                    }
                    if(!hasRoofNear(x3, y3 - 1)) {
                        dz -= 16;
                    }
                    if(!hasRoofNear(x3, y3 + 1)) {
                        dz += 16;
                    }
                    int texture = TileTable.roofTexture[roof - 1];
                    int ay = -h0;
                    int by = -h1;
                    int cy = -h2;
                    int dy = -h3;
                    // A cell with a diagonal wall whose roof stops on one side gets only the
                    // triangle on the roofed side. For codes 12001..23999 with no roof at (i-1,
                    // j-1), the triangle C, D, B keeps the (i+1, j+1) half.
                    if(getOverlayCode(i, j) > 12000 && getOverlayCode(i, j) < 24000 && getRoofId(i - 1, j - 1) == 0) {
                        int face[] = new int[3];
                        face[0] = terrainModel.addVertex(cx, cy, cz);
                        face[1] = terrainModel.addVertex(dx, dy, dz);
                        face[2] = terrainModel.addVertex(bx, by, bz);
                        terrainModel.addFace(3, face, texture, noModel);
                    } else if(getOverlayCode(i, j) > 12000 && getOverlayCode(i, j) < 24000 && getRoofId(i + 1, j + 1) == 0) {
                        // Same diagonal with no roof at (i+1, j+1): the triangle A, B, D keeps the
                        // (i, j) half.
                        int face[] = new int[3];
                        face[0] = terrainModel.addVertex(ax, ay, az);
                        face[1] = terrainModel.addVertex(bx, by, bz);
                        face[2] = terrainModel.addVertex(dx, dy, dz);
                        terrainModel.addFace(3, face, texture, noModel);
                    } else if(getOverlayCode(i, j) > 0 && getOverlayCode(i, j) < 12000 && getRoofId(i + 1, j - 1) == 0) {
                        // For codes 1..11999 the cut runs A to C. No roof at (i+1, j-1) keeps D,
                        // A, C, the (i, j+1) half.
                        int face[] = new int[3];
                        face[0] = terrainModel.addVertex(dx, dy, dz);
                        face[1] = terrainModel.addVertex(ax, ay, az);
                        face[2] = terrainModel.addVertex(cx, cy, cz);
                        terrainModel.addFace(3, face, texture, noModel);
                    } else if(getOverlayCode(i, j) > 0 && getOverlayCode(i, j) < 12000 && getRoofId(i - 1, j + 1) == 0) {
                        // Same diagonal with no roof at (i-1, j+1): the triangle B, C, A keeps the
                        // (i+1, j) half.
                        int face[] = new int[3];
                        face[0] = terrainModel.addVertex(bx, by, bz);
                        face[1] = terrainModel.addVertex(cx, cy, cz);
                        face[2] = terrainModel.addVertex(ax, ay, az);
                        terrainModel.addFace(3, face, texture, noModel);
                    } else if(ay == by && cy == dy) {
                        // A and B at one height with C and D at another is a slope along j, drawn
                        // as one quad. The next case, A with D and B with C, is a slope along i.
                        int face[] = new int[4];
                        face[0] = terrainModel.addVertex(ax, ay, az);
                        face[1] = terrainModel.addVertex(bx, by, bz);
                        face[2] = terrainModel.addVertex(cx, cy, cz);
                        face[3] = terrainModel.addVertex(dx, dy, dz);
                        terrainModel.addFace(4, face, texture, noModel);
                    } else if(ay == dy && by == cy) {
                        // For the slope along i the quad starts at D, so the vertex order still
                        // runs D, A, B, C around the cell.
                        int face[] = new int[4];
                        face[0] = terrainModel.addVertex(dx, dy, dz);
                        face[1] = terrainModel.addVertex(ax, ay, az);
                        face[2] = terrainModel.addVertex(bx, by, bz);
                        face[3] = terrainModel.addVertex(cx, cy, cz);
                        terrainModel.addFace(4, face, texture, noModel);
                    } else {
                        // Otherwise the cell gets two triangles. When a diagonal neighbour (i-1,
                        // j-1) or (i+1, j+1) has a roof, they share edge A-C; otherwise they share
                        // edge B-D.
                        int split = 1;
                        if(getRoofId(i - 1, j - 1) > 0) {
                            split = 0;
                        }
                        if(getRoofId(i + 1, j + 1) > 0) {
                            split = 0;
                        }
                        if(split == 0) {
                            int face[] = new int[3];
                            face[0] = terrainModel.addVertex(bx, by, bz);
                            face[1] = terrainModel.addVertex(cx, cy, cz);
                            face[2] = terrainModel.addVertex(ax, ay, az);
                            terrainModel.addFace(3, face, texture, noModel);
                            int face2[] = new int[3];
                            face2[0] = terrainModel.addVertex(dx, dy, dz);
                            face2[1] = terrainModel.addVertex(ax, ay, az);
                            face2[2] = terrainModel.addVertex(cx, cy, cz);
                            terrainModel.addFace(3, face2, texture, noModel);
                        } else {
                            int face[] = new int[3];
                            face[0] = terrainModel.addVertex(ax, ay, az);
                            face[1] = terrainModel.addVertex(bx, by, bz);
                            face[2] = terrainModel.addVertex(dx, dy, dz);
                            terrainModel.addFace(3, face, texture, noModel);
                            int face2[] = new int[3];
                            face2[0] = terrainModel.addVertex(cx, cy, cz);
                            face2[1] = terrainModel.addVertex(dx, dy, dz);
                            face2[2] = terrainModel.addVertex(bx, by, bz);
                            terrainModel.addFace(3, face2, texture, noModel);
                        }
                    }
                }
            }

        }

        terrainModel.setLighting(true, 50, 50, -50, -10, -50);
        overlayModels[plane] = terrainModel.split(0, 0, 1536, 1536, 8, 64, 169, true);
        for(int i = 0; i < 64; i++) {
            scene.addModel(overlayModels[plane][i]);
        }

        // A missing first roof chunk ends the build with a RuntimeException whose text comes from
        // StringTable.
        if(overlayModels[plane][0] == null) {
            throw new RuntimeException(StringTable.instance.get(11161));
        }
        // Clears the remaining marks so cornerHeights holds plain heights for later calls.
        for(int i = 0; i < 96; i++) {
            for(int j = 0; j < 96; j++) {
                if(cornerHeights[i][j] >= 80000) {
                    cornerHeights[i][j] -= 80000;
                }
            }

        }

    }

    /**
     * Colour of the loaded cell's type, or fallback when the type is 0. The plane argument only
     * reaches getCellType, which does not read it.
     */
    public final int getTileColorOr(int x, int y, int plane, int fallback) {
        int type = getCellType(x, y, plane);
        if(type == 0) {
            return fallback;
        } else {
            return TileTable.tileColor[type - 1];
        }
    }

    /**
     * Out-of-range coordinates are ignored. Values above 127 are stored as negative bytes and read
     * back unsigned, so 250 is stored as -6.
     */
    public final void setCellType(int tileX, int tileY, int type) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            cellTypes[quadrant][tileX * 48 + tileY] = (byte) type;
        }
    }

    /**
     * Unlike getCellFlags there is no bounds check. Callers test the neighbour index before
     * calling.
     */
    public final void setCellFlag(int x, int y, int flag) {
        cellFlags[x][y] |= flag;
    }

    /**
     * Clears by masking with 0xffff - flag, so flag 4 gives 0xfffb.
     */
    public final void clearCellFlag(int x, int y, int flag) {
        cellFlags[x][y] &= 0xffff - flag;
    }

    /**
     * A corner on a chunk border, where tileX or tileY is a multiple of 12, exists in both
     * neighbouring chunks, and each copy is shaded. tileX 24 gives chunks 2 and 23 / 12 = 1. At
     * tileX 0, (0 - 1) / 12 truncates to 0, so only one chunk is touched.
     */
    public final void setChunkColor(int tileX, int tileY, int shade) {
        int chunkXNew = tileX / 12;
        int chunkYNew = tileY / 12;
        int chunkXOld = (tileX - 1) / 12;
        int chunkYOld = (tileY - 1) / 12;
        setModelVertexShade(chunkXNew, chunkYNew, tileX, tileY, shade);
        if(chunkXNew != chunkXOld) {
            setModelVertexShade(chunkXOld, chunkYNew, tileX, tileY, shade);
        }
        if(chunkYNew != chunkYOld) {
            setModelVertexShade(chunkXNew, chunkYOld, tileX, tileY, shade);
        }
        if(chunkXNew != chunkXOld && chunkYNew != chunkYOld) {
            setModelVertexShade(chunkXOld, chunkYOld, tileX, tileY, shade);
        }
    }

    /**
     * Linear search of the chunk's vertices for the first one at the corner's world x and z. Only
     * that vertex is shaded, and nothing changes if none matches.
     */
    public final void setModelVertexShade(int chunkX, int chunkY, int tileX, int tileY, int shade) {
        PolyModel model = chunkModels[chunkX + chunkY * 8];
        for(int n = 0; n < model.vertexCount; n++) {
            if(model.vertexX[n] == tileX * 128 && model.vertexZ[n] == tileY * 128) {
                model.setVertexShade(n, shade);
                return;
            }
        }
    }

    /**
     * Unsigned wall type on the low-y edge from (tileX, tileY) to (tileX+1, tileY), or 0 for no
     * wall.
     */
    public final int getHorizontalWall(int tileX, int tileY) {
        if(tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < gridSize) {
            int quadrant = 0;
            if(tileX >= 48 && tileY < 48) {
                quadrant = 1;
                tileX -= 48;
            } else if(tileX < 48 && tileY >= 48) {
                quadrant = 2;
                tileY -= 48;
            } else if(tileX >= 48 && tileY >= 48) {
                quadrant = 3;
                tileX -= 48;
                tileY -= 48;
            }
            return horizontalWalls[quadrant][tileX * 48 + tileY] & 0xff;
        } else {
            return 0;
        }
    }

    /**
     * Shades each ground corner from (x, y) to (x + width, y + height) inclusive: 35 when a wall,
     * diagonal or block bit of one of the four cells around it touches that corner, otherwise 0.
     * Regions that reach the map edge are skipped whole.
     */
    public final void updateRegionFlags(int x, int y, int width, int height) {
        if(x < 1 || y < 1 || x + width >= 96 || y + height >= 96) {
            return;
        }
        for(int i = x; i <= x + width; i++) {
            for(int j = y; j <= y + height; j++) {
                // The masks pick the bits that touch corner (i, j). 0x63 on cell (i, j) is its low
                // edges, 0x20 diagonal and block. 0x59 on (i-1, j) is bits 1, 8, 0x10 and block.
                // 0x56 on (i, j-1) is bits 2, 4, 0x10 and block. 0x6c on (i-1, j-1) is bits 4, 8,
                // 0x20 and block.
                if((getCellFlags(i, j) & 0x63) != 0 || (getCellFlags(i - 1, j) & 0x59) != 0 || (getCellFlags(i, j - 1) & 0x56) != 0 || (getCellFlags(i - 1, j - 1) & 0x6c) != 0) {
                    setChunkColor(i, j, 35);
                } else {
                    setChunkColor(i, j, 0);
                }
            }
        }

    }

    /**
     * For directions other than 0 and 4, width and height are swapped. Object type 1 blocks every
     * cell of its footprint with 0x40. Type 2 sets one edge per cell, chosen by direction 0, 2, 4
     * or 6, and mirrors it onto the neighbour. Other directions set nothing.
     */
    public final void setObjectFlags(int x, int y, int id) {
        if(x >= 0 && y >= 0 && x < 95 && y < 95) {
            if(TileTable.objectType[id] == 1 || TileTable.objectType[id] == 2) {
                int dir = getDirection(x, y);
                int width;
                int height;
                if(dir != 0 && dir != 4) {
                    height = TileTable.objectWidth[id];
                    width = TileTable.objectHeight[id];
                } else {
                    width = TileTable.objectWidth[id];
                    height = TileTable.objectHeight[id];
                }
                // Example: width 2 and height 1 facing direction 2 become width 1 and height 2.
                // That sets bit 4 on (x, y) and (x, y+1), and bit 1 on (x, y+1) and (x, y+2).
                for(int tx = x; tx < x + width; tx++) {
                    for(int ty = y; ty < y + height; ty++) {
                        if(TileTable.objectType[id] == 1) {
                            cellFlags[tx][ty] |= 0x40;
                        } else if(dir == 0) {
                            cellFlags[tx][ty] |= 2;
                            if(tx > 0) {
                                setCellFlag(tx - 1, ty, 8);
                            }
                        } else if(dir == 2) {
                            cellFlags[tx][ty] |= 4;
                            if(ty < 95) {
                                setCellFlag(tx, ty + 1, 1);
                            }
                        } else if(dir == 4) {
                            cellFlags[tx][ty] |= 8;
                            if(tx < 95) {
                                setCellFlag(tx + 1, ty, 2);
                            }
                        } else if(dir == 6) {
                            cellFlags[tx][ty] |= 1;
                            if(ty > 0) {
                                setCellFlag(tx, ty - 1, 4);
                            }
                        }
                    }
                }
                // The reshaded region runs to x + width and y + height inclusive, so every corner
                // of the footprint is covered.
                updateRegionFlags(x, y, width, height);
            }
        }
    }
}

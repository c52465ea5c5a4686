/*
 * Draws and drives the in-game world map in two forms: state 0 paints a minimap with unit, event
 * and marker dots inside a HUD frame, and state 1 shows a scrollable full map of selectable travel
 * nodes. In state 1, update calls handleInput each frame, which changes selectedNode, menuIndex
 * and mode from touch and keys, then eases the scroll offset mapX/mapY toward targetX/targetY.
 * paint and drawMap only read that shared static state. initNodes must run before a state 1 screen
 * is built, because openMap, handleInput and drawMap index nodeLayout and nodeNames.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class MapScreen {

	/**
	 * Set once by the constructor: 0 paints the minimap, 1 runs the full map; update ignores every
	 * other value.
	 */
	private int state;
	/**
	 * Full map sub-mode: 1 browses nodes, 2 shows the two-item travel menu, 3 follows a travel
	 * request and paints nothing, 4 shows message in a box until confirm is pressed.
	 */
	public static int mode;
	/**
	 * Set when the selection moves by key or when openMap runs; the next scroll step in
	 * handleInput turns it into a new centring target and clears it.
	 */
	private static boolean dirty = false;
	private static String message;
	/**
	 * Toggled between 4 and 2 on every minimap paint, so the hero square pulses.
	 */
	private static int cursorSize = 4;
	public static String title;
	/**
	 * originX shifts the minimap and its status line sideways; their vertical position comes from
	 * the HUD frame rect alone.
	 */
	public static short originX, originY;
	/**
	 * One row per node, filled by initNodes: [0] and [1] place the node on the map image, [2] and
	 * [3] are compared with a 36 px default box, and [4] holds the row index.
	 */
	private static int[][] nodeLayout;
	// Per node: columns 2-5 are the neighbour nodes for the four directions, 6 the name text id, 7 and 8 the travel target
	public static final int[][][] nodeTable = { { { 349, 348, 4, 7, 1, 10, 0, 100, 1 }, { 280, 378, 4, -1, 2, 0, 1, 101, 1 }, { 201, 398, 5, 33, 3, 1, 2, 102, 1 }, { 129, 387, 6, 32, -1, 2, 3, 103, 1 }, { 298, 299, 48, 1, 5, 0, 4, 104, 1 }, { 223, 271, 49, 2, 6, 4, 5, 105, 1 }, { 133, 270, -1, 3, -1, 5, 6, 106, 1 }, { 343, 421, 0, 8, 1, 15, 7, 107, 1 }, { 321, 518, 7, 9, 33, 16, 8, 108, 1 }, { 359, 564, 8, -1, 34, 24, 9, 109, 1 }, { 399, 320, 11, 0, 0, 21, 10, 313, 2 }, { 367, 256, 12, 10, -1, 17, 11, 311, 2 }, { 364, 186, 48, 11, 49, 19, 12, 315, 2 }, { 464, 213, 19, 18, 17, 20, 13, 300, 2 }, { 511, 403, 21, 16, 21, 37, 14, 301, 2 }, { 430, 450, 21, -1, 7, 16, 15, 302, 2 }, { 489, 491, 14, 24, 15, 22, 16, 303, 2 }, { 436, 261, 19, -1, 11, 18, 17, 304, 2 }, { 519, 258, 20, -1, 17, 46, 18, 305, 2 }, { 423, 142, -1, 17, 12, 20, 19, 306, 2 }, { 476, 151, 30, 18, 19, 47, 20, 307, 2 }, { 470, 371, -1, 15, 0, 14, 21, 308, 2 }, { 1027, 378, 38, 24, 24, 23, 22, 600, 2 }, { 567, 528, 37, 22, 22, 44, 23, 601, 2 }, { 603, 598, 16, -1, 9, 22, 24, 602, 2 }, { 482, 568, 41, 28, 42, -1, 25, 700, 2 }, { 974, 437, 28, -1, 27, -1, 26, 701, 2 }, { 976, 344, -1, -1, 43, 26, 27, 702, 2 }, { 1037, 433, 25, 26, 27, -1, 28, 703, 2 }, { 540, 91, -1, 47, 30, 31, 29, 800, 2 }, { 614, 122, -1, 20, 51, 29, 30, 801, 2 }, { 598, 62, -1, 53, 29, 56, 31, 802, 2 }, { 211, 523, 3, 34, -1, 33, 32, 900, 2 }, { 243, 595, 2, 34, 32, 8, 33, 901, 2 }, { 130, 547, 33, -1, 32, 9, 34, 902, 2 }, { 722, 312, 54, 36, 45, 39, 35, 100, 0 }, { 776, 383, 35, 37, 37, 42, 36, 101, 0 }, { 784, 446, 45, 23, 38, 36, 37, 102, 0 }, { 752, 525, 46, 22, 14, 37, 38, 103, 0 }, { 815, 254, 40, 42, 35, 40, 39, 104, 0 }, { 868, 211, 56, 39, 54, 41, 40, 105, 0 }, { 952, 253, 57, 25, 40, -1, 41, 106, 0 }, { 685, 361, 35, 43, 36, 27, 42, 107, 0 }, { 667, 427, 42, 44, 23, 27, 43, 108, 0 }, { 573, 437, 43, -1, 22, -1, 44, 109, 0 }, { 629, 308, 47, 36, 46, 35, 45, 312, 2 }, { 581, 277, 47, 38, 18, 45, 46, 310, 2 }, { 609, 217, 53, 46, 20, 54, 47, 314, 2 }, { 291, 168, 50, 4, 49, 12, 48, 321, 2 }, { 212, 175, 52, 5, -1, 48, 49, 322, 2 }, { 328, 128, 51, 48, -1, 19, 50, 323, 2 }, { 313, 83, -1, 50, 52, 30, 51, 324, 2 }, { 182, 68, -1, 49, -1, 51, 52, 325, 2 }, { 648, 165, 31, 47, 47, 55, 53, 316, 2 }, { 737, 218, -1, 35, 47, 40, 54, 317, 2 }, { 781, 136, 56, 54, 53, -1, 55, 318, 2 }, { 822, 72, -1, 55, 31, 57, 56, 319, 2 }, { 920, 61, -1, 40, 56, -1, 57, 320, 2 } }, new int[0][] };
	/**
	 * Its length, 58 like nodeTable[0], bounds the initNodes loop and the valid range of
	 * Game.mapIndex.
	 */
	private static int[][] linkTable = {
		{0, 100}, {0, 101}, {0, 102}, {0, 103}, {0, 104}, {0, 105}, {0, 106}, {0, 107}, {0, 108}, {0, 109}, {0, 313}, {0, 311}, {0, 203}, {0, 300}, {0, 301}, {0, 302}, {0, 303}, {0, 304}, {0, 305}, {0, 306}, {0, 307}, {0, 308}, {0, 600}, {0, 601},
		{0, 602}, {0, 700}, {0, 701}, {0, 702}, {0, 703}, {0, 800}, {0, 801}, {0, 802}, {0, 900}, {0, 901}, {0, 902}, {0, 100}, {0, 101}, {0, 102}, {0, 103}, {0, 104}, {0, 105}, {0, 106}, {0, 107}, {0, 108}, {0, 109}, {0, 312}, {0, 310}, {0, 203}, {0, 321}, {0, 322},
		{0, 323}, {0, 324}, {0, 325}, {0, 316}, {0, 317}, {0, 318}, {0, 319}, {0, 320}};
	/**
	 * Current scroll offset of the map image inside the 504x266 view at (14,56); zero or negative.
	 */
	private static int mapX = 0, mapY = 0;
	/**
	 * Scroll destination that mapX/mapY ease toward, set by dragging, node taps and recentring.
	 */
	private static int targetX = 0, targetY = 0;
	/**
	 * Map image size less a fixed margin, used for the lower scroll bounds 504 - mapMaxX and 266 -
	 * mapMaxY.
	 */
	private static int mapMaxX = 0, mapMaxY = 0;
	private static int stepX = 10, stepY = 10;
	private static int unusedCounter = 0;
	/**
	 * selectedNode indexes nodeTable[0] and nodeLayout; menuIndex is 0 or 1 in the mode 2 menu.
	 */
	private static int selectedNode = 0, menuIndex = 0;
	public static String nodeNames[];
	/**
	 * MapMarker values, each drawn as a 2x2 minimap dot in its own colour.
	 */
	static Hashtable markers = new Hashtable();

	public static void initNodes() {
		nodeLayout = new int[nodeTable[0].length][5];
		for (int i = 0; i < linkTable.length; i++) {
			// Fills the first four ints of the row from frame i of sprite 20.
			ImageCache.getSprite(20).getFrameRect(0, i, nodeLayout[i], 0);
			nodeLayout[i][4] = i;
		}
		// node names, as openMap shows them
		nodeNames = new String[nodeLayout.length];
		for (int i = 0; i < nodeNames.length; i++) {
			nodeNames[i] = Game.text(6, nodeTable[0][i][6] + 1);
		}
	}

	/**
	 * Recreated by openMap and set to null once travel starts.
	 */
	private  Button softKeys;

	// Touch position packed as x + (y << 16), -1 when released
	private static int dragPoint;

	/**
	 * Resets the full map: picks the node for the player's current location, centres the scroll on
	 * it and flashes its name.
	 */
	private void openMap() {
		softKeys = new Button(205, 206);
		// Out-of-range map indices fall back to 1 so that the node below stays in bounds.
		if (Game.mapIndex >= linkTable.length) {
			Game.mapIndex = 1;
		}
		selectedNode = Game.mapIndex;
		// Picks the first matching node, with Game.mapIndex kept when none matches. When column 8
		// is 2, the region alone must match; otherwise column 8 must also equal hero.subType. For
		// example, with currentRegion 100 a hero of subType 0 selects node 35 and subType 1
		// selects node 0.
		for (int i = 0; i < nodeTable[0].length; i++) {
			if (nodeTable[0][i][8] == 2) {
				if (nodeTable[0][i][7] == Game.currentRegion) {
					selectedNode = i;
					break;
				}
				continue;
			}
			if (((nodeTable[0][i][7] << 16) | nodeTable[0][i][8]) == ((Game.currentRegion << 16) | Game.hero.subType)) {
				selectedNode = i;
				break;
			}
		}
		mapMaxX = ImageCache.getSprite(20).frameWidth(0) - 160;
		mapMaxY = ImageCache.getSprite(20).frameHeight(0) - 54;
		// 252 and 133 are half the view size, so this places the node near the view centre. Node x
		// 300 gives 252 - 300 - 20 = -68.
		int centredX = 252 - nodeLayout[selectedNode][0] - 20;
		int centredY = 133 - nodeLayout[selectedNode][1] - 20;
		// Clamps the start offset to [504 - mapMaxX, 0], the same range handleInput keeps targetX
		// in.
		mapX = centredX < 504 - mapMaxX ? 504 - mapMaxX : centredX;
		mapX = mapX > 0 ? 0 : mapX;
		mapY = centredY < 266 - mapMaxY ? 266 - mapMaxY : centredY;
		mapY = mapY > 0 ? 0 : mapY;
		dirty = true;
		Game.showMessage(Game.text(6, nodeTable[0][selectedNode][6] + 1), 170, 10);
	}

	/**
	 * Game.redraw = 3 makes the next paint rebuild the cached dialog background.
	 */
	public MapScreen(int state) {
		this.state = state;
		Game.redraw = 3;
		switch (this.state) {
		case 0:
		default:
			break;

		case 1: // '\001'
			mode = 1;
			openMap();
			// the key or tap that opened the map is not taken as a move on it
			Game.clearKeys();
			// One pass turns the dirty flag set by openMap into a centring target before the first
			// frame.
			handleInput();
			break;
		}
	}

	public void paint(Graphics g) {
		int dx, dy;
		switch (state) {
		default:
			break;

		case 1: // '\001'
			switch (mode) {
			case 1: // '\001'
			case 2: // '\002'
				// The dialog frame is drawn into the shared back buffer only after a redraw
				// request; each later frame just copies backImage.
				if (Game.redraw != 0) {
					UiPainter.drawDialog(Game.backGraphics, true, 4, 5, title);
					Game.redraw = 0;
				}
				g.drawImage(Game.backImage, 0, 0, 0);
				drawMap(g, mapX, mapY);
				softKeys.drawLabel(g, Game.text(744));
				Game.hud.draw(g, 237, 0, 12, 0);
				// Mode 2 draws the travel menu over the map, with menuIndex highlighted.
				if (mode == 2) {
					String[] items = { Game.text(665), Game.text(252) };
					UiPainter.drawChoiceDialogSimple(g, Game.text(0, 407), items, menuIndex, 279, true, Game.text(239), true);
				}
				break;

			case 3: // '\003'
				break;

			case 4: // '\004'
				// Mode 4 caches its own panel layout and shows the current message over the map.
				if (Game.redraw != 0) {
					UiPainter.drawDialog(Game.backGraphics, true, 4, -1, title);
					Graphics g1 = Game.backGraphics;
					g1.setClip(14, 56, 504, 266);
					g1.setClip(0, 0, 640, 360);
					UiPainter.drawPanelBasic(g1, 600, 120, 180, 250, false, "", false);

					UiPainter.drawTitledBox(g1, 230, 65, 350, 48, Game.text(663));
					UiPainter.drawTitledBox(g1, 600, 65, 180, 48, Game.text(666));

					Game.redraw = 0;
				}
				g.drawImage(Game.backImage, 0, 0, 0);
				drawMap(g, mapX, mapY);
				Game.drawMessageBox(g, Game.text(0, 177), message);
				break;
			}
			break;

		case 0: // '\0'
			// Minimap mode draws the world scaled into HUD rect 2. A world position p (pixels; the
			// map is mapWidth tiles of 24 px) maps to p * width / (mapWidth * 24); for example,
			// posX 480 with width 100 and mapWidth 40 gives 50.
			int[] area = new int[4];
			// HUD frame 2 gives the minimap rect as x, y, width, height.
			Game.hud.getFrameRect(2, 0, area, 0);
			int left = originX + area[0];
			int top = 0 + area[1];
			int width = area[2];
			int height = area[3];
			g.setClip(left, top, width, height);
			UiPainter.drawDimmedRect(g, originX + area[0], 0 + area[1], area[2], area[3], 50);
			UiPainter.drawDimmedRect(g, left, top, width, height, 50);
			for (int i = 0; i < Entity.npcs.size(); i++) {
				UnitSprite p = (UnitSprite) Entity.npcs.elementAt(i);
				if (p.isVisible()) {
					int f = 0;
					// iconState picks the HUD frame; state 4 also switches the colour set, which
					// is set back to 0 after each icon.
					switch (p.iconState) {
					case 0: // '\0'
						f = 102;
						break;

					case 1: // '\001'
						f = 101;
						break;

					case 2: // '\002'
						f = 185;
						break;

					case 4: // '\004'
						Game.hud.setColorSet(1);
						f = 184;
						break;

					default:
						// NPCs with any other iconState get no icon.
						continue;
					}
					// Icons are shifted 2 px left and 10 px up. posX 480 with width 100 and
					// mapWidth 40 gives 480*100/960 - 2 = 48.
					dx = p.offsetX * width / (Game.mapWidth * 24) - 2;
					dy = p.offsetY * height / (Game.mapHeight * 24) - 10;
					// x is clamped into the box on both sides; y only from above.
					if (dx < 0) {
						dx = 0;
					} else if (dx > width) {
						dx = width - 7;
					}
					if (dy < 0) {
						dy = 0;
					}
					Game.hud.draw(f, left + dx, top + dy, 0);
					Game.hud.setColorSet(0);
				}
			}

			int[] box = new int[4];
			Game.hud.getFrameRect(2, 0, box, 0);
			int boxLeft = originX + box[0];
			int boxTop = 0 + box[1];
			int boxWidth = box[2];
			int boxHeight = box[3];
			g.setClip(boxLeft, boxTop, boxWidth, boxHeight);
			g.setColor(0xffff00);
			cursorSize = cursorSize == 4 ? 2 : 4;
			// Subtracting half the size keeps the square centred on the hero as it pulses.
			g.fillRect(boxLeft + Game.hero.offsetX * boxWidth / (Game.mapWidth * 24) - (cursorSize >> 1), boxTop + Game.hero.offsetY * boxHeight / (Game.mapHeight * 24) - (cursorSize >> 1), cursorSize, cursorSize);
			g.setColor(0x1f88ff);
			// Blue 2x2 dots mark NPCs that are not active and whose kind is not 1.
			for (int i = 0; i < Entity.npcs.size(); i++) {
				UnitSprite p;
				if ((p = (UnitSprite) Entity.npcs.elementAt(i)) != null && !p.isActive() && p.kind != 1) {
					g.fillRect(boxLeft + p.offsetX * boxWidth / (Game.mapWidth * 24), boxTop + p.offsetY * boxHeight / (Game.mapHeight * 24), 2, 2);
				}
			}

			// Other players, excluding the team leader and hidden ones, are coloured by team,
			// hostility and the option flags.
			for (int i = 0; i < Entity.players.size(); i++) {
				MapUnit b;
				if ((b = (MapUnit) Entity.players.elementAt(i)) != null && !b.isTeamLeader() && !b.hidden) {
					if (b.isTeamMember()) {
						// Team members blink, shown for 3 of every 5 counter ticks, and skip
						// the hostile and friendly colouring below.
						if (Game.blinkCounter % 5 < 3) {
							g.setColor(0x17dc4a);
							g.fillRect(boxLeft + b.offsetX * boxWidth / (Game.mapWidth * 24), boxTop + b.offsetY * boxHeight / (Game.mapHeight * 24), 2, 2);
						}
						continue;
					}
					// Red needs option 128 with a hostile player, or canAttack; yellow needs
					// option 256 with a non-hostile one. A player matching neither gets no dot.
					if ((Game.hasOption(128) && Entity.isHostile(b)) || MapUnit.canAttack(b)) {
						g.setColor(0xff0000);
						g.fillRect(boxLeft + b.offsetX * boxWidth / (Game.mapWidth * 24), boxTop + b.offsetY * boxHeight / (Game.mapHeight * 24), 2, 2);
					} else if (Game.hasOption(256) && !Entity.isHostile(b)) {
						g.setColor(0xffff00);
						g.fillRect(boxLeft + b.offsetX * boxWidth / (Game.mapWidth * 24), boxTop + b.offsetY * boxHeight / (Game.mapHeight * 24), 2, 2);
					}
				}
			}

			// Event objects of actorType 4 are drawn as crosses: orange for priority 1, near-white
			// otherwise. Their phase flips every 2 blink ticks.
			for (int i = 0; i < Game.eventObjects.size(); i++) {
				SpriteActor actor;
				StatusEntry f;
				if ((actor = (SpriteActor) Game.eventObjects.elementAt(i)).actorType == 4 && actor != null && (f = (StatusEntry) actor).visible) {
					if (f.priority == 1) {
						g.setColor(0xfcb050);
					} else {
						g.setColor(0xfff0f0);
					}
					UiPainter.drawCross(g, boxLeft + f.offsetX * boxWidth / (Game.mapWidth * 24), boxTop + f.offsetY * boxHeight / (Game.mapHeight * 24), (Game.blinkCounter >> 1) % 2);
				}
			}

			// Monsters show only if option 128, 256 or 1024 is on. Non-hostile ones are green
			// under 256; hostile ones are red under 128 or 1024.
			if (Game.hasOption(128) || Game.hasOption(256) || Game.hasOption(1024)) {
				for (int i = 0; i < Entity.monsters.size(); i++) {
					MonsterUnit u;
					if ((u = (MonsterUnit) Entity.monsters.elementAt(i)) != null && !u.isDead()) {
						if (Game.hasOption(256) && !Entity.isHostile(u)) {
							g.setColor(0xff00);
							g.fillRect(boxLeft + u.offsetX * boxWidth / (Game.mapWidth * 24), boxTop + u.offsetY * boxHeight / (Game.mapHeight * 24), 2, 2);
						}
						if (Game.hasOption(128) || Game.hasOption(1024)) {
							if (Entity.isHostile(u)) {
								g.setColor(0xff0000);
								g.fillRect(boxLeft + u.offsetX * boxWidth / (Game.mapWidth * 24), boxTop + u.offsetY * boxHeight / (Game.mapHeight * 24), 2, 2);
							}
						}
					}
				}

			}
			if (markers != null && !markers.isEmpty()) {
				MapMarker p;
				// The body sets the colour from each marker, then the loop's update step draws
				// that marker's dot.
				for (Enumeration enumeration = markers.elements(); enumeration.hasMoreElements(); g.fillRect(boxLeft + p.x * boxWidth / (Game.mapWidth * 24), boxTop + p.y * boxHeight / (Game.mapHeight * 24), 2, 2)) {
					p = (MapMarker) enumeration.nextElement();
					g.setColor(p.color);
				}

			}

			// The clip goes back to the full 640x360 screen before the status text.
			g.setClip(0, 0, 640, 360);
			MarkupText.useImageFont(g, 0xfff000, 0xff000000, 4);
			String status = Game.statusLine;
			int statusRect[] = new int[4];
			Game.hud.getFrameRect(2, 1, statusRect, 0);
			// With option 4096, a valid areaIndex prefixes the area name in brackets. An
			// out-of-range index leaves the text unchanged and prints text 664 with the index.
			if (Game.hasOption(4096)) {
				if (Game.areaIndex >= 0 && Game.areaIndex < AreaInfo.names.length) {
					status = "[" + AreaInfo.names[Game.areaIndex] + "]" + status;
				} else {
					GameUtils.print(Game.text(664) + Game.areaIndex);
				}
			}
			UiPainter.drawTextAlignedDefault(g, "^1" + status + "^1", MarkupText.measureWidth(status), originX + statusRect[0], 0 + statusRect[1] - 6, statusRect[2], MarkupText.textHeight(status), false);
			break;
		}
	}

	// Per-frame update of the map screen
	public void update() {
		// No input is handled while the game is not running.
		if (!Game.running) {
			return;
		}
		switch (state) {
		case 1: // '\001'
			handleInput();
			break;

		case 0: // '\0'
		default:
			break;
		}
	}

	// Handles touch and key input for the current mode, then scrolls the map
	private void handleInput() {
		// nameChanged is set when the selection changed during this call, so the node name is
		// shown once afterwards.
		int nameChanged;
		switch (mode) {
		default:
			Game.touchFire = false;
			break;

		case 1: // '\001'
			nameChanged = 0;
			// A press inside the view starts a drag. The point is packed as x + (y << 16); x is
			// read back with & 0xffff and y with >> 16, which holds for coordinates from 0 to
			// 65535.
			if (Game.tappedIn(14, 56, 504, 266)) {
				dragPoint = Game.pressX + (Game.pressY << 16);
			}
			if (Game.pointInRect(Game.releaseX, Game.releaseY, 0, 0, 672, 384)) {
				dragPoint = -1;
			}
			// Each move while held shifts the target by the pointer delta. A press at (100,200)
			// moved to (110,195) adds 10 to targetX and -5 to targetY, then stores the new point.
			if (Game.pointInRect(Game.pointerX, Game.pointerY, 0, 0, 672, 384) && Game.pointerDown && dragPoint != -1 && dragPoint != Game.pointerX + (Game.pointerY << 16)) {
				targetX += Game.pointerX - (dragPoint & 0xffff);
				targetY += Game.pointerY - (dragPoint >> 16);
				dragPoint = Game.pointerX + (Game.pointerY << 16);
			}
			// Each node has a 36x36 tap box at its layout position, offset by the view origin and
			// the current scroll. Tapping the selected node sets touchFire; tapping another node
			// selects it and recentres on it.
			for (int i = 0; i < nodeLayout.length; i++) {
				if (Game.tappedIn(nodeLayout[i][0] + 14 + mapX, nodeLayout[i][1] + 56 + mapY, 36, 36) && Game.tappedIn(14, 56, 504, 266)) {
					if (selectedNode == i) {
						Game.touchFire = true;
					} else {
						nameChanged = 1;
						selectedNode = i;
						targetX = 252 - nodeLayout[selectedNode][0] - 20;
						targetY = 133 - nodeLayout[selectedNode][1] - 20;
						Game.redraw = 3;
					}
				}
			}

			if (nameChanged != 0) {
				Game.showMessage(Game.text(6, nodeTable[0][selectedNode][6] + 1), 170, 10);
			}
			// Travels to the selected node's region. If the player is already in that region, only
			// a notice is shown. The screen then switches to mode 3, and softKeys is cleared, so
			// this must be the last use of softKeys in this pass. When travel is locked, mode 4
			// shows message 710 as the menu does.
			boolean travel = softKeys.hitTestPos(540, 280);
			if (travel && Game.locked) {
				Game.redraw = 1;
				mode = 4;
				message = Game.text(710);
			} else if (travel) {
				Game.hero.stopMoving();
				MapUnit.autoMove = false;
				Game.resetWorld();
				int region = nodeTable[0][selectedNode][7];
				int subRegion = nodeTable[0][selectedNode][8];
				Game.mapActive = true;
				if (Game.currentRegion != region) {
					Game.resetFlag = false;
					Game.net.requestTravel(region, subRegion);
					Game.setScreen(Game.STATE_WORLD);
				} else {
					Game.showNotice(Game.text(711));
				}
				if (Game.pendingEnd) {
					Game.finishTravel();
				}
				mode = 3;
				Game.refreshView();
				softKeys = null;
			}
			// Confirm opens the travel menu (mode 2); back only refreshes the view. Directional
			// keys are read only when neither was pressed.
			if (Game.isKeyPressed(0x30000) || Game.confirmTouched()) {
				Game.redraw = 1;
				mode = 2;
				Game.touchFire = false;
			} else if (Game.isKeyPressed(0x40000) || Game.backTouched()) {
				Game.redraw = 1;
				Game.refreshView();
			} else {
				// Each direction reads one neighbour column (2 to 5), and -1 keeps the selection.
				// From node 0, key 0x4004 moves to node 4 (column 2) and 0x8100 to node 7 (column
				// 3). The checks are independent, so two held directions can move twice in one
				// pass.
				Game.setKeyRepeat(true);
				nameChanged = 0;
				if (Game.isKeyPressed(0x4004)) {
					int previous = selectedNode;
					selectedNode = nodeTable[0][selectedNode][2] == -1 ? selectedNode : nodeTable[0][selectedNode][2];
					if (previous != selectedNode) {
						nameChanged = 1;
						dirty = true;
					}
				}
				if (Game.isKeyPressed(0x8100)) {
					int previous = selectedNode;
					selectedNode = nodeTable[0][selectedNode][3] == -1 ? selectedNode : nodeTable[0][selectedNode][3];
					if (previous != selectedNode) {
						nameChanged = 1;
						dirty = true;
					}
				}
				if (Game.isKeyPressed(0x1010)) {
					int previous = selectedNode;
					selectedNode = nodeTable[0][selectedNode][4] == -1 ? selectedNode : nodeTable[0][selectedNode][4];
					if (previous != selectedNode) {
						nameChanged = 1;
						dirty = true;
					}
				}
				if (Game.isKeyPressed(0x2040)) {
					int previous = selectedNode;
					selectedNode = nodeTable[0][selectedNode][5] == -1 ? selectedNode : nodeTable[0][selectedNode][5];
					if (previous != selectedNode) {
						nameChanged = 1;
						dirty = true;
					}
				}
				if (nameChanged != 0) {
					Game.showMessage(Game.text(6, nodeTable[0][selectedNode][6] + 1), 170, 10);
				}
				Game.touchFire = false;
			}
			break;

		case 2: // '\002'
			nameChanged = 0;
			int menuSize = 2;
			int picked;
			// touchedOption returns -1 when no item was touched. Touching the highlighted item
			// sets touchFire; touching the other only moves the highlight.
			if ((picked = Game.touchedOption(menuSize, 0)) != -1) {
				if (menuIndex == picked) {
					Game.touchFire = true;
				} else {
					menuIndex = picked;
					Game.redraw = 3;
				}
			}
			if (Game.isKeyPressed(0x30000)) {
				Game.redraw = 1;
				// Item 0 repeats the travel steps of the map button, including the locked check
				// that switches to mode 4. Item 1 returns to browsing.
				switch (menuIndex) {
				default:
					break;

				case 0: // '\0'
					if (Game.locked) {
						mode = 4;
						message = Game.text(710);
						break;
					} 
					Game.hero.stopMoving();
					MapUnit.autoMove = false;
					Game.resetWorld();
					int region = nodeTable[0][selectedNode][7];
					int subRegion = nodeTable[0][selectedNode][8];
					Game.mapActive = true;
					if (Game.currentRegion != region) {
						Game.resetFlag = false;
						Game.net.requestTravel(region, subRegion);
						Game.setScreen(Game.STATE_WORLD);
					} else
						Game.showNotice(Game.text(711));
					if (Game.pendingEnd)
						Game.finishTravel();
					mode = 3;
					Game.refreshView();
					break;

				case 1: // '\001'
					mode = 1;
					break;
				}
				Game.touchFire = false;
			} else {
				// Both keys wrap within the two items: 0 to 1 and 1 to 0.
				if (Game.isKeyPressed(0x4004)) {
					if (menuIndex <= 0) {
						menuIndex = 1;
					} else {
						menuIndex--;
					}
				}
				if (Game.isKeyPressed(0x8100)) {
					if (menuIndex >= 1) {
						menuIndex = 0;
						Game.touchFire = false;
						// This break leaves the mode switch, so touchFire is cleared here first.
						break;
					} else {
						menuIndex++;
					}
				}
				Game.touchFire = false;
			}
			break;

		case 4: // '\004'
			// Confirm closes the message and calls openMap, which reselects the node of the
			// current location.
			if (Game.isKeyPressed(0x30000)) {
				Game.redraw = 3;
				mode = 1;
				openMap();
			}
			Game.touchFire = false;
			break;
		}
		// Scrolling runs only in mode 1, after the input above, so a travel or menu switch in this
		// pass stops the easing.
		switch (mode) {
		case 1: // '\001'
			// targetX stays in [504 - mapMaxX, 0] and targetY in [266 - mapMaxY, 0].
			if (targetX > 0) {
				targetX = 0;
			} else if (targetX - 504 < -mapMaxX) {
				targetX = -(mapMaxX - 504);
			}
			if (targetY > 0) {
				targetY = 0;
			} else if (targetY - 266 < -mapMaxY) {
				targetY = -(mapMaxY - 266);
			}
			// A recentring target set here is clamped at the start of the next pass, before the
			// map moves, because the map does not move in this branch.
			if (dirty) {
				targetX = 252 - nodeLayout[selectedNode][0] - 20;
				targetY = 133 - nodeLayout[selectedNode][1] - 20;
				dirty = false;
			} else {
				// Distances of 15 or more move a quarter of the gap, and shorter ones move 3 px;
				// an overshoot snaps to the target. From mapX 0 to targetX -100 the steps are 25
				// then 18 (to -25, then -43).
				stepX = Math.abs(mapX - targetX) / 5 >= 3 ? Math.abs(mapX - targetX) / 4 : 3;
				stepY = Math.abs(mapY - targetY) / 5 >= 3 ? Math.abs(mapY - targetY) / 4 : 3;
				if (mapX > targetX) {
					if ((mapX -= stepX) <= targetX) {
						mapX = targetX;
					}
				} else if (mapX < targetX) {
					if ((mapX += stepX) >= targetX) {
						mapX = targetX;
					}
				}
				if (mapY > targetY) {
					if ((mapY -= stepY) <= targetY) {
						mapY = targetY;
					}
				} else if (mapY < targetY) {
					if ((mapY += stepY) >= targetY) {
						mapY = targetY;
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Everything drawn in modes 1 and 2 is clipped to the 504x266 view at (14,56); the compass is
	 * drawn for every mode.
	 */
	private static void drawMap(Graphics g, int dx, int dy) {
		g.setClip(14, 56, 504, 266);
		switch (mode) {
		case 1: // '\001'
		case 2: // '\002'
			ImageCache.getSprite(20).draw(g, 0, dx + 14, dy + 56, 0, 0, 0);
			// The highlight starts 6 px before the node and is 52 px square, 16 more than the
			// default 36 px box.
			Game.drawCursor(g, 14 + nodeLayout[selectedNode][0] - 6 + dx, 56 + nodeLayout[selectedNode][1] - 6 + dy, 52, 52);
			MarkupText.useImageFont(g, -14937586, -1656263, 4);
			for (int i = 0; i < nodeNames.length; i++) {
				// Labels sit 18 px right of the node's left edge, half the 36 px default; a box of
				// another size shifts the label by the difference.
				int labelX = nodeLayout[i][0] + 14 + mapX + 18;
				int labelY = nodeLayout[i][1] + 56 + mapY;
				if (nodeLayout[i][2] != 36) {
					labelX += nodeLayout[i][2] - 36;
				}
				if (nodeLayout[i][3] != 36) {
					labelY += nodeLayout[i][3] - 36;
				}
				MarkupText.drawAligned(g, nodeNames[i], labelX, labelY, 33);
			}

			g.setClip(0, 0, 640, 360);
			break;

		default:
			break;
		}
		g.setClip(0, 0, 640, 360);
		MarkupText.useImageFont(g, 0, -13870883, -1);
		Game.drawCompass(g, 518, 62, true);
		g.setClip(0, 0, 640, 360);
	}


}

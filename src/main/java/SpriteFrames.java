/*
 * Reads a sprite's binary tables from a stream, then animates and draws the sprite from them. load
 * fills every table, so it must run before any other method; the tables hold image ids, five-value
 * shapes, per-frame parts with attack and body boxes, four vector shape lists, and per-action
 * frame lists. advance moves a caller-owned four-int play state through one action. draw renders
 * one frame's parts at an anchor point with optional flips, using the unit passed in to map shape
 * modules to images.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrames {
	/**
	 * Five shorts per shape, read by draw as module index, source x, source y, width and height; a
	 * part's shape index is multiplied by five to reach its row.
	 */
	private short[] frameShapes;
	/**
	 * Per frame, four shorts per part: flag bits, shape index, x offset and y offset. A shape
	 * index of -1 to -4 marks a rectangle, rounded rectangle, line or arc, and draw then reads the
	 * third and fourth slots as the row in that kind's list and the x offset.
	 */
	private short[][] frameParts;
	/**
	 * Per action, two shorts per frame: the frame id and the number of advance calls it stays.
	 */
	private short[][] actionFrames;
	/**
	 * Four edges per frame; they stay all zero when the frame's header byte leaves them out.
	 */
	private short[][] attackBoxes;
	private short[][] bodyBoxes;
	private short[][] rectShapes;
	private short[][] roundRectShapes;
	private short[][] lineShapes;
	private short[][] arcShapes;
	public byte[] frameCounts;
	/**
	 * Five bytes per action: byte 0 is the upper nibble of the action's flag byte, and bytes 1 to
	 * 4 are read only when the lower nibble is nonzero, otherwise they stay zero.
	 */
	public byte[] actionFlags;
	public int version;
	public int[] imageIds;

	public final void load(DataInputStream in) throws Exception {
		// After the version, each table is announced by a value-size code for readValue (0 byte, 1
		// short, otherwise int) and by counts read as unsigned shorts, in exactly this order.
		this.version = in.readInt();
		int shapeValueSize = readValue(in, 0, true);
		int shapeCount = readValue(in, 1, true);
		int offsetValueSize = readValue(in, 0, true);
		int frameCount = readValue(in, 1, true);
		int partValueSize = readValue(in, 0, true);
		int actionFrameValueSize = readValue(in, 0, true);
		int actionCount = readValue(in, 1, true);
		int flagValueSize = readValue(in, 0, true);
		int indexCount = readValue(in, 1, true);
		int rectCount = readValue(in, 1, true);
		int roundRectCount = readValue(in, 1, true);
		int lineCount = readValue(in, 1, true);
		int arcCount = readValue(in, 1, true);
		// These indexes run across all frames, so each vector kind's header count must equal the
		// number of such parts in the whole file.
		int rectIndex = 0;
		int roundRectIndex = 0;
		int lineIndex = 0;
		int arcIndex = 0;
		this.rectShapes = new short[rectCount][];
		this.roundRectShapes = new short[roundRectCount][];
		this.lineShapes = new short[lineCount][];
		this.arcShapes = new short[arcCount][];
		this.imageIds = new int[indexCount];
		for (int i = 0; i < indexCount; i++) {
			this.imageIds[i] = in.readUnsignedShort();
		}
		this.frameShapes = new short[shapeCount * 5];
		for (int i = 0; i < shapeCount * 5; ++i) {
			this.frameShapes[i] = (short) readValue(in, shapeValueSize, true);
		}
		this.frameParts = new short[frameCount][];
		this.attackBoxes = new short[frameCount][];
		this.bodyBoxes = new short[frameCount][];
		for (int j = 0; j < frameCount; ++j) {
			// Upper nibble set means the four edges of the attack box follow, lower nibble set means
			// those of the body box; otherwise the boxes stay all zero.
			int value = readValue(in, 0, false);
			this.attackBoxes[j] = new short[4];
			this.bodyBoxes[j] = new short[4];
			if ((value >> 4 & 255) > 0) {
				for (int k = 0; k < 4; ++k) {
					this.attackBoxes[j][k] = (short) readValue(in, offsetValueSize, false);
				}
			}
			if ((value & 15) > 0) {
				for (int k = 0; k < 4; ++k) {
					this.bodyBoxes[j][k] = (short) readValue(in, offsetValueSize, false);
				}
			}
			value = readValue(in, 1, true);
			this.frameParts[j] = new short[value * 4];
			for (int i = 0; i < value; ++i) {
				this.frameParts[j][i * 4] = (short) readValue(in, 0, true);
				// The shape index is cast to short, so with two-byte values 65535 to 65532 arrive
				// as -1 to -4, the vector kinds that carry five more values.
				this.frameParts[j][i * 4 + 1] = (short) readValue(in, partValueSize, true);
				this.frameParts[j][i * 4 + 2] = (short) readValue(in, partValueSize, false);
				this.frameParts[j][i * 4 + 3] = (short) readValue(in, partValueSize, false);
				if (this.frameParts[j][i * 4 + 1] == -1) {
					this.rectShapes[rectIndex] = new short[5];
					this.rectShapes[rectIndex][0] = (short) readValue(in, partValueSize, false);
					this.rectShapes[rectIndex][1] = (short) readValue(in, partValueSize, false);
					this.rectShapes[rectIndex][2] = (short) readValue(in, partValueSize, false);
					this.rectShapes[rectIndex][3] = (short) readValue(in, partValueSize, false);
					this.rectShapes[rectIndex][4] = (short) readValue(in, partValueSize, false);
					++rectIndex;
				} else if (this.frameParts[j][i * 4 + 1] == -2) {
					this.roundRectShapes[roundRectIndex] = new short[5];
					this.roundRectShapes[roundRectIndex][0] = (short) readValue(in, partValueSize, false);
					this.roundRectShapes[roundRectIndex][1] = (short) readValue(in, partValueSize, false);
					this.roundRectShapes[roundRectIndex][2] = (short) readValue(in, partValueSize, false);
					this.roundRectShapes[roundRectIndex][3] = (short) readValue(in, partValueSize, false);
					this.roundRectShapes[roundRectIndex][4] = (short) readValue(in, partValueSize, false);
					++roundRectIndex;
				} else if (this.frameParts[j][i * 4 + 1] == -3) {
					this.lineShapes[lineIndex] = new short[5];
					this.lineShapes[lineIndex][0] = (short) readValue(in, partValueSize, false);
					this.lineShapes[lineIndex][1] = (short) readValue(in, partValueSize, false);
					this.lineShapes[lineIndex][2] = (short) readValue(in, partValueSize, false);
					this.lineShapes[lineIndex][3] = (short) readValue(in, partValueSize, false);
					this.lineShapes[lineIndex][4] = (short) readValue(in, partValueSize, false);
					++lineIndex;
				} else {
					if (this.frameParts[j][i * 4 + 1] != -4) {
						continue;
					}
					this.arcShapes[arcIndex] = new short[5];
					this.arcShapes[arcIndex][0] = (short) readValue(in, partValueSize, false);
					this.arcShapes[arcIndex][1] = (short) readValue(in, partValueSize, false);
					this.arcShapes[arcIndex][2] = (short) readValue(in, partValueSize, false);
					this.arcShapes[arcIndex][3] = (short) readValue(in, partValueSize, false);
					this.arcShapes[arcIndex][4] = (short) readValue(in, partValueSize, false);
					++arcIndex;
				}
			}
		}
		this.actionFrames = new short[actionCount][];
		this.frameCounts = new byte[actionCount];
		this.actionFlags = new byte[actionCount * 5];
		for (int m = 0; m < actionCount; ++m) {
			int value;
			// Each action gives a signed short frame count, kept as a byte, then for each frame an
			// id of actionFrameValueSize and a signed byte of ticks.
			value = readValue(in, 1, false);
			this.frameCounts[m] = (byte) value;
			this.actionFrames[m] = new short[value * 2];
			for (int k = 0; k < value; ++k) {
				this.actionFrames[m][k * 2] = (short) readValue(in, actionFrameValueSize, false);
				this.actionFrames[m][k * 2 + 1] = (short) readValue(in, 0, false);
			}
			value = readValue(in, 0, false);
			this.actionFlags[m * 5 + 0] = (byte) ((value & 240) >> 4);
			if ((value & 15) != 0) {
				for (int k = 1; k < 5; ++k) {
					this.actionFlags[m * 5 + k] = (byte) readValue(in, flagValueSize, false);
				}
			}
		}
	}

	// size: 0 = byte, 1 = short, otherwise int
	private static int readValue(DataInputStream in, int size, boolean unsigned) throws IOException {
		if (size == 0) {
			if (unsigned) {
				return in.readUnsignedByte();
			}
			return in.readByte();
		}
		if (size == 1) {
			if (unsigned) {
				return in.readUnsignedShort();
			}
			return in.readShort();
		}
		return in.readInt();
	}

	/**
	 * Masks the stored id to 0 to 255, so a stored -1 comes back as 255.
	 */
	public final int frameIdAt(int animIdx, int frameIdx) {
		return this.actionFrames[animIdx][frameIdx << 1] & 255;
	}

	// playerData: [0] frame id, [1] action, [2] frame in action, [3] ticks in frame
	public final boolean advance(int[] playerData, boolean loop) {
		// Returns true only when the action runs past its last frame. Looping wraps to frame 0;
		// otherwise the state stays on the last frame and returns true each time that frame's
		// ticks run out. With three frames of two ticks each, calls 2, 4 and 6 change the frame,
		// and call 6 returns true.
		playerData[3]++;
		// Comparing with >= means a frame of d ticks stays for d calls, and a duration of 0 or 1
		// moves on at the first call.
		if (playerData[3] >= this.actionFrames[playerData[1]][(playerData[2] << 1) + 1]) {
			playerData[2]++;
			if (playerData[2] > this.frameCounts[playerData[1]] - 1) {
				if (!loop) {
					playerData[2]--;
				} else {
					playerData[2] = 0;
				}
				playerData[0] = this.frameIdAt(playerData[1], playerData[2]);
				playerData[3] = 0;
				return true;
			}
			playerData[0] = this.frameIdAt(playerData[1], playerData[2]);
			playerData[3] = 0;
		}
		return false;
	}

	public final void draw(Graphics graphics, Unit mon, int x, int y, int frameIndex, boolean flipH, boolean flipV) {
		short[] parts = this.frameParts[frameIndex];
		short[] frames = mon.frames;
		int typeId = mon.typeId;
		Game.loadSprite(typeId);
		// Clipped sprites take a two-pass path that treats every part as an image part; vector
		// shapes are drawn only by the path further below.
		if (GameConfig.isClippedSprite(typeId)) {
			int right = 0;
			int bottom = 0;
			int left = 0;
			int top = 0;
			// first pass: bounding box of all parts
			for (int p = 0; p < parts.length; p += 4) {
				int shape = parts[p + 1] * 5;
				int flags = parts[p] & 255;
				short w = this.frameShapes[shape + 3];
				short h = this.frameShapes[shape + 4];
				// A part's flag bit 0 flips it horizontally and bit 1 vertically, XORed with the
				// call's flips, so a flipped part inside a flipped frame draws unflipped.
				boolean v1 = flipH ^ (flags & 1) != 0;
				boolean v2 = flipV ^ (flags & 2) != 0;
				int px = flipH ? x - parts[p + 2] : x + parts[p + 2];
				int py = flipV ? y - parts[p + 3] : y + parts[p + 3];
				// A flipped part is anchored at its far edge. With x 100, offset 10, width 20 and
				// flipH: px is 90 and drawX is 70, so the part spans 70 to 90, the mirror of 110
				// to 130.
				int drawX = px - (v1 ? w : 0);
				int drawY = py - (v2 ? h : 0);
				if (p == 0) {
					left = drawX;
					top = drawY;
					right = left + w;
					bottom = top + h;
				} else {
					left = Math.min(left, drawX);
					top = Math.min(top, drawY);
					right = Math.max(right, drawX + w);
					bottom = Math.max(bottom, drawY + h);
				}
			}
			// The union box of all parts is handed over before any part is drawn.
			GameConfig.setDrawBounds(left, top, Math.abs(left - right), Math.abs(top - bottom));
			for (int p = 0; p < parts.length; p += 4) {
				int shape = parts[p + 1] * 5;
				int flags = parts[p] & 255;
				short module = this.frameShapes[shape];
				short srcX = this.frameShapes[shape + 1];
				short srcY = this.frameShapes[shape + 2];
				short w = this.frameShapes[shape + 3];
				short h = this.frameShapes[shape + 4];
				boolean v1 = flipH ^ (flags & 1) != 0;
				boolean v2 = flipV ^ (flags & 2) != 0;
				int px = flipH ? x - parts[p + 2] : x + parts[p + 2];
				int py = flipV ? y - parts[p + 3] : y + parts[p + 3];
				int drawX = px - (v1 ? w : 0);
				int drawY = py - (v2 ? h : 0);
				// Parts wholly outside the 240 by 320 screen are skipped; the same test guards
				// every draw below.
				if (drawX + w > 0 && drawX < 240 && drawY + h > 0 && drawY < 320) {
					// 2 mirrors horizontally, 1 is a mirror turned 180 degrees (a vertical flip),
					// and both together make 3, a 180 degree turn, as in the MIDP Sprite transform
					// codes.
					int transform = (v1 ? 2 : 0) + (v2 ? 1 : 0);
					short image = frames[module];
					GameConfig.drawClipRegion(graphics, GameConfig.clipImages[image], drawX, drawY, transform, GameConfig.clipMirrored[image], srcX, srcY, w, h);
				}
			}
			return;
		}
		for (int p = 0; p < parts.length; p += 4) {
			short kind = parts[p + 1];
			int shape = kind * 5;
			if (kind < 0) {
				// vector shapes: index into shape table, x offset
				short index = parts[p + 2];
				short offX = parts[p + 3];
				if (kind == -1) {
					// Each vector shape row holds y offset, width, height, then the high and low
					// halves of a colour word.
					short offY = this.rectShapes[index][0];
					short w = this.rectShapes[index][1];
					short h = this.rectShapes[index][2];
					// Flipping mirrors the offset and shifts it by the shape's size, so the box
					// covers the mirrored span.
					int drawX = flipH ? x - offX - w : x + offX;
					int drawY = flipV ? y - offY - h : y + offY;
					// Two shorts combine into one int: bit 0 chooses fill or outline, and the
					// remaining bits shifted right by one are the colour.
					int color = this.rectShapes[index][3] << 16 | this.rectShapes[index][4] & 0xffff;
					// Halves 0x00FF and 0x0001 give the word 0x00FF0001: bit 0 is set, so the
					// rectangle is filled, in colour 0x7F8000.
					graphics.setColor(color >> 1);
					if (drawX + w > 0 && drawX < 240 && drawY + h > 0 && drawY < 320) {
						if ((color & 1) != 0) {
							graphics.fillRect(drawX, drawY, w, h);
						} else {
							graphics.drawRect(drawX, drawY, w, h);
						}
					}
				} else if (kind == -2) {
					short offY = this.roundRectShapes[index][0];
					short w = this.roundRectShapes[index][1];
					short h = this.roundRectShapes[index][2];
					int drawX = flipH ? x - offX - w : x + offX;
					int drawY = flipV ? y - offY - h : y + offY;
					if (drawX + w > 0 && drawX < 240 && drawY + h > 0 && drawY < 320) {
						int color = this.roundRectShapes[index][3] << 16 | this.roundRectShapes[index][4] & 0xffff;
						graphics.setColor(color >> 1);
						if ((color & 1) != 0) {
							graphics.fillRoundRect(drawX, drawY, w, h, 10, 10);
						} else {
							graphics.drawRoundRect(drawX, drawY, w, h, 10, 10);
						}
					}
				} else if (kind == -3) {
					short offY = this.lineShapes[index][0];
					short w = this.lineShapes[index][1];
					short h = this.lineShapes[index][2];
					int drawX = flipH ? x - offX - w : x + offX;
					int drawY = flipV ? y - offY - h : y + offY;
					if (drawX + w > 0 && drawX < 240 && drawY + h > 0 && drawY < 320) {
						int color = this.lineShapes[index][3] << 16 | this.lineShapes[index][4] & 0xffff;
						graphics.setColor(color >> 1);
						if ((color & 1) != 0) {
							graphics.drawLine(drawX, drawY, drawX + w, drawY + h);
						} else {
							graphics.drawLine(drawX, drawY, drawX + w, drawY + h);
						}
					}
				} else if (kind == -4) {
					short offY = this.arcShapes[index][0];
					short w = this.arcShapes[index][1];
					short h = this.arcShapes[index][2];
					int drawX = flipH ? x - offX - w : x + offX;
					int drawY = flipV ? y - offY - h : y + offY;
					if (drawX + w > 0 && drawX < 240 && drawY + h > 0 && drawY < 320) {
						int color = this.arcShapes[index][3] << 16 | this.arcShapes[index][4] & 0xffff;
						graphics.setColor(color >> 1);
						if ((color & 1) != 0) {
							graphics.fillArc(drawX, drawY, w, h, 0, 360);
						} else {
							graphics.drawArc(drawX, drawY, w, h, 0, 360);
						}
					}
				}
			} else {
				int flags = parts[p] & 255;
				short module = this.frameShapes[shape];
				short srcX = this.frameShapes[shape + 1];
				short srcY = this.frameShapes[shape + 2];
				short w = this.frameShapes[shape + 3];
				short h = this.frameShapes[shape + 4];

				boolean v1 = flipH ^ (flags & 1) != 0;
				boolean v2 = flipV ^ (flags & 2) != 0;
				// Flag bit 2 marks a part drawn with a quarter turn.
				boolean v3 = (flags & 4) != 0;
				int px = flipH ? x - parts[p + 2] : x + parts[p + 2];
				int py = flipV ? y - parts[p + 3] : y + parts[p + 3];
				// rotated parts swap width and height on screen
				short drawW = v3 ? h : w;
				short drawH = v3 ? w : h;
				int drawX = px - ((v1 ^ v3) ? drawW : 0);
				int drawY = py - (v2 ? drawH : 0);
				if (drawX + drawW > 0 && drawX < 240 && drawY + drawH > 0 && drawY < 320) {
					short image = frames[module];
					int mirror;
					int rotate;
					if (v3) {
						// These give MIDP Sprite codes 4 to 7: no flips gives 5, a 90 degree turn,
						// and both flips give 6, a 270 degree turn.
						mirror = (v1 ? 0 : 1) + (v2 ? 2 : 0);
						rotate = 4;
					} else {
						mirror = v1 ? 2 : 0;
						rotate = v2 ? 1 : 0;
					}
					// The source region uses the unturned w and h because drawRegion swaps them
					// itself for quarter turns; anchor 0 means top left.
					graphics.drawRegion(Game.images[image], srcX, srcY, w, h, mirror + rotate, drawX, drawY, 0);
				}
			}
		}
	}

	/**
	 * Mirroring swaps components 0 and 2 and negates them, so edges -5 and 12 become -12 and 5;
	 * components 1 and 3 pass through unchanged.
	 */
	public final short getAttackBox(int frame, int component, boolean mirror) {
		if (mirror) {
			if (component == 0) {
				return (short) (-this.attackBoxes[frame][2]);
			}
			if (component == 2) {
				return (short) (-this.attackBoxes[frame][0]);
			}
			return this.attackBoxes[frame][component];
		}
		return this.attackBoxes[frame][component];
	}
	/**
	 * Follows the same mirroring rule as getAttackBox, applied to the body box.
	 */
	public final short getBodyBox(int frame, int component, boolean mirror) {
		if (mirror) {
			if (component == 0) {
				return (short) (-this.bodyBoxes[frame][2]);
			}
			if (component == 2) {
				return (short) (-this.bodyBoxes[frame][0]);
			}
			return this.bodyBoxes[frame][component];
		}
		return this.bodyBoxes[frame][component];
	}
}

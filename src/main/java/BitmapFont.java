import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
	private int cacheSlot = -1;
	private static short cacheKeys[][];
	private static int cacheCursors[];
	private static int cacheSizes[];
	private static BitmapFont cacheOwners[][];
	private static int savedPage;
	static int maxLineWidth;
	static int textHeight;
	private int lineHeight;
	int lineGap;
	private int spaceWidth;
	private int originY;
	private boolean underlineOn = false;
	private boolean boldOn = false;
	short charTable[][];
	private short charTableSize;
	private static short wrapBuffer[] = null;
	static int rangeStart = -1;
	static int rangeEnd = -1;
	private static int charLimit = -1;
	private static int measuring = 0;
	private static int pixelBuffer[];
	private int glyphCount;
	private short glyphSrcX[];
	private short glyphSrcY[];
	private short glyphWidths[];
	private short glyphHeights[];
	private short shapeParams[];
	private short shapeOffsets[];
	private byte frameGlyphCounts[];
	private short frameStarts[];
	private byte frameRectBytes[];
	private short frameRectShorts[];
	private byte frameBoxBytes[];
	private short frameBoxShorts[];
	private short frameBoxStarts[];
	private byte glyphIndexLows[];
	private byte glyphFlags[];
	private short glyphOffsetXs[];
	private short glyphOffsetYs[];
	private byte glyphPageBits[];
	private byte cellCounts[];
	short cellStarts[];
	private byte cellFrameLows[];
	private byte cellDurations[];
	private byte cellOffsetXs[];
	private byte cellOffsetYs[];
	private byte cellFlags[];
	private short glyphMaps[][];
	private int glyphMapIndex;
	private byte pixelData[];
	private int pixelStarts[];
	int flags;
	private int paletteTables[][][];
	private int paletteCount;
	private int paletteSizes[];
	private int currentPalette;
	private boolean hasAlpha;
	private int renderFlags;
	private short pixelFormat;
	private int paletteMasks[];
	private int paletteShifts[];
	private Image imageCache[][];
	private static int transformMap[] = {
		Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270
	};
	private static int mirrorXMap[] = {
		1, 0, 3, 2, 6, 7, 4, 5
	};
	private static int mirrorYMap[] = {
		2, 3, 0, 1, 5, 4, 7, 6
	};
	private static int rotateMap[] = {
		4, 5, 6, 7, 3, 2, 1, 0
	};
	private byte glyphTypes[];
	private byte glyphPaletteSets[];
	private int glyphColors[];
	private static int measureMinX;
	private static int measureMinY;
	private static int measureMaxX;
	private static int measureMaxY;
	private static int scratchRect[] = new int[4];
	private static boolean gcEnabled = true;

	final void releaseBuffers() {
		glyphSrcY = null;
		glyphSrcX = null;
		glyphWidths = null;
		glyphHeights = null;
		glyphIndexLows = null;
		frameGlyphCounts = null;
		cellFrameLows = null;
		cellCounts = null;
		frameStarts = null;
		frameRectBytes = null;
		frameRectShorts = null;
		frameBoxBytes = null;
		frameBoxShorts = null;
		frameBoxStarts = null;
		cellStarts = null;
		if (glyphMaps != null) {
			for (int i = 0; i < glyphMaps.length; i++) {
				glyphMaps[i] = null;
			}
			glyphMaps = null;
		}
		if (paletteTables != null) {
			for (int i = 0; i < paletteTables.length; i++) {
				paletteTables[i] = null;
			}
			paletteTables = null;
		}
		releaseImages();
	}

	final void loadData(byte data[], int reserved) {
		if (data == null) {
			return;
		}
		try {
			if (gcEnabled) {
				System.gc();
			}
			flags = 0;
			int pos = 2;
			flags += (data[pos++] & 0xff);
			flags += ((data[pos++] & 0xff) << 8);
			flags += ((data[pos++] & 0xff) << 16);
			flags += ((data[pos++] & 0xff) << 24);
			glyphCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if (glyphCount > 0) {
				if ((flags & 32) != 0) {
					glyphSrcX = new short[glyphCount];
					glyphSrcY = new short[glyphCount];
				}
				glyphWidths = new short[glyphCount];
				glyphHeights = new short[glyphCount];
				int shapeCount = 0;
				int paramCount = 0;
				short shapes[][] = null;
				if ((flags & 4) != 0) {
					glyphPaletteSets = new byte[glyphCount];
				}
				// these three carry over to the next glyph when its type byte is not recognised
				boolean hasColor = false;
				boolean hasSrcPos = false;
				boolean hasSize = false;
				for (int g = 0; g < glyphCount; g++) {
					boolean hasArc = false;
					boolean hasTriangle = false;
					boolean hasGradient = false;
					if ((data[pos] & 0xff) == 0) {
						pos++;
						hasColor = false;
						hasSrcPos = true;
						hasSize = true;
						if ((flags & 4) != 0) {
							glyphPaletteSets[g] = data[pos++];
						}
					} else if ((data[pos] & 0xff) == 255) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 1;
						hasColor = true;
						hasSrcPos = false;
						hasSize = true;
					} else if ((data[pos] & 0xff) == 254) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 2;
						hasColor = true;
						hasSrcPos = false;
						hasSize = true;
					} else if ((data[pos] & 0xff) == 253) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 5;
						hasColor = false;
						hasSrcPos = false;
						hasSize = true;
					} else if ((data[pos] & 0xff) == 252) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 3;
						hasColor = true;
						hasSrcPos = false;
						hasSize = true;
						hasArc = true;
					} else if ((data[pos] & 0xff) == 251) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 4;
						hasColor = true;
						hasSrcPos = false;
						hasSize = true;
						hasArc = true;
					} else if ((data[pos] & 0xff) == 250) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 6;
						hasColor = true;
						hasSrcPos = false;
						hasSize = false;
						hasTriangle = true;
					} else if ((data[pos] & 0xff) == 249) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 7;
						hasColor = true;
						hasSrcPos = false;
						hasSize = false;
						hasTriangle = true;
					} else if ((data[pos] & 0xff) == 248) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 8;
						hasColor = true;
						hasSrcPos = false;
						hasSize = true;
						hasTriangle = false;
					} else if ((data[pos] & 0xff) == 247) {
						pos++;
						allocateGlyphData(glyphCount);
						glyphTypes[g] = 9;
						hasColor = true;
						hasGradient = true;
						hasSrcPos = false;
						hasSize = true;
						hasTriangle = false;
					}
					if (hasColor) {
						glyphColors[g]
								= (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
					}
					if (hasGradient) {
						if (shapes == null) {
							shapes = new short[glyphCount][];
						}
						short gradient[] = new short[3];
						int secondColor = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
						gradient[0] = (short) secondColor;
						gradient[1] = (short) (secondColor >> 16);
						gradient[2] = data[pos++];
						shapes[g] = gradient;
						shapeCount++;
						paramCount += 3;
					}
					if (hasSrcPos && (flags & 32) != 0) {
						glyphSrcX[g] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						glyphSrcY[g] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
					if (hasSize) {
						if ((flags & 16) == 0) {
							glyphWidths[g] = (short) (data[pos++] & 0xff);
							glyphHeights[g] = (short) (data[pos++] & 0xff);
						} else {
							glyphWidths[g] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
							glyphHeights[g] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						}
					}
					if (hasArc) {
						if (shapes == null) {
							shapes = new short[glyphCount][];
						}
						short arc[] = new short[2];
						arc[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						arc[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						shapes[g] = arc;
						shapeCount++;
						paramCount += 2;
					}
					if (hasTriangle) {
						if (shapes == null) {
							shapes = new short[glyphCount][];
						}
						short triangle[] = new short[4];
						triangle[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						triangle[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						triangle[2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						triangle[3] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						shapes[g] = triangle;
						shapeCount++;
						paramCount += 4;
					}
				}
				if (shapeCount > 0) {
					// pack the per-glyph shape parameters into one array with a (glyph, offset) index
					shapeParams = new short[paramCount];
					shapeOffsets = new short[shapeCount << 1];
					int packed = 0;
					short paramPos = 0;
					for (short g = 0; g < glyphCount; g++) {
						int count;
						if (glyphTypes[g] == 3 || glyphTypes[g] == 4) {
							count = 2;
						} else if (glyphTypes[g] == 6 || glyphTypes[g] == 7) {
							count = 4;
						} else if (glyphTypes[g] == 9) {
							count = 3;
						} else {
							count = -1;
						}
						if (count > 0) {
							shapeOffsets[packed << 1] = g;
							shapeOffsets[(packed << 1) + 1] = paramPos;
							for (int k = 0; k < count; k++) {
								shapeParams[paramPos] = shapes[g][k];
								paramPos++;
							}
							shapes[g] = null;
							packed++;
						}
					}
				}
			}
			short moduleCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if (moduleCount > 0) {
				glyphIndexLows = new byte[moduleCount];
				glyphOffsetXs = new short[moduleCount];
				glyphOffsetYs = new short[moduleCount];
				glyphFlags = new byte[moduleCount];
				if ((flags & 16384) != 0) {
					glyphPageBits = new byte[moduleCount];
				}
				for (int k = 0; k < moduleCount; k++) {
					glyphIndexLows[k] = data[pos++];
					if ((flags & 1024) == 0) {
						glyphOffsetXs[k] = data[pos++];
						glyphOffsetYs[k] = data[pos++];
					} else {
						glyphOffsetXs[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						glyphOffsetYs[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
					if ((flags & 16384) != 0) {
						glyphPageBits[k] = data[pos++];
					}
					glyphFlags[k] = data[pos++];
				}
			}
			if ((flags & 32768) != 0) {
				short rectCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				if ((flags & 1024) == 0) {
					frameBoxBytes = new byte[rectCount << 2];
					System.arraycopy(data, pos, frameBoxBytes, 0, rectCount << 2);
					pos += rectCount << 2;
				} else {
					frameBoxShorts = new short[rectCount << 2];
					int valueCount = rectCount << 2;
					for (int k = 0; k < valueCount; k++) {
						frameBoxShorts[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
				}
			}
			short frameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if (frameCount > 0) {
				frameGlyphCounts = new byte[frameCount];
				frameStarts = new short[frameCount];
				if ((flags & 32768) != 0) {
					frameBoxStarts = new short[frameCount + 1];
				}
				short rectTotal = 0;
				for (int k = 0; k < frameCount; k++) {
					frameGlyphCounts[k] = data[pos++];
					frameStarts[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					if ((flags & 32768) != 0) {
						if ((flags & 32768) != 0) {
							frameBoxStarts[k] = rectTotal;
							rectTotal += data[pos++];
						}
					}
				}
				if ((flags & 32768) != 0) {
					frameBoxStarts[frameBoxStarts.length - 1] = rectTotal;
				}
				if ((flags & 4096) == 0) {
					int valueCount = frameCount << 2;
					if ((flags & 1024) == 0) {
						frameRectBytes = new byte[valueCount];
						for (int k = 0; k < valueCount; k++) {
							frameRectBytes[k] = data[pos++];
						}
					} else {
						frameRectShorts = new short[valueCount];
						for (int k = 0; k < valueCount; k++) {
							frameRectShorts[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						}
					}
				}
			}
			short cellCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if (cellCount > 0) {
				cellFrameLows = new byte[cellCount];
				cellDurations = new byte[cellCount];
				cellOffsetXs = new byte[cellCount];
				cellOffsetYs = new byte[cellCount];
				cellFlags = new byte[cellCount];
				for (int k = 0; k < cellCount; k++) {
					cellFrameLows[k] = data[pos++];
					cellDurations[k] = data[pos++];
					cellOffsetXs[k] = data[pos++];
					cellOffsetYs[k] = data[pos++];
					cellFlags[k] = data[pos++];
				}
			}
			short cellGroupCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if (cellGroupCount > 0) {
				cellCounts = new byte[cellGroupCount];
				cellStarts = new short[cellGroupCount];
				for (int k = 0; k < cellGroupCount; k++) {
					cellCounts[k] = data[pos++];
					cellStarts[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				}
			}
			if (glyphCount <= 0) {
				if (gcEnabled) {
					System.gc();
				}
				return;
			}
			if ((flags & 16777216) != 0) {
				if ((flags & 16777216) != 0 && pos < data.length) {
					short colorFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					byte setCount = 1;
					if ((flags & 1073741824) != 0) {
						setCount = data[pos++];
					}
					if (paletteSizes == null) {
						paletteSizes = new int[setCount];
					}
					for (int set = 0; set < setCount; set++) {
						paletteCount = data[pos++] & 0xff;
						int size = data[pos++] & 0xff;
						if (size == 0) {
							size = 256;
						}
						paletteSizes[set] = size;
						if (paletteTables == null) {
							paletteTables = new int[setCount][4][];
						}
						for (int page = 0; page < paletteCount; page++) {
							paletteTables[set][page] = new int[size];
							int colors[] = paletteTables[set][page];
							if (colorFormat == -30584) {
								for (int k = 0; k < size; k++) {
									int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
									if ((color & -16777216) != -16777216) {
										hasAlpha = true;
									}
									colors[k] = color;
								}
							} else if (colorFormat == 17476) {
								for (int k = 0; k < size; k++) {
									short packed = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
									if ((packed & 0xf000) != 61440) {
										hasAlpha = true;
									}
									colors[k] = ((packed & 0xf000) << 16) | ((packed & 0xf000) << 12) | ((packed & 0xf00) << 12) | ((packed & 0xf00) << 8) | ((packed & 0xf0) << 8)
											| ((packed & 0xf0) << 4) | ((packed & 0xf) << 4) | (packed & 0xf);
								}
							} else if (colorFormat == 21781) {
								for (int k = 0; k < size; k++) {
									short packed = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
									int alpha = -16777216;
									if ((packed & 0x8000) != 32768) {
										alpha = 0;
										hasAlpha = true;
									}
									int color = alpha | ((packed & 0x7c00) << 9) | ((packed & 0x3e0) << 6) | ((packed & 0x1f) << 3);
									if (color == 16253176) {
										color = 16711935;
									}
									colors[k] = color;
								}
							} else if (colorFormat == 25861) {
								for (int k = 0; k < size; k++) {
									short packed = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
									int alpha = -16777216;
									if ((packed & 0xffff) == 63519) {
										alpha = 0;
										hasAlpha = true;
									}
									int color = alpha | ((packed & 0xf800) << 8) | ((packed & 0x7e0) << 5) | ((packed & 0x1f) << 3);
									if (color == 16253176) {
										color = 16711935;
									}
									colors[k] = color;
								}
							}
						}
					}
					pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					if (pixelFormat == -22976 || pixelFormat == -24281 || pixelFormat == -23978) {
						hasAlpha = true;
					}
					if (pixelFormat == 25840 || pixelFormat == -22976) {
						if (paletteMasks == null) {
							paletteMasks = new int[setCount];
							paletteShifts = new int[setCount];
						}
						// mask and shift that split a byte into palette index and run length
						for (int set = 0; set < setCount; set++) {
							int bits = paletteSizes[set] - 1;
							paletteMasks[set] = 1;
							paletteShifts[set] = 0;
							while (bits != 0) {
								bits >>= 1;
								paletteMasks[set] <<= 1;
								paletteShifts[set]++;
							}
							paletteMasks[set]--;
						}
					}
					if (glyphCount > 0) {
						pixelStarts = new int[glyphCount];
						int total = 0;
						int blockStart = pos;
						for (int g = 0; g < glyphCount; g++) {
							int length;
							if ((flags & 128) != 0) {
								length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
							} else {
								length = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
							}
							pixelStarts[g] = total;
							total += length;
							pos += length;
						}
						int copyPos = blockStart;
						pixelData = new byte[total];
						for (int g = 0; g < glyphCount; g++) {
							int length;
							if ((flags & 128) != 0) {
								length = (data[copyPos++] & 0xff) + ((data[copyPos++] & 0xff) << 8) + ((data[copyPos++] & 0xff) << 16) + ((data[copyPos++] & 0xff) << 24);
							} else {
								length = (short) ((data[copyPos++] & 0xff) + ((data[copyPos++] & 0xff) << 8));
							}
							System.arraycopy(data, copyPos, pixelData, getPixelStart(g), length);
							copyPos += length;
						}
					}
				}
			}
			glyphMapIndex = -1;
			glyphMaps = new short[4][];
			if ((flags & 4096) != 0) {
				// frame rectangles are not stored; compute them from the frame contents
				int frames = getFrameCount();
				if (frames > 0) {
					int out = 0;
					if ((flags & 1024) == 0 && (renderFlags & 4) == 0) {
						frameRectBytes = new byte[frames << 2];
						for (int k = 0; k < frames; k++) {
							measureBounds(scratchRect, k, 0, 0, 0);
							frameRectBytes[out++] = (byte) scratchRect[0];
							frameRectBytes[out++] = (byte) scratchRect[1];
							frameRectBytes[out++] = (byte) (scratchRect[2] - scratchRect[0]);
							frameRectBytes[out++] = (byte) (scratchRect[3] - scratchRect[1]);
						}
					} else {
						frameRectShorts = new short[frames << 2];
						for (int k = 0; k < frames; k++) {
							measureBounds(scratchRect, k, 0, 0, 0);
							frameRectShorts[out++] = (short) scratchRect[0];
							frameRectShorts[out++] = (short) scratchRect[1];
							frameRectShorts[out++] = (short) (scratchRect[2] - scratchRect[0]);
							frameRectShorts[out++] = (short) (scratchRect[3] - scratchRect[1]);
						}
					}
				}
			} else if ((renderFlags & 4) != 0) {
				renderFlags &= ~4;
			}
			if (gcEnabled) {
				System.gc();
			}
		} catch (Exception exception) {
			return;
		}
	}

	private void allocateGlyphData(int count) {
		if (glyphTypes == null) {
			glyphTypes = new byte[count];
			for (int i = 0; i < count; i++) {
				glyphTypes[i] = 0;
			}
		}
		if (glyphColors == null) {
			glyphColors = new int[count];
		}
	}

	final void releasePixels() {
		paletteTables = null;
		pixelData = null;
		pixelStarts = null;
		if (gcEnabled) {
			System.gc();
		}
	}

	final void resetGlyphMap() {
		glyphMapIndex = -1;
	}

	final int getCellDuration(int anim, int cellIdx) {
		return cellDurations[cellStarts[anim] + cellIdx] & 0xff;
	}

	final int getCellCount(int anim) {
		return cellCounts[anim] & 0xff;
	}

	private int getFrameGlyphCount(int idx) {
		return frameGlyphCounts[idx] & 0xff;
	}

	private int getGlyphType(int idx) {
		if (glyphTypes != null) {
			return glyphTypes[idx];
		}
		return 0;
	}

	private int getGlyphWidth(int idx) {
		return glyphWidths[idx] & 0xffff;
	}

	private int getGlyphHeight(int idx) {
		return glyphHeights[idx] & 0xffff;
	}

	final int getCellOffsetX(int cell) {
		return cellOffsetXs[cell];
	}

	final int getCellOffsetY(int cell) {
		return cellOffsetYs[cell];
	}

	final int getCellOffsetYAt(int anim, int cellIdx) {
		int cell = cellStarts[anim] + cellIdx;
		return cellOffsetYs[cell];
	}

	final int getFrameWidth(int frame) {
		if ((flags & 1024) != 0 || (renderFlags & 4) != 0) {
			return frameRectShorts[(frame << 2) + 2] & 0xffff;
		}
		return frameRectBytes[(frame << 2) + 2] & 0xff;
	}

	final int getFrameHeight(int frame) {
		if ((flags & 1024) != 0 || (renderFlags & 4) != 0) {
			return frameRectShorts[(frame << 2) + 3] & 0xffff;
		}
		return frameRectBytes[(frame << 2) + 3] & 0xff;
	}

	private int getFrameOffsetX(int idx) {
		short module = frameStarts[idx];
		return glyphOffsetXs[module];
	}

	private int getFirstFrameOffsetY(int idx, int index) {
		int module = frameStarts[0] + index;
		return glyphOffsetYs[module];
	}

	private void measureBounds(int rect[], int frame, int reserved1, int reserved2, int reserved3) {
		measureMinX = Integer.MAX_VALUE;
		measureMinY = Integer.MAX_VALUE;
		measureMaxX = Integer.MIN_VALUE;
		measureMaxY = Integer.MIN_VALUE;
		measuring = 1;
		drawFrame(null, frame, 0, 0, 0, 0, 0);
		measuring = 0;
		rect[0] = measureMinX;
		rect[1] = measureMinY;
		rect[2] = measureMaxX;
		rect[3] = measureMaxY;
	}

	final int getFrameCount() {
		if (frameGlyphCounts == null) {
			return 0;
		}
		return frameGlyphCounts.length;
	}

	private int getPixelStart(int glyph) {
		if (pixelStarts != null) {
			return pixelStarts[glyph];
		}
		return -1;
	}

	final void readFrameRect(int frame, int index, int rect[], int transform) {
		if (frameBoxStarts == null || rect == null) {
			return;
		}
		short start = frameBoxStarts[frame];
		int count = frameBoxStarts[frame + 1] - start;
		if (count <= 0 || index >= count) {
			rect[0] = 0;
			rect[1] = 0;
			rect[2] = 0;
			rect[3] = 0;
			return;
		}
		int pos = start + index << 2;
		if ((this.flags & 1024) != 0) {
			if (frameBoxShorts != null) {
				rect[0] = frameBoxShorts[pos];
				rect[1] = frameBoxShorts[pos + 1];
				rect[2] = frameBoxShorts[pos + 2] & 0xffff;
				rect[3] = frameBoxShorts[pos + 3] & 0xffff;
			}
		} else if (frameBoxBytes != null) {
			rect[0] = frameBoxBytes[pos];
			rect[1] = frameBoxBytes[pos + 1];
			rect[2] = frameBoxBytes[pos + 2] & 0xff;
			rect[3] = frameBoxBytes[pos + 3] & 0xff;
		}
		if ((transform & 1) != 0) {
			rect[0] = -rect[0] - rect[2];
		}
		if ((transform & 2) != 0) {
			rect[1] = -rect[1] - rect[3];
		}
	}

	/**
	 * The frame shown at this step of the animation when that frame carries a collision rect,
	 * otherwise -1.
	 */
	final int boxIndex(int anim, int step) {
		int cell = cellStarts[anim] + step;
		int frame = cellFrameLows[cell] & 0xff | ((cellFlags[cell] & 0xc0) << 2);
		return frameBoxStarts != null && frameBoxStarts[frame + 1] > frameBoxStarts[frame] ? frame : -1;
	}

	final void readCellRect(int anim, int cellIdx, int rectIdx, int rect[], int transform) {
		int cell = cellStarts[anim] + cellIdx;
		readFrameRect(cellFrameLows[cell] & 0xff | ((cellFlags[cell] & 0xc0) << 2), rectIdx, rect, transform ^ (cellFlags[cell] & 0xf));
	}

	final void drawCell(Graphics graphics, int anim, int cellIdx, int x, int y, int transform, int reserved1, int reserved2) {
		int cell = cellStarts[anim] + cellIdx;
		int target = cellFrameLows[cell] & 0xff | ((cellFlags[cell] & 0xc0) << 2);
		int offsetX = cellOffsetXs[cell];
		int offsetY = cellOffsetYs[cell];
		int cellTransform = cellFlags[cell] & 0xf;
		if ((transform & 1) != 0) {
			cellTransform = mirrorXMap[cellTransform & 7] | (cellTransform & ~7);
			offsetX = -offsetX;
		}
		if ((transform & 2) != 0) {
			cellTransform = mirrorYMap[cellTransform & 7] | (cellTransform & ~7);
			offsetY = -offsetY;
		}
		if ((transform & 4) != 0) {
			cellTransform = rotateMap[cellTransform & 7] | (cellTransform & ~7);
			int swap = offsetX;
			offsetX = -offsetY;
			offsetY = swap;
		}
		drawFrame(graphics, target, x + offsetX, y + offsetY, cellTransform, 0, 0);
	}

	final void drawFrame(Graphics graphics, int frame, int x, int y, int transform, int passArg1, int passArg2) {
		int count = getFrameGlyphCount(frame);
		if (count > 0) {
			for (int k = 0; k < count; k++) {
				int module = frameStarts[frame] + k;
				int moduleFlags = glyphFlags[module] & 0xff;
				int glyph = glyphIndexLows[module] & 0xff | ((moduleFlags & 0xc0) << 2);
				if ((flags & 16384) != 0 && (renderFlags & 16) == 0) {
					currentPalette = glyphPageBits[module] & 0xff;
				}
				int rawGlyph = glyph;
				int width = 0;
				int height = 0;
				if ((moduleFlags & 0x10) == 0 && glyphMapIndex >= 0) {
					glyph = glyphMaps[glyphMapIndex][glyph];
				}
				if ((moduleFlags & 0x10) == 0) {
					width = getGlyphWidth(glyph);
					height = getGlyphHeight(glyph);
				}
				int srcWidth = width;
				int srcHeight = height;
				int offsetX = 0 + glyphOffsetXs[module];
				int offsetY = 0 + glyphOffsetYs[module];
				if ((moduleFlags & 0x4) != 0) {
					int swap = width;
					width = height;
					height = swap;
				}
				if ((transform & 0x1) != 0) {
					moduleFlags = mirrorXMap[moduleFlags & 0x7] | (moduleFlags & ~0x7);
					offsetX = -offsetX - width;
				}
				if ((transform & 0x2) != 0) {
					moduleFlags = mirrorYMap[moduleFlags & 0x7] | (moduleFlags & ~0x7);
					offsetY = -offsetY - height;
				}
				if ((transform & 0x4) != 0) {
					moduleFlags = rotateMap[moduleFlags & 0x7] | (moduleFlags & ~0x7);
					int swap = offsetX;
					offsetX = -offsetY - height;
					offsetY = swap;
				}
				int drawX = x + offsetX;
				int drawY = y + offsetY;
				// flag 0x10 marks a nested frame instead of a glyph
				if ((moduleFlags & 0x10) != 0) {
					drawFrame(graphics, glyph, drawX, drawY, moduleFlags & 0xf, passArg1, passArg2);
				} else {
					drawGlyph(graphics, rawGlyph, drawX, drawY, moduleFlags & 0xf, srcWidth, srcHeight);
				}
			}
		}
	}

	final void prepareImages(int palette, int first, int last, int reserved) {
		if (imageCache == null) {
			imageCache = new Image[paletteCount][];
		}
		if (imageCache[palette] == null) {
			imageCache[palette] = new Image[glyphCount];
		}
		if (glyphCount == 0) {
			return;
		}
		if (last == -1) {
			last = glyphCount - 1;
		}
		if ((flags & 16777224) != 0) {
			int savedPalette = currentPalette;
			currentPalette = palette;
			if (gcEnabled) {
				System.gc();
			}
			for (; first <= last; first++) {
				if (getGlyphType(first) == 0) {
					int width = getGlyphWidth(first);
					int height = getGlyphHeight(first);
					int pixels[];
					if (width > 0 && height > 0 && (pixels = decodePixels(first)) != null) {
						int total = width * height;
						boolean translucent = false;
						for (int k = 0; k < total; k++) {
							if ((pixels[k] & -16777216) != -16777216) {
								translucent = true;
								break;
							}
						}
						imageCache[palette][first] = GameController.createImage(pixels, width, height, translucent);
					}
				}
			}
			if (gcEnabled) {
				System.gc();
			}
			currentPalette = savedPalette;
		}
		if (gcEnabled) {
			System.gc();
		}
	}

	private void prepareFrameImages(int palette, int frame, int mapIndex) {
		boolean savedGc = gcEnabled;
		if (gcEnabled) {
			System.gc();
			gcEnabled = false;
		}
		int count = getFrameGlyphCount(frame);
		for (int k = 0; k < count; k++) {
			int module = frameStarts[frame] + k;
			int moduleFlags = glyphFlags[module] & 0xff;
			int glyph = glyphIndexLows[module] & 0xff | ((moduleFlags & 0xc0) << 2);
			if ((glyphFlags[frameStarts[frame] + k] & 0xff & 0x10) != 0) {
				prepareFrameImages(palette, glyph, mapIndex);
			} else {
				if (mapIndex >= 0) {
					glyph = glyphMaps[mapIndex][glyph];
				}
				int page = palette;
				if ((flags & 16384) != 0 && (renderFlags & 16) == 0) {
					if ((flags & 16384) != 0) {
						page = glyphPageBits[frameStarts[frame] + k];
					} else {
						page = currentPalette;
					}
				}
				Image cached = imageCache != null
						&& page >= 0
						&& page < imageCache.length
						&& imageCache[page] != null
						&& glyph >= 0
						&& glyph < imageCache[page].length ? imageCache[page][glyph] : null;
				if (cached == null) {
					prepareImages(page, glyph, glyph, -1);
				}
			}
		}
		gcEnabled = savedGc;
		if (savedGc) {
			System.gc();
		}
	}

	final void prepareCellImages(int reserved1, int anim, int reserved2) {
		boolean savedGc = gcEnabled;
		if (gcEnabled) {
			System.gc();
			gcEnabled = false;
		}
		int count = getCellCount(anim);
		for (int k = 0; k < count; k++) {
			int cell = cellStarts[anim] + k;
			prepareFrameImages(0, (cellFrameLows[cell] & 0xff) | ((cellFlags[cell] & 0xc0) << 2), -1);
		}
		gcEnabled = savedGc;
		if (savedGc) {
			System.gc();
		}
	}

	final void releaseImages() {
		if (imageCache != null) {
			for (int i = 0; i < imageCache.length; i++) {
				imageCache[i] = null;
			}
			imageCache = null;
		}
	}

	private int lookupShapeOffset(int glyph) {
		if (shapeOffsets != null) {
			for (int k = 0; k < shapeOffsets.length; k += 2) {
				if (shapeOffsets[k] == glyph) {
					return shapeOffsets[k + 1];
				}
			}
		}
		return -1;
	}

	final void drawGlyph(Graphics graphics, int glyph, int x, int y, int transform, int width, int height) {
		scratchRect[0] = width;
		scratchRect[1] = height;
		int size[] = scratchRect;
		if (glyphMapIndex >= 0) {
			glyph = glyphMaps[glyphMapIndex][glyph];
		}
		int srcWidth = size[0];
		int srcHeight = size[1];
		int w = srcWidth;
		int h = srcHeight;
		if ((transform & 4) != 0) {
			int swap = w;
			w = h;
			h = swap;
		}
		// non-bitmap glyphs are drawn as vector shapes
		if (getGlyphType(glyph) != 0 && graphics != null) {
			int shapeY = y;
			int shapeX = x;
			int boxHeight = h;
			int boxWidth = w;
			graphics.setColor(glyphColors[glyph]);
			switch (glyphTypes[glyph]) {
				case 1:
					boxWidth--;
					boxHeight--;
					GameController.drawRect(graphics, x, y, boxWidth, boxHeight);
					return;
				case 2:
					if ((glyphColors[glyph] & -16777216) != -16777216 && (glyphColors[glyph] & -16777216) != 0) {
						GameController.cacheColor(glyphColors[glyph]);
						GameController.drawCachedRect(graphics, x, y, boxWidth, boxHeight);
						return;
					}
					GameController.fillRect(graphics, x, y, boxWidth, boxHeight);
					return;
				case 3:
				case 4: {
					int offset = lookupShapeOffset(glyph);
					if (offset != -1) {
						int startAngle = shapeParams[offset];
						int arcAngle = shapeParams[offset + 1];
						if ((transform & 1) != 0) {
							startAngle = 90 - startAngle;
						}
						if ((transform & 2) != 0) {
							startAngle = -startAngle;
							arcAngle = -arcAngle;
						}
						if ((transform & 4) != 0) {
							startAngle -= 90;
						}
						if (glyphTypes[glyph] == 3) {
							GameController.fillArc(graphics, x, y, boxWidth, boxHeight, startAngle, arcAngle);
							return;
						}
						GameController.drawArc(graphics, x, y, boxWidth, boxHeight, startAngle, arcAngle);
					}
					return;
				}
				case 6:
				case 7: {
					int offset = lookupShapeOffset(glyph);
					if (offset != -1) {
						int x1 = shapeParams[offset];
						int y1 = shapeParams[offset + 1];
						int x2 = shapeParams[offset + 2];
						int y2 = shapeParams[offset + 3];
						int baseX = x;
						int baseY = y;
						if ((transform & 1) != 0) {
							x1 = -x1;
							x2 = -x2;
							shapeX = baseX + ((Math.abs(x1) > Math.abs(x2)) ? Math.abs(x1) : Math.abs(x2));
						}
						if ((transform & 2) != 0) {
							y1 = -y1;
							y2 = -y2;
							shapeY = baseY + ((Math.abs(y1) > Math.abs(y2)) ? Math.abs(y1) : Math.abs(y2));
						}
						if ((transform & 4) != 0) {
							int span = (Math.abs(y1) > Math.abs(y2)) ? Math.abs(y1) : Math.abs(y2);
							int deltaY = shapeY - baseY;
							shapeY = baseY + (shapeX - baseX);
							shapeX = baseX - deltaY + span;
							int swap = x1;
							x1 = -y1;
							y1 = swap;
							swap = x2;
							x2 = -y2;
							y2 = swap;
						}
						if (glyphTypes[glyph] == 6) {
							GameController.line(graphics, shapeX, shapeY, shapeX + x1, shapeY + y1);
							GameController.line(graphics, shapeX + x1, shapeY + y1, shapeX + x2, shapeY + y2);
							GameController.line(graphics, shapeX, shapeY, shapeX + x2, shapeY + y2);
							return;
						}
						GameController.fillTriangle(graphics, shapeX, shapeY, shapeX + x1, shapeY + y1, shapeX + x2, shapeY + y2, true);
					}
					return;
				}
				case 8: {
					int startX = x;
					int endX = x + boxWidth;
					int startY = y;
					int endY = y + boxHeight;
					if ((transform & 1) != 0) {
						startX = endX;
						endX = x;
					}
					if ((transform & 2) != 0) {
						startY = endY;
						endY = y;
					}
					if ((transform & 4) != 0) {
						int swap = startX;
						startX = endX;
						endX = swap;
					}
					GameController.line(graphics, startX, startY, endX, endY);
					return;
				}
				case 9: {
					int offset = lookupShapeOffset(glyph);
					if (offset != -1) {
						int firstColor = glyphColors[glyph];
						int secondColor = (shapeParams[offset] & 0xffff) | ((shapeParams[offset + 1] << 16) & ~0xffff);
						short direction = shapeParams[offset + 2];
						if ((transform & 1) != 0 && direction < 2) {
							int swap = firstColor;
							firstColor = secondColor;
							secondColor = swap;
						}
						if ((transform & 2) != 0 && direction > 1) {
							int swap = firstColor;
							firstColor = secondColor;
							secondColor = swap;
						}
						int mode;
						if (direction == 0) {
							mode = 4;
						} else if (direction == 1) {
							mode = 8;
						} else if (direction == 2) {
							mode = 16;
						} else {
							mode = 32;
						}
						if ((transform & 4) != 0) {
							if (mode == 4) {
								mode = 16;
							} else if (mode == 8) {
								mode = 32;
							} else if (mode == 16) {
								mode = 8;
							} else if (mode == 32) {
								mode = 4;
							}
						}
						GameController.drawGradient(graphics, x, y, boxWidth, boxHeight, firstColor, secondColor, mode);
					}
					break;
				}
				default:
					break;
			}
			return;
		}
		if (measuring == 1) {
			if (getGlyphType(glyph) == 5) {
				x -= w >> 1;
				y -= h >> 1;
			}
			if (x < measureMinX) {
				measureMinX = x;
			}
			if (y < measureMinY) {
				measureMinY = y;
			}
			if (x + w > measureMaxX) {
				measureMaxX = x + w;
			}
			if (y + h > measureMaxY) {
				measureMaxY = y + h;
			}
			return;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		if (GameController.hasGraphics(graphics)) {
			int clipX = GameController.clipX(graphics);
			int clipY = GameController.clipY(graphics);
			int clipWidth = GameController.clipWidth(graphics);
			int clipHeight = GameController.getClipHeight(graphics);
			boolean visible = x + w >= clipX && y + h >= clipY && x < clipX + clipWidth && y < clipY + clipHeight;
			if (!visible) {
				return;
			}
		}
		Image image = null;
		if ((flags & 16777224) != 0) {
			if (imageCache != null && imageCache[currentPalette] != null) {
				image = imageCache[currentPalette][glyph];
			}
			if (image == null) {
				int pixels[] = decodePixels(glyph);
				if (pixels == null) {
					return;
				}
				if ((transform & 4) != 0) {
					image = GameController.createImage(pixels, h, w, hasAlpha);
				} else {
					image = GameController.createImage(pixels, w, h, hasAlpha);
				}
			}
			// ring buffer of cached images shared between fonts: evict the oldest entry and store this one
			if (cacheSlot >= 0 && imageCache[currentPalette][glyph] == null) {
				int cursor = cacheCursors[cacheSlot];
				short oldKey = cacheKeys[cacheSlot][cursor];
				int oldPage = oldKey >> 10;
				int oldGlyph = oldKey & 0x3ff;
				BitmapFont owner;
				if (oldKey >= 0 && (owner = cacheOwners[cacheSlot][cursor]) != null) {
					owner.imageCache[oldPage][oldGlyph] = null;
				}
				short newKey = (short) ((glyph & 0x3ff) + (currentPalette << 10));
				cacheKeys[cacheSlot][cursor] = newKey;
				cacheOwners[cacheSlot][cursor] = this;
				cacheCursors[cacheSlot] = (cacheCursors[cacheSlot] + 1) % cacheSizes[cacheSlot];
				imageCache[currentPalette][glyph] = image;
			}
			if (image != null) {
				if (transformMap[transform & 7] == Sprite.TRANS_NONE) {
					graphics.drawImage(image, x, y, 0);
					return;
				}
				graphics.drawRegion(image, 0, 0, srcWidth, srcHeight, transformMap[transform & 7], x, y, 0);
			}
		}
	}

	static void initCaches() {
		cacheKeys = new short[2][];
		cacheOwners = new BitmapFont[2][];
		cacheCursors = new int[2];
		cacheSizes = new int[2];
	}

	static void initCacheSlot(int slot, int size) {
		cacheSizes[slot] = size;
		cacheKeys[slot] = new short[size];
		cacheOwners[slot] = new BitmapFont[size];
		for (int i = 0; i < cacheKeys[slot].length; i++) {
			cacheKeys[slot][i] = -1;
		}
	}

	static void clearCacheSlot(int slot) {
		cacheKeys[slot] = null;
		cacheOwners[slot] = null;
		cacheCursors[slot] = 0;
		cacheSizes[slot] = 0;
	}

	final void setCacheSlot(int slot) {
		cacheSlot = slot;
		if (imageCache == null) {
			imageCache = new Image[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				imageCache[i] = new Image[glyphCount];
			}
		}
	}

	private int[] decodePixels(int glyph) {
		if (pixelStarts != null && pixelData != null) {
			byte set = glyphPaletteSets == null ? 0 : glyphPaletteSets[glyph];
			byte src[] = pixelData;
			int pos = getPixelStart(glyph);
			int width = getGlyphWidth(glyph);
			int height = getGlyphHeight(glyph);
			int out = 0;
			int total = width * height;
			if (pixelBuffer == null) {
				pixelBuffer = new int[2800];
			}
			int page = currentPalette;
			int palette[] = page >= 0 && page < paletteCount && paletteTables != null && page < paletteTables[set].length
					? paletteTables[set][page] : null;
			boolean decoded;
			if (palette == null) {
				decoded = false;
			} else {
				if (pixelFormat == 25840) {
					while (out < total) {
						int value = src[pos++] & 0xff;
						int color = palette[value & paletteMasks[set]];
						int run = value >> paletteShifts[set];
						while (run-- >= 0) {
							pixelBuffer[out++] = color;
						}
					}
				} else if (pixelFormat == 10225) {
					while (out < total) {
						int value = src[pos++] & 0xff;
						if (value > 127) {
							int color = palette[src[pos++] & 0xff];
							value -= 128;
							while (value-- > 0) {
								pixelBuffer[out++] = color;
							}
							continue;
						}
						pixelBuffer[out++] = palette[value];
					}
				} else if (pixelFormat == 22258) {
					pos--;
					out--;
					total--;
					while (out < total) {
						pos++;
						int value = src[pos];
						if (value < 0) {
							value += 128;
							do {
								out++;
								pos++;
								pixelBuffer[out] = palette[src[pos] & 0xff];
							} while (--value > 0);
							continue;
						}
						pos++;
						int color = palette[src[pos] & 0xff];
						do {
							out++;
							pixelBuffer[out] = color;
						} while (--value > 0);
					}
				} else if (pixelFormat == 5632) {
					int count = total + ((total & 1) == 0 ? 0 : 2) >> 1;
					while (--count >= 0) {
						byte packed = src[pos++];
						pixelBuffer[out++] = palette[(packed >> 4) & 0xf];
						pixelBuffer[out++] = palette[packed & 0xf];
					}
				} else if (pixelFormat == 1024) {
					int count = total + ((total & 3) == 0 ? 0 : 4) >> 2;
					while (--count >= 0) {
						byte packed = src[pos++];
						pixelBuffer[out++] = palette[(packed >> 6) & 3];
						pixelBuffer[out++] = palette[(packed >> 4) & 3];
						pixelBuffer[out++] = palette[(packed >> 2) & 3];
						pixelBuffer[out++] = palette[packed & 3];
					}
				} else if (pixelFormat == 512) {
					int count = total + ((total & 7) == 0 ? 0 : 8) >> 3;
					while (--count >= 0) {
						byte packed = src[pos++];
						pixelBuffer[out++] = palette[(packed >> 7) & 1];
						pixelBuffer[out++] = palette[(packed >> 6) & 1];
						pixelBuffer[out++] = palette[(packed >> 5) & 1];
						pixelBuffer[out++] = palette[(packed >> 4) & 1];
						pixelBuffer[out++] = palette[(packed >> 3) & 1];
						pixelBuffer[out++] = palette[(packed >> 2) & 1];
						pixelBuffer[out++] = palette[(packed >> 1) & 1];
						pixelBuffer[out++] = palette[packed & 1];
					}
				} else if (pixelFormat == 22018) {
					while (--total >= 0) {
						pixelBuffer[out++] = palette[src[pos++] & 0xff];
					}
				} else if (pixelFormat == -22976) {
					while (out < total) {
						int value = src[pos++] & 0xff;
						int color = palette[value & paletteMasks[set]];
						int run = value >> paletteShifts[set];
						while (run-- >= 0) {
							pixelBuffer[out++] = color;
						}
					}
					pos = applyAlpha(src, pos, total);
				} else if (pixelFormat == -24281) {
					while (out < total) {
						int value = src[pos++] & 0xff;
						if (value > 127) {
							int color = palette[src[pos++] & 0xff];
							value -= 128;
							while (value-- > 0) {
								pixelBuffer[out++] = color;
							}
							continue;
						}
						pixelBuffer[out++] = palette[value];
					}
					pos = applyAlpha(src, pos, total);
				} else if (pixelFormat == -23978) {
					while (out < total) {
						int value = src[pos++] & 0xff;
						if (value > 127) {
							value -= 128;
							while (value-- > 0) {
								pixelBuffer[out++] = palette[src[pos++] & 0xff];
							}
							continue;
						}
						int color = palette[src[pos++] & 0xff];
						while (value-- > 0) {
							pixelBuffer[out++] = color;
						}
					}
					pos = applyAlpha(src, pos, total);
				}
				decoded = true;
			}
			if (decoded) {
				return pixelBuffer;
			}
		}
		return null;
	}

	// alpha channel pass: 254 starts a run (count, alpha), any other byte is the alpha of one pixel
	private static int applyAlpha(byte src[], int pos, int total) {
		int index = 0;
		while (index < total) {
			int value = src[pos++] & 0xff;
			if (value == 254) {
				int run = src[pos++] & 0xff;
				int alpha = src[pos++] & 0xff;
				while (run-- > 0) {
					pixelBuffer[index] = (alpha << 24) | pixelBuffer[index] & 0xffffff;
					index++;
				}
				continue;
			}
			pixelBuffer[index] = (value << 24) | pixelBuffer[index] & 0xffffff;
			index++;
		}
		return pos;
	}

	final void loadCharTable(short table[]) {
		charTableSize = table[0];
		charTable = new short[charTableSize][];
		int pos = 1;
		for (int k = 0; k < charTableSize; k++) {
			charTable[k] = new short[2];
			charTable[k][0] = table[pos++];
			charTable[k][1] = table[pos++];
		}
		// remaining entries extend a bucket with additional (char, frame) pairs
		int read = pos;
		while (read < table.length) {
			short bucket = table[read++];
			short extra = table[read++];
			short entry[] = new short[(extra << 1) + 2];
			entry[0] = charTable[bucket][0];
			entry[1] = charTable[bucket][1];
			for (int k = 0; k < extra; k++) {
				entry[(k << 1) + 2] = table[read++];
				entry[(k << 1) + 3] = table[read++];
			}
			charTable[bucket] = entry;
		}
		computeMetrics();
	}

	final void copyCharTable(BitmapFont source) {
		charTable = source.charTable;
		charTableSize = source.charTableSize;
	}

	private int getCharFrame(int c) {
		if (charTable == null) {
			return 0;
		}
		int bucket = c % charTableSize;
		if (charTable[bucket][0] == c) {
			return charTable[bucket][1];
		}
		int k = 2;
		int length = charTable[bucket].length;
		for (; k < length && charTable[bucket][k] != c; k += 2) {
		}
		if (k >= length) {
			return 1;
		}
		return charTable[bucket][k + 1];
	}

	final void computeMetrics() {
		originY = -getFirstFrameOffsetY(0, 0);
		lineHeight = originY + getFirstFrameOffsetY(0, 1);
		lineGap = getFirstFrameOffsetY(0, 2) - getFirstFrameOffsetY(0, 1);
		spaceWidth = getFrameOffsetX(getCharFrame(32));
	}

	final int getLineGap() {
		return lineGap;
	}

	final int getLineHeight() {
		return lineHeight;
	}

	final String wrapText(String text, int maxWidth) {
		String wrapped = "";
		short lineStart = 0;
		if (wrapBuffer == null) {
			wrapBuffer = new short[100];
		}
		int length = text.length();
		short lineWidth = 0;
		short out = 1;
		short breakPos = 0;
		boolean breakBold = boldOn;
		boolean hasSpace = false;
		short wordWidth = 0;
		boolean bold = boldOn;
		for (int index = 0; index < length; index++) {
			char c = text.charAt(index);
			if (c == ' ') {
				lineWidth += (short) spaceWidth;
				breakPos = (short) index;
				breakBold = bold;
				hasSpace = true;
				wordWidth = 0;
				if (lineWidth > maxWidth) {
					hasSpace = false;
					for (int k = breakPos; k >= 0 && text.charAt(k) == ' '; k--) {
						lineWidth -= (short) spaceWidth;
					}
					while (breakPos < length && text.charAt(breakPos) == ' ') {
						breakPos++;
					}
					index = --breakPos;
					bold = breakBold;
					wrapBuffer[out++] = (short) (breakPos + 1);
					wrapBuffer[out++] = lineWidth;
					lineWidth = 0;
				}
			} else if (c == '\\') {
				if (text.charAt(++index) == '^') {
					bold = !bold;
				}
			} else if (c == '\n') {
				wrapBuffer[out++] = (short) index;
				wrapBuffer[out++] = lineWidth;
				lineWidth = 0;
				wordWidth = 0;
			} else {
				int frame;
				if (c < ' ') {
					if (c == '\u0001') {
						index++;
						continue;
					}
					if (c != '\u0002') {
						continue;
					}
					frame = text.charAt(++index);
				} else {
					frame = getCharFrame(c);
				}
				if (frame >= getFrameCount()) {
					frame = 0;
				}
				int advance = getFrameOffsetX(frame);
				if (bold) {
					advance++;
				}
				wordWidth += (short) advance;
				lineWidth += (short) advance;
				if (lineWidth > maxWidth) {
					boolean noSpace = !hasSpace;
					if (noSpace) {
						lineWidth -= (short) advance;
						breakPos = (short) (index - 1);
					}
					hasSpace = false;
					for (int m = breakPos; m >= 0 && text.charAt(m) == ' '; m--) {
						lineWidth -= (short) spaceWidth;
					}
					if (noSpace) {
						breakBold = bold;
						wordWidth = 0;
					}
					wrapBuffer[out++] = (short) (breakPos + 1);
					wrapBuffer[out++] = (short) (lineWidth - wordWidth);
					lineWidth = 0;
					index = breakPos;
					bold = breakBold;
				}
			}
		}
		wrapBuffer[out++] = (short) length;
		wrapBuffer[out++] = lineWidth;
		wrapBuffer[0] = (short) (out / 2);
		short buffer[] = wrapBuffer;
		for (int line = 0; line < buffer[0]; line++) {
			if (lineStart != 0) {
				if (lineStart >= text.length() || text.charAt(lineStart) != '\n') {
					wrapped += "\n";
				}
			}
			wrapped += text.substring(lineStart, buffer[(line << 1) + 1]);
			lineStart = buffer[(line << 1) + 1];
		}
		return wrapped;
	}

	final void measureText(String text, char charArray[]) {
		if (text == null && charArray == null) {
			return;
		}
		maxLineWidth = 0;
		textHeight = lineHeight;
		int width = 0;
		boolean useString = text != null;
		int index = rangeStart >= 0 ? rangeStart : 0;
		int end;
		if (useString) {
			end = rangeEnd >= 0 ? rangeEnd : text.length();
		} else {
			end = rangeEnd >= 0 ? rangeEnd : charArray.length;
		}
		boolean bold = boldOn;
		for (; index < end; index++) {
			char c = useString ? text.charAt(index) : charArray[index];
			if (c == '\\') {
				index++;
				if ((useString ? text.charAt(index) : charArray[index]) == '^') {
					bold = !bold;
				}
			} else {
				int frame;
				if (c > ' ') {
					frame = getCharFrame(c);
				} else {
					if (c == ' ') {
						width += spaceWidth;
						continue;
					}
					if (c == ' ') {
						width += spaceWidth;
						continue;
					}
					if (c == '\n') {
						if (width > maxLineWidth) {
							maxLineWidth = width;
						}
						width = 0;
						textHeight += lineGap + lineHeight;
						continue;
					}
					if (c == '\u0001') {
						index++;
						continue;
					}
					if (c != '\u0002') {
						continue;
					}
					index++;
					frame = useString ? text.charAt(index) : charArray[index];
				}
				width += getFrameOffsetX(frame);
				if (bold) {
					width++;
				}
			}
		}
		if (width > maxLineWidth) {
			maxLineWidth = width;
		}
		if (maxLineWidth > 0) {
		}
	}

	final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		drawTextRaw(graphics, text, x, y, anchor, true);
	}

	private void drawTextRaw(Graphics graphics, String text, int x, int y, int anchor, boolean restorePalette) {
		drawTextChars(graphics, text, null, x, y, anchor, restorePalette, true);
	}

	final void drawTextChars(Graphics graphics, String text, char[] charArray, int x, int y, int anchor, boolean restorePalette, boolean useText) {
		if (text == null && charArray == null) {
			return;
		}
		int drawY = y;
		boolean isStringMode = text != null;
		drawY += originY;
		measureText(text, charArray);
		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= maxLineWidth;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= maxLineWidth >> 1;
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				drawY -= textHeight;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				drawY -= textHeight >> 1;
			}
		}
		int lineX = x;
		if (restorePalette) {
			savedPage = currentPalette;
		}
		int startChar = rangeStart >= 0 ? rangeStart : 0;
		int endChar = isStringMode ? (rangeEnd >= 0 ? rangeEnd : text.length())
				: (rangeEnd >= 0 ? rangeEnd : charArray.length);
		if (BitmapFont.charLimit >= 0 && endChar > BitmapFont.charLimit) {
			endChar = BitmapFont.charLimit;
		}
		for (int charIndex = startChar; charIndex < endChar; charIndex++) {
			char currentChar = isStringMode ? text.charAt(charIndex) : charArray[charIndex];
			if (currentChar == '\\') {
				charIndex++;
				currentChar = isStringMode ? text.charAt(charIndex) : charArray[charIndex];
				if (currentChar == '_') {
					underlineOn = !underlineOn;
				} else if (currentChar == '^') {
					boldOn = !boldOn;
				} else {
					setPalette((currentChar & 0xFF) - '0');
				}
			} else {
				if (currentChar > ' ') {
					int frame = getCharFrame(currentChar);
					drawFrame(graphics, frame, lineX, drawY, 0, 0, 0);
					if (underlineOn) {
						int underlineFrame = getCharFrame(95);
						int underlineX = lineX + (getFrameOffsetX(frame) - getFrameOffsetX(underlineFrame) >> 1);
						drawFrame(graphics, underlineFrame, underlineX, drawY, 0, 0, 0);
					}
					if (boldOn) {
						lineX++;
						drawFrame(graphics, frame, lineX, drawY, 0, 0, 0);
					}
					lineX += getFrameOffsetX(frame);
				} else if (currentChar == ' ') {
					if (underlineOn) {
						int underlineFrame = getCharFrame(95);
						int underlineX = lineX + (spaceWidth - getFrameOffsetX(underlineFrame) >> 1);
						drawFrame(graphics, underlineFrame, underlineX, drawY, 0, 0, 0);
					}
					lineX += spaceWidth;
				} else if (currentChar == '\n') {
					lineX = x;
					drawY += lineGap + lineHeight;
				} else if (currentChar == '\u0001') {
					charIndex++;
					currentChar = isStringMode ? text.charAt(charIndex) : charArray[charIndex];
					if (currentChar < paletteCount) {
						setPalette(currentChar);
					}
					if (currentChar == 255) {
						currentPalette = BitmapFont.savedPage;
					}
				} else if (currentChar == '\u0002') {
					charIndex++;
					int frame = isStringMode ? text.charAt(charIndex) : charArray[charIndex];
					drawFrame(graphics, frame, lineX, drawY, 0, 0, 0);
					if (underlineOn) {
						int underlineFrame = getCharFrame(95);
						int underlineX = lineX + (getFrameOffsetX(frame) - getFrameOffsetX(underlineFrame) >> 1);
						drawFrame(graphics, underlineFrame, underlineX, drawY, 0, 0, 0);
					}
					if (boldOn) {
						lineX++;
						drawFrame(graphics, frame, lineX, drawY, 0, 0, 0);
					}
					lineX += getFrameOffsetX(frame);
				}
			}
		}
		if (restorePalette) {
			currentPalette = BitmapFont.savedPage;
		}
	}

	final void drawTextLines(Graphics graphics, String text, int x, int y, int anchor) {
		int length = text.length();
		int slots = 2;
		for (int k = 0; k < length; k++) {
			if (text.charAt(k) == '\n') {
				slots++;
			}
		}
		int breaks[] = new int[slots];
		int lines = 0;
		breaks[0] = -1;
		for (int k = 0; k < length; k++) {
			if (text.charAt(k) == '\n') {
				breaks[++lines] = k;
			}
		}
		breaks[++lines] = length;
		int step = lineHeight + lineGap;
		int top = y - ((step * (lines - 1)) >> 1);
		for (int line = 0; line < lines; line++) {
			rangeStart = breaks[line] + 1;
			rangeEnd = breaks[line + 1];
			drawTextRaw(graphics, text, x, top + (line * step), Graphics.HCENTER | Graphics.VCENTER, false);
		}
		rangeStart = -1;
		rangeEnd = -1;
	}

	final int getCharWidth(char c) {
		if (c == ' ') {
			return spaceWidth;
		}
		return getFrameOffsetX(getCharFrame(c));
	}

	final void setPalette(int i) {
		if (i < paletteCount && i >= 0) {
			currentPalette = i;
		}
	}

	final int getCurrentPalette() {
		return currentPalette;
	}

	final void resetPaletteTable() {
		System.arraycopy(paletteTables[0][1], 0, paletteTables[0][0], 0, paletteTables[0][1].length);
	}
}

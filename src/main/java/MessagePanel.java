/*
 * Runs the text and panel steps of a script action and draws them. Loader methods fill a
 * ScriptAction's options, targetPos and text from its arguments, the script's names table or map
 * events. Some loaders also act on game state: adding skills, removing items or money, or
 * switching the lead party member. The matching draw methods then render those fields each frame.
 * Dialogue flows through initTextPages, which wraps the text and calls parseMarkup, then
 * advanceText once per tick to reveal characters and turn pages, while drawMarkupText paints the
 * two current lines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessagePanel {
	/**
	 * Drawn by drawPages at y 75, and its height sets where the text lines begin, so it must be
	 * loaded before drawPages runs.
	 */
	public static Image banner;

	/**
	 * Splits the name at index i into chunks of eight characters stored in options. The parameter
	 * i is reused as the loop counter once the name is read.
	 */
	public static void loadItemText(ScriptAction script, short i) {
		try {
			String text = Game.instance.getScript().names[i];
			byte idx = 1;
		
			// Chunk count is the length divided by 8, rounded up. For example, length 20 gives 2
			// with remainder 4, so 3 chunks covering 0–8, 8–16 and 16–20. Length 8 or less,
			// including an empty name, gives one chunk.
			if (text.length() > 8) {
				idx = (byte)(text.length() / 8);
				if (text.length() % 8 != 0) ++idx;	
			}
			
			script.options = new String[idx];
			for (i = 0; i < idx; ++i) {
				// The last chunk takes the rest of the string, so a short tail needs no end index.
				if (i == idx - 1) {
					script.options[i] = text.substring(i << 3);	
				} else {
					script.options[i] = text.substring(i << 3, (i << 3) + 8);	
				}
			}
	
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints a bordered box as four nested filled rectangles, each inset further than the last,
	 * then lays corner images over it.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean withImages) {
		g.setClip(x, y, w, h);
		g.setColor(0xA77838);
		g.fillRect(x, y, w, h);

		// Each rectangle is clipped to its own bounds before filling. The third inset is uneven (2
		// left, 3 top), so its top edge shows a thicker light band than its bottom.
		g.setClip(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0xFFDB8C);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);

		g.setClip(x + 2, y + 3, w - 4, h - 5);
		g.setColor(0x000002);
		g.fillRect(x + 2, y + 3, w - 4, h - 5);

		g.setClip(x + 3, y + 4, w - 6, h - 7);
		g.setColor(0x4D3A31);
		g.fillRect(x + 3, y + 4, w - 6, h - 7);

		// The clip is reset to the full screen so the corner images, which can reach past the
		// inner rectangles, are drawn whole.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.drawImage(GameMenu.frameTopImage, x, y, 0);
		g.drawImage(GameMenu.frameBottomImage, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
	
		// The right-hand corners reuse the left-hand images mirrored, placed so their right edges
		// meet x + w.
		DrawUtil.drawRegion(g, GameMenu.frameTopImage, 0, 0, GameMenu.frameTopImage.getWidth(),
				GameMenu.frameBottomImage.getHeight(), x + w - GameMenu.frameTopImage.getWidth(), y, Sprite.TRANS_MIRROR);
		DrawUtil.drawRegion(g, GameMenu.frameBottomImage, 0, 0, GameMenu.frameBottomImage.getWidth(),
				GameMenu.frameBottomImage.getHeight(), x + w - GameMenu.frameBottomImage.getWidth(), y + h - GameMenu.frameBottomImage.getHeight(), Sprite.TRANS_MIRROR);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * Clears the whole screen to black, then centres each options entry on its own line below the
	 * banner.
	 */
	public static void drawPages(ScriptAction script, Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		g.drawImage(banner, 0, 75, 0);

		g.setColor(0xFFDB8C);
		for (short i = 0; i < script.options.length; ++i)
			g.drawString(script.options[i], Game.screenWidth >> 1, 
					75 + banner.getHeight() + i * Game.lineHeight, Graphics.TOP | Graphics.HCENTER);
		
		// The continue arrow appears only after counter passes 15, and counter % 3 lifts it by 0
		// to 2 pixels so it bobs.
		if (script.counter > 15) {
			g.drawImage(Game.continueArrow, Game.screenWidth - Game.continueArrow.getWidth(), Game.screenHeight - Game.continueArrow.getHeight() - script.counter % 3, 0);
		}
	}

	/**
	 * Places the found actor at args 5–6. If args[7] is 1, the camera is also centred there. The script
	 * ends whether or not an actor was found.
	 */
	public static void applyTarget(ScriptAction script) {
		// The actor is looked up by args 2 and 3; a null result skips all placement.
		script.target = Game.findActor(script.args[2], script.args[3]);
		if (script.target != null) {
			script.target.pixelX = script.args[5];
			script.target.pixelY = script.args[6];

			if (script.args[7] == 1) {
				Game.instance.focusX = script.target.pixelX;
				Game.instance.focusY = script.target.pixelY;
				Game.instance.snapCamera();
			}
		}
		script.done = true;
	}

	/**
	 * Makes the party member chosen by args[2] the hero and the only member flagged as leader and
	 * in play.
	 */
	public static void selectTarget(ScriptAction script) {
		// If the hero's stage already equals args[2], the step finishes at once without touching
		// any flags.
		if (Game.hero.stage == script.args[2]) {
			script.done = true;
			return;
		}

		// Every member loses its leader and in-play flags first, so only the new hero ends up with
		// them.
		for (short i = 0; i < Game.party.length; ++i) {
			Game.party[i].partyLeader = false;
			Game.party[i].inPlay = false;
		}
		
		// Make sure coordinates are the right ones.

		switch (script.args[2]) {
		
		// Members 0 and 1 take over the current hero's pixel and tile position and facing, reset
		// to state 0 and requeue their moves. The switch therefore happens in place.
		case 0:
			Game.instance.leader.pixelX = Game.hero.pixelX;
			Game.instance.leader.pixelY = Game.hero.pixelY;
			
			Game.instance.leader.tileCol = Game.hero.tileCol;
			Game.instance.leader.tileRow = Game.hero.tileRow;

			Game.instance.leader.setDirection(Game.hero.direction);
			Game.instance.leader.setState((byte) 0);
			Game.instance.leader.queueMoves();
			Game.hero = Game.instance.leader;
			break;
			
		case 1:
			Game.instance.companionOne.pixelX = Game.hero.pixelX;
			Game.instance.companionOne.pixelY = Game.hero.pixelY;

			Game.instance.companionOne.tileCol = Game.hero.tileCol;
			Game.instance.companionOne.tileRow = Game.hero.tileRow;

			Game.instance.companionOne.setDirection(Game.hero.direction);
			Game.instance.companionOne.setState((byte) 0);
			Game.instance.companionOne.queueMoves();
			Game.hero = Game.instance.companionOne;
			break;
			
		case 2:
			// Member 2 becomes the hero without copying position, so it keeps wherever it already
			// stood.
			Game.hero = Game.instance.companionTwo;
			break;

		// Any other value leaves the hero unchanged, but it still gets the leader and in-play
		// flags back below.
		default:
			break;
		}

		Game.hero.partyLeader = true;
		Game.hero.inPlay = true;

		script.done = true;
	}

	/**
	 * Reads (member, skill) pairs from args[2] onward, adds each skill to that member and records
	 * the pairs in targetPos for drawGainPanel.
	 */
	public static void loadSkillList(ScriptAction script) {
		script.text = "获得技能";

		// Three rows hold up to three pairs. A row left at (0, 0) marks the end of the list for
		// drawGainPanel, so a pair of member 0 with skill 0 would not be listed.
		script.targetPos = new int[3][2];
		for (short i = 0; i < script.targetPos.length; ++i) {
			for (short t = 0; t < script.targetPos[i].length; ++t) {
				script.targetPos[i][t] = 0;
			}
		}

		for (short i = 2; i < script.args.length; i += 2) {
			
			// Each (member, skill) pair of arguments fills one row.
			script.targetPos[(i - 2) / 2][0] = script.args[i];
			script.targetPos[(i - 2) / 2][1] = script.args[i + 1];
			
			// Member values other than 0, 1 or 2 are still recorded but add no skill.
			switch (script.args[i]) {
			case 0:
				Game.instance.leader.addSkill(script.args[i + 1]);
				break;

			case 1:
				Game.instance.companionOne.addSkill(script.args[i + 1]);
				break;

			case 2:
				Game.instance.companionTwo.addSkill(script.args[i + 1]);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Walks every follower that is in play and not the leader toward the hero's pixel position,
	 * one clamped step per call.
	 */
	public static void moveMonsters(ScriptAction script, boolean skip) {
		// With skip set nothing moves and done is left untouched.
		if (skip) {
			return;
		}
		int destX = Game.hero.pixelX;
		int destY = Game.hero.pixelY;
		// Stays true only when no follower is still in play; that is the only condition that
		// finishes the step.
		boolean allStopped = true;
		
		for (int i = 0; i < Game.party.length; ++i) {
			
			if (!Game.party[i].partyLeader && Game.party[i].inPlay) {
				allStopped = false;
				int x = Game.party[i].pixelX;
				int y = Game.party[i].pixelY;

				// A follower already on the hero's spot resets its rule set and step mode,
				// requeues its moves and leaves play. The break ends this call's loop, so the
				// other followers move on later calls.
				if (x == destX && y == destY) {
					Game.party[i].ruleSet = 1;
					Game.party[i].stepMode = 0;
					Game.party[i].queueMoves();
					Game.party[i].inPlay = false;
					break;
				}
				
				// The step length is the straight-line distance, capped by the member's speed
				// table entry so it never overshoots in one call.
				int amount = MathUtil.sqrt((destX - x)*(destX - x) + (destY - y)*(destY - y));
				if (amount > BaseActor.speedTable[Game.party[i].speedLevel][0])
					amount = BaseActor.speedTable[Game.party[i].speedLevel][0];
				
				int angle = MathUtil.atan2(destY - y, destX - x);
				int moveX = amount * MathUtil.cos(angle * 6434 / 90) / 4096;
				int moveY = -(amount * MathUtil.sin(angle * 6434 / 90) / 4096);

				// steer sets the facing from the step, and moves are requeued only when that
				// facing changed.
				byte oldDir = Game.party[i].direction;
				Game.party[i].steer(moveX, moveY);

				if (oldDir != Game.party[i].direction)
					Game.party[i].queueMoves();

				Game.party[i].pixelX += moveX;
				Game.party[i].pixelY += moveY;

				// Within one pixel on both axes the follower snaps onto the target, so integer
				// rounding in the step cannot leave it hovering short.
				if (Math.abs(Game.party[i].pixelX - destX) <= 1 && Math.abs(Game.party[i].pixelY - destY) <= 1) {
					Game.party[i].pixelX = destX;
					Game.party[i].pixelY = destY;
				}
				// Tile coordinates are resynced after every pixel move.
				Game.party[i].syncTile();
			}
		}

		if (allStopped) {
			script.done = true;
		}
	}

	/**
	 * Draws the skill-gain panel from text and targetPos. Its frame is ten cells wide and five
	 * lines plus 20 pixels tall, centred slightly below the screen middle.
	 */
	public final void drawGainPanel(ScriptAction script, Graphics g) {
		final int w = Game.charWidth * 10;
		final int h = Game.lineHeight * 5 + 20;

		int x = (Game.screenWidth - w) >> 1;
		int y = ((Game.screenHeight - h) >> 1) + 5;

		// ScriptAction.transitionSpeed counts down once per call. While it is above 1, the frame
		// is drawn at w and h divided by it, with the offset from the screen centre divided too,
		// so the box grows from the middle. For example, with screen width 240 and w 120, x is 60;
		// at speed 3 x becomes 120 - 60/3 = 100 and the width 40.
		if (ScriptAction.transitionSpeed > 1) {
			--ScriptAction.transitionSpeed;
			x = (Game.screenWidth >> 1) - (((Game.screenWidth >> 1) - x) / ScriptAction.transitionSpeed);
			y = (Game.screenHeight >> 1) - (((Game.screenHeight >> 1) - y) / ScriptAction.transitionSpeed);
			drawFrame(g, x, y, w / ScriptAction.transitionSpeed, h / ScriptAction.transitionSpeed, false);
		} else {
			drawFrame(g, x, y, w, h, false);
		}

		// Text is drawn only once the countdown reaches 1, which happens on the same call that
		// first draws the full-size frame.
		if (ScriptAction.transitionSpeed > 1)
			return;

		g.setColor(0xFFDB8C);
		g.drawString(script.text, Game.screenWidth >> 1, y + 5, Graphics.TOP | Graphics.HCENTER);

		y += Game.lineHeight + 15;
		g.setColor(0xFFDB8C);

		// At most four rows are read, bounded also by targetPos length, and the first (0, 0) row
		// stops the list.
		for (int i = 0; i < 4 && i < script.targetPos.length; ++i) {

			if (script.targetPos[i][0] == 0 && script.targetPos[i][1] == 0)
				break;
			
			String name = null;
			switch((short) script.targetPos[i][0]) {
			case 0:
				name = "皇甫麟";
				break;
				
			case 1:
				name = "温雅";
				break;
				
			case 2:
				name = "柳菲烟";
				break;
			}
			
			// Each line joins the member's fixed name with the skill name found through
			// Inventory.nameIndex.
			name += "获得" + Inventory.skillInfo[Inventory.nameIndex((short) script.targetPos[i][1])][0];
			g.drawString(name, Game.screenWidth / 2, y + (Game.lineHeight * i), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * args[2] non-zero takes the loss from a summon matched by stage and spawnCount. Otherwise
	 * args 3–7 give the loss directly. Money is charged against money, and every other entry is
	 * taken from the bag with removeItem, one of each.
	 */
	public static void loadLostItems(ScriptAction script) {
		script.text = "失去物品";

		// Four slots each pair a label in options with a value in targetPos[0]; an empty label
		// marks an unused slot.
		script.options = new String[4];
		script.targetPos = new int[1][4];

		for (int i = 0; i < 4; ++i) {
			script.options[i] = "";
			script.targetPos[0][i] = 0;
		}
		
		if (script.args[2] != 0) {
			// Find summoning.
			for (int i = Game.instance.mapEvents.length - 1; i >= 0; --i) {
				if (Game.instance.mapEvents[i].stage == script.args[3] && Game.instance.mapEvents[i].spawnCount == script.args[4]) {
					// Event args[4] selects the kind: 0 means args[5] is an item id, anything else
					// means args[5] is a money amount.
					if (Game.instance.mapEvents[i].args[4] == 0) {
						script.targetPos[0][0] = Game.instance.mapEvents[i].args[5];
						script.options[0] = Inventory.getInstance().getItemInfo(Game.instance.mapEvents[i].args[5])[0];
					} else {
						script.targetPos[0][0] = Game.instance.mapEvents[i].args[5];
						script.options[0] = "金钱"; // Money
					}

					// Only events at stage 5 add up to three more items from their args 6–8, and
					// only positive ids count.
					if (Game.instance.mapEvents[i].stage == 5) {
						for (int t = 1; t < 4; ++t) {
							if (Game.instance.mapEvents[i].args[t + 5] > 0) {
								script.targetPos[0][t] = Game.instance.mapEvents[i].args[t + 5];
								script.options[t] = Inventory.getInstance().getItemInfo(Game.instance.mapEvents[i].args[t + 5])[0];
							}
						}
					}
					break;
				}
			}
		} else {
			
			// In the direct form, args[3] picks item or money the same way, args[4] gives the
			// value, and positive args 5–7 add extra items.
			if (script.args[3] == 0) {
				script.targetPos[0][0] = script.args[4];
				script.options[0] = Inventory.getInstance().getItemInfo(script.args[4])[0];
			} else {
				script.targetPos[0][0] = script.args[4];
				script.options[0] = "金钱"; // Money
			}
			
			for (int i = 1; i < 4; ++i) {
				if (script.args[i + 4] > 0) {
					script.targetPos[0][i] = script.args[i + 4];
					script.options[i] = Inventory.getInstance().getItemInfo(script.args[i + 4])[0];
				}
			}
		}

		// Slots are applied by label: the money label subtracts its amount from Inventory.money,
		// and any other label removes one unit of the stored item id.
		for (int i = 0; i < 4; ++i) {
			if (!script.options[i].equals("")) {
				if (script.options[i].equals("金钱")) {
					Inventory.money -= script.targetPos[0][i];
				} else {
					Inventory.getInstance().removeItem((short) script.targetPos[0][i], (short) 1);
				}
			}
		}
	}

	/**
	 * Draws the lost-item panel filled by loadLostItems. Its height follows options.length and it
	 * uses the same transitionSpeed growth as drawGainPanel.
	 */
	public final void drawItemPanel(ScriptAction script, Graphics g) {
		final int w = Game.charWidth * 10;
		final int h = Game.lineHeight * script.options.length + 30;

		int x = (Game.screenWidth - w) >> 1;
		int y = ((Game.screenHeight - h) >> 1) + 5;

		if (ScriptAction.transitionSpeed > 1) {
			--ScriptAction.transitionSpeed;
			x = (Game.screenWidth >> 1) - (((Game.screenWidth >> 1) - x) / ScriptAction.transitionSpeed);
			y = (Game.screenHeight >> 1) - (((Game.screenHeight >> 1) - y) / ScriptAction.transitionSpeed);
			drawFrame(g, x, y, w / ScriptAction.transitionSpeed, h / ScriptAction.transitionSpeed, false);
		} else {
			drawFrame(g, x, y, w, h, false);
		}

		if (ScriptAction.transitionSpeed > 1)
			return;

		g.setColor(0xFFDB8C);
		g.drawString(script.text, Game.screenWidth >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);

		y += Game.lineHeight + 10;
		g.setColor(0xFFDB8C);

		// Rows stop at the first empty label. Money rows show the amount, and item rows always
		// show a count of 1, right-aligned one cell inside the frame's right edge.
		for (int i = 0; i < 4; ++i) {

			if (script.options[i].equals(""))
				break;

			g.drawString(script.options[i], x + Game.charWidth, y + (Game.lineHeight * i), 0);
			
			if (script.options[i].equals("金钱")) {
				g.drawString("X " + script.targetPos[0][i], x - Game.charWidth + w, y + (Game.lineHeight * i), Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawString("X 1", x - Game.charWidth + w, y + (Game.lineHeight * i), Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Called once per tick on a dialogue page. It ages each revealed character's frame toward 3,
	 * moves the reveal index forward one character and skips over markup. On a confirm press it
	 * either completes the page or moves to the next one.
	 */
	public final void advanceText(ScriptAction script) {
		
		try {
			// Frames below 4 are character animation steps, so they climb by one per tick and stop
			// at 3. Markup frames (4, or 10 and above) are never changed here.
			if (script.animLengths[0] > 0) {
				for (int i = 0; i <= script.animIndex[0]; ++i) {
					if (script.animFrames[0][i] < 4) {
						++script.animFrames[0][i];
						if (script.animFrames[0][i] > 3)
							script.animFrames[0][i] = 3;
					}
				}
				
				// When the index sits on an '@' or '&' marker, it jumps to the closing '^' found
				// within the next ten characters, so markup never costs reveal ticks.
				if (script.animIndex[0] >= 0 && script.animIndex[0] < script.animLengths[0]) {
					final char ch = script.options[script.optionCount].charAt(script.animIndex[0]);

					// Gotta fast forward the markup.

					if (ch == '@') {
						for (int i = script.animIndex[0] + 1; i < script.animIndex[0] + 1 + 10; ++i) {
							final char dch = script.options[script.optionCount].charAt(i);
							if (dch == '^') {
								script.animIndex[0] = (byte) i;
								break;
							}
						}
					} else if (ch == '&') {
						for (int i = script.animIndex[0] + 1; i < script.animIndex[0] + 1 + 10; ++i) {
							final char dch = script.options[script.optionCount].charAt(i);
							if (dch == '^') {
								script.animIndex[0] = (byte) i;
								break;
							}
						}
					}
				}
				
				// The index is clamped to the last character, which is how later code tells the
				// line is fully revealed.
				++script.animIndex[0];
				if (script.animIndex[0] >= script.animLengths[0]) {
					script.animIndex[0] = (byte) (script.animLengths[0] - 1);
				} else {
					final char ch = script.options[script.optionCount].charAt(script.animIndex[0]);
					// A colour marker just ahead is skipped too, landing on the coloured character
					// so it appears on this same tick.
					if (ch == '&') {
						for (int i = script.animIndex[0] + 1; i < script.animIndex[0] + 1 + 10; ++i) {
							final char dch = script.options[script.optionCount].charAt(i);
							if (dch == '^') {
								script.animIndex[0] = (byte) i;
								break;
							}
						}

						++script.animIndex[0];
						if (script.animIndex[0] >= script.animLengths[0]) {
							script.animIndex[0] = (byte) (script.animLengths[0] - 1);
						}
					}
				}
			}

			// The second line only starts revealing once the first line's index has reached its
			// end.
			if (script.animLengths[1] > 0 && script.animIndex[0] == script.animLengths[0] - 1) {
					for (int i = 0; i <= script.animIndex[1]; ++i) {
						if (script.animFrames[1][i] < 4) {
							++script.animFrames[1][i];
							if (script.animFrames[1][i] > 3)
								script.animFrames[1][i] = 3;
						}
					}
					
					if (script.animIndex[1] >= 0 && script.animIndex[1] < script.animLengths[1]) {
						final char ch = script.options[script.optionCount + 1].charAt(script.animIndex[1]);
						if (ch == '@') {
							for (int i = script.animIndex[1] + 1; i < script.animIndex[1] + 1 + 10; ++i) {
								final char dch = script.options[script.optionCount + 1].charAt(i);
								if (dch == '^') {
									script.animIndex[1] = (byte) i;
									break;
								}
							}
						} else if (ch == '&') {
							for (int i = script.animIndex[1] + 1; i < script.animIndex[1] + 1 + 10; ++i) {
								final char dch = script.options[script.optionCount + 1].charAt(i);
								if (dch == '^') {
									script.animIndex[1] = (byte) i;
									break;
								}
							}
						}
					}
					
					++script.animIndex[1];
					if (script.animIndex[1] >= script.animLengths[1]) {
						script.animIndex[1] = (byte) (script.animLengths[1] - 1);
					} else {
						final char ch = script.options[script.optionCount + 1].charAt(script.animIndex[1]);
						if (ch == '&') {
							for (int i = script.animIndex[1] + 1; i < script.animIndex[1] + 1 + 10; ++i) {
								final char dch = script.options[script.optionCount + 1].charAt(i);
								if (dch == '^') {
									script.animIndex[1] = (byte) i;
									break;
								}
							}

							++script.animIndex[1];
							if (script.animIndex[1] >= script.animLengths[1]) {
								script.animIndex[1] = (byte) (script.animLengths[1] - 1);
							}
						}
					}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The code below only runs once Game.confirmPressed() is true. It forces all text to full
			// frame, so a press with lines still animating completes them first, and the next
			// press moves to the next page.
			if (!Game.confirmPressed())
				return;

			boolean busy = false;

			// The page counts as busy if its last character, or any earlier one, is below frame 3.
			// Either way this press forces every character frame up to 3 and the index to the end,
			// so the next press finds the page complete.
			if (script.animLengths[0] > 0) {
				if (script.animFrames[0][script.animLengths[0] - 1] >= 3) {
					for (int i = script.animLengths[0] - 1; i >= 0; --i) {
						if (script.animFrames[0][i] < 3) {
							busy = true;
							break;
						}
					}
				} else {
					busy = true;
				}
				
				script.animIndex[0] = (byte) (script.animLengths[0] - 1);
				for (int i = 0; i <= script.animIndex[0]; ++i) {
					if (script.animFrames[0][i] <= 3)
						script.animFrames[0][i] = 3;
				}
			}

			if (script.animLengths[1] > 0) {
				if (script.animFrames[1][script.animLengths[1] - 1] >= 3) {
					for (int i = script.animLengths[1] - 1; i >= 0; --i) {
						if (script.animFrames[1][i] < 3) {
							busy = true;
							break;
						}
					}
				} else {
					busy = true;
				}
				
				script.animIndex[1] = (byte) (script.animLengths[1] - 1);
				for (int i = 0; i <= script.animIndex[1]; ++i) {
					if (script.animFrames[1][i] <= 3)
						script.animFrames[1][i] = 3;
				}
			}

			if (busy) // Still drawing text.
				return;
	
			// Pages hold two lines, so the next page starts two options further on; running past
			// the end finishes the script.
			script.optionCount += 2;
			
			if (script.optionCount < script.options.length) {
				parseMarkup(script);
			} else {
				script.done = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the name chosen by args[3] to the screen width less a one-cell margin each side,
	 * without parsing markup or resetting the page.
	 */
	public static void initItemText(ScriptAction script) {
		try {
			// cellsPerLine is the number of whole cells per line after a margin of one cell on each side.
			script.cellsPerLine = (byte) ((Game.screenWidth - (Game.charWidth << 1)) / Game.charWidth);
			script.options = wrapText(Game.instance.getScript().names[script.args[3]], Game.charWidth * script.cellsPerLine, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like initItemText but reads the name at args[6], restarts at the first page and prepares it
	 * for animation.
	 */
	public static void initTextPages(ScriptAction script) {
		try {
			script.cellsPerLine = (byte) ((Game.screenWidth - (Game.charWidth << 1)) / Game.charWidth);
			script.options = wrapText(Game.instance.getScript().names[script.args[6]], Game.charWidth * script.cellsPerLine, 0);
			script.optionCount = 0;
			parseMarkup(script);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the reveal state for the two lines starting at optionCount. Each line's length goes
	 * in animLengths, and animFrames holds one byte per character.
	 */
	private static void parseMarkup(ScriptAction script) {
		
		try {
			// Set up animation data defaults.

			script.animLengths[0] = 0;
			script.animLengths[1] = 0;

			script.animIndex[0] = 0;
			script.animIndex[1] = 0;

			// Fill in animation lengths. 
		
			for (int i = 0; i < 2 && i + script.optionCount < script.options.length; ++i) {
				script.animLengths[i] = (byte) script.options[i + script.optionCount].length();
			}

			// Generate animation frames.

			if (script.animLengths[0] > 0) {
				script.animFrames[0] = new byte[script.animLengths[0]];
			
				for (int i = 0; i < script.options[script.optionCount].length(); ++i) {
					final char ch = script.options[script.optionCount].charAt(i);
					
					// For a marker, the characters after it up to and including '^' get frame 4.
					// The marker itself stores the parsed id plus 10 for '@' or plus 100 for '&'.
					// For example, "&0^A" gives frames 100, 4, 4, 0, and the loop resumes after
					// the '^'.
					if (ch == '@') {
						String prev = "";
						for (int t = i + 1; t < i + 1 + 10; ++t) {
							script.animFrames[0][t] = 4; // Markup characters are not drawn.
							final char ach = script.options[script.optionCount].charAt(t);
							if (ach == '^') {
								script.animFrames[0][i] = (byte) (Byte.parseByte(prev) + 10);
								i = (byte) t;
								break;
							}
							prev = prev + ach;
						}
					} else if (ch == '&') { // Color markup.
						String prev = "";
						for (int t = i + 1; t < i + 1 + 10; ++t) {
							script.animFrames[0][t] = 4; // Markup characters are not drawn.
							final char ach = script.options[script.optionCount].charAt(t);
							if (ach == '^') {
								script.animFrames[0][i] = (byte) (Byte.parseByte(prev) + 0x64);
								i = (byte) t;
								break;
							}
							prev = prev + ach;
						}
					}
				}
			}
			
			if (script.animLengths[1] > 0) {
				script.animFrames[1] = new byte[script.animLengths[1]];
			
				for (int i = 0; i < script.options[script.optionCount + 1].length(); ++i) {
					final char ch = script.options[script.optionCount + 1].charAt(i);
					
					if (ch == '@') {
						String prev = "";
						for (int t = i + 1; t < i + 1 + 10; ++t) {
							script.animFrames[1][t] = 4; // Markup characters are not drawn.
							final char ach = script.options[script.optionCount + 1].charAt(t);
							if (ach == '^') {
								script.animFrames[1][i] = (byte) (Byte.parseByte(prev) + 10);
								i = (byte) t;
								break;
							}
							prev = prev + ach;
						}
					} else if (ch == '&') { // Color markup.
						String prev = "";
						for (int t = i + 1; t < i + 1 + 10; ++t) {
							script.animFrames[1][t] = 4; // Markup characters are not drawn.
							final char ach = script.options[script.optionCount + 1].charAt(t);
							if (ach == '^') {
								script.animFrames[1][i] = (byte) (Byte.parseByte(prev) + 0x64);
								i = (byte) t;
								break;
							}
							prev = prev + ach;
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints the revealed part of the current page character by character, up to animIndex on each
	 * line. The frame value picks the colour and vertical offset, and only frames 0–3 draw a glyph
	 * and advance the pen.
	 */
	public static void drawMarkupText(ScriptAction script, Graphics g, int originX, int originY, int color) {
		/*
		 * 0 to 3		= character frames.
		 * 0x64 (100)	= color markup type, drawn in red.
		 */

		try {
	
			final int startX = originX;
			final byte lineSpacing = Game.lineHeight;
			final int startY = originY;
			
			// Paint the text.

			int width = 0;
			// A colour marker sets this to red for the next drawn character only, after which it
			// resets to -1. It carries across from line one to line two if line one ends on a
			// marker.
			int pendingColor = -1;
		
			if (script.animLengths[0] > 0) {
				for (int i = 0; i <= script.animIndex[0]; ++i) {
					final char ch = script.options[script.optionCount].charAt(i);

					switch(script.animFrames[0][i]) {
					// Frame 0 is the first reveal step, drawn grey, or in the pending colour
					// brightened by OR-ing 0x808080.
					case 0:
						
						if (pendingColor == -1) {
							g.setColor(128, 128, 128);
						} else {
							g.setColor(pendingColor | 0x808080);
							pendingColor = -1;
						}
						
						g.drawChar(ch, startX + width, startY, 0);
						break;

					// Frames 1 and 2 raise the glyph by 2 and then 1 pixel, and frame 3 rests on
					// the baseline, giving a small drop-in as frames age.
					case 1:
						
						if (pendingColor == -1) {
							g.setColor(color);
						} else {
							g.setColor(pendingColor);
							pendingColor = -1;
						}

						g.drawChar(ch, startX + width, startY - 2, 0);
						break;

					case 2:
						
						if (pendingColor == -1) {
							g.setColor(color);
						} else {
							g.setColor(pendingColor);
							pendingColor = -1;
						}
						
						g.drawChar(ch, startX + width, startY - 1, 0);
						break;

					case 3:
						
						if (pendingColor == -1) {
							g.setColor(color);
						} else {
							g.setColor(pendingColor);
							pendingColor = -1;
						}
						
						g.drawChar(ch, startX + width, startY, 0);
						break;
					case 100:
						pendingColor = 0xff0000;
						break;
	
					case 101:
						pendingColor = 0xff0000; 
						break;
	
					case 102:
						pendingColor = 0xff0000; 
						break;
					}

					// Marker and hidden markup frames add no width, so markup takes no horizontal
					// space on screen.
					if (script.animFrames[0][i] >= 0 && script.animFrames[0][i] <= 3)
						width += Game.font.charWidth(ch);
				}
			}

			width = 0;

			// The second line is drawn only once the first is fully revealed and its last
			// character has settled at frame 3. It is drawn one lineHeight lower.
			if (script.animLengths[1] > 0 && script.animIndex[0] == script.animLengths[0] - 1) {
					if (script.animFrames[0][script.animLengths[0] - 1] >= 3) {
				
						for (int i = 0; i <= script.animIndex[1]; ++i) {
							final char ch = script.options[script.optionCount + 1].charAt(i);
		
							switch(script.animFrames[1][i]) {
							case 0:
								
								if (pendingColor == -1) {
									g.setColor(128, 128, 128);
								} else {
									g.setColor(pendingColor | 0x808080);
									pendingColor = -1;
								}
								
								g.drawChar(ch, startX + width, startY + lineSpacing, 0);
								break;
		
							case 1:
								
								if (pendingColor == -1) {
									g.setColor(color);
								} else {
									g.setColor(pendingColor);
									pendingColor = -1;
								}
		
								g.drawChar(ch, startX + width, startY + lineSpacing - 2, 0);
								break;
		
							case 2:
								
								if (pendingColor == -1) {
									g.setColor(color);
								} else {
									g.setColor(pendingColor);
									pendingColor = -1;
								}
								
								g.drawChar(ch, startX + width, startY + lineSpacing - 1, 0);
								break;
		
							case 3:
								
								if (pendingColor == -1) {
									g.setColor(color);
								} else {
									g.setColor(pendingColor);
									pendingColor = -1;
								}
								
								g.drawChar(ch, startX + width, startY + lineSpacing, 0);
								break;
							case 100:
								pendingColor = 0xff0000;
								break;
			
							case 101:
								pendingColor = 0xff0000; 
								break;
			
							case 102:
								pendingColor = 0xff0000; 
								break;
							}
					
							if (script.animFrames[1][i] >= 0 && script.animFrames[1][i] <= 3)
								width += Game.font.charWidth(ch);
						}
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Breaks text into lines no wider than targetWidth rounded down to whole cells, and returns an
	 * array trimmed to the lines produced. If targetWidth is under one cell, the division inside
	 * the try fails and an empty array is returned.
	 */
	public static String[] wrapText(String text, int targetWidth, int indent) {

		// Precompute some variables used in the loop.

		final byte cellSize = Game.charWidth;
		int cellsPerLine = targetWidth / cellSize;
		final int safeWidth = cellsPerLine * cellSize;

		String lines[] = null;
		int index = 0;

		try {
			// The buffer allows 50 lines more than a full-cell count would need, since newlines
			// and markup can end lines early.
			lines = new String[(text.length() / cellsPerLine + 50)];
			String line = "";
			int width = 0;

			int i = 0;

			while (i < text.length()) {
				char ch = text.charAt(i);
				int nextWidth = Game.font.charWidth(ch);

				// A newline ends the current line unless the line is still empty, so repeated
				// newlines do not produce blank lines.
				if (ch == '\n') {
					// Due to the nature of wrapping a return symbol could be cached
					// many times leading to many lines all with a return at the end
					// which looks very ugly, so we do this check to see if the line
					// is empty and if the line is empty we just move on.
					if (width == 0) {
						++i;
						continue;
					}
					++i;
					width = 0;

					lines[index++] = line;
					line = "";
				} else {

					// Handles '@' markup.

					if (ch == '@') {
						String run = "@";
						String prev = "";
						int charStart = i;

						for (int t = i + 1; t < i + 1 + 10; ++t) {
							final char ach = text.charAt(t);
							if (ach == '^') {
								charStart = t + 1;
								break;
							}
							prev = prev + ach;
						}

						final int markupId = Integer.parseInt(prev);

						// Width of markup char by id.

						switch(markupId) {
						case 0:
						case 1:
						case 2:
						case 3:
							nextWidth = 15;
							break;

						case 4:
							nextWidth = 19;
							break;

						default:
							nextWidth = 0;
							break;
						}

						prev = run + prev;
						prev += "^";

						if (width + nextWidth <= safeWidth) {
							line += prev;
							i = charStart;
							width += nextWidth;
							continue;
						}
						width = 0;

						lines[index++] = line;
						line = "";
						continue;

					} else if (ch == '&') { // Color markup.
						// A colour token is kept together with the character it colours, measured
						// by that character. If it does not fit, it starts the next line, and
						// width begins at that character's width.
						String run = "&";

						for (int t = i + 1; t < i + 1 + 10; ++t) {
							final char ach = text.charAt(t);
							run += ach;
							if (ach == '^') {
								i = t + 1;
								break;
							}
						}

						final char coloredChar = text.charAt(i);
						nextWidth = Game.font.charWidth(coloredChar);
						run += coloredChar;

						if (width + nextWidth <= safeWidth) {
							line += run;
							width += nextWidth;
							++i;
							continue;
						}

						lines[index++] = line;
						width = nextWidth;
						line = run;
						++i;
						continue;
					}

					// Characters other than ASCII letters, digits and the listed
					// symbols take a full cell.

					boolean narrow = false;

					// narrow marks the characters that keep their font
					// width. Every other character is counted as a full cellSize.
					if ((ch >= '0' && ch <= '9') ||
							(ch >= 'a' && ch <= 'z') ||
							(ch >= 'A' && ch <= 'Z'))
						narrow = true;
					
					switch(ch) {
					case ',':
					case '!':
					case ':':
					case '.':
					case '/':
					case '?':
					case ';':
					case '~':
					case '(':
					case ')':
					case '[':
					case ']':
					case '<':
					case '>':
					case ' ':
					case '-':
					case '@':
					case '"':
					case '_':
						narrow = true;
						break;
					}
					// Characters not marked narrow, apart from the ideographic space and the curly
					// quotes, are counted as a full cell. For example, with charWidth 12 and
					// safeWidth 120, ten such characters fill a line exactly and the eleventh
					// wraps.
					if (narrow == false && ch != '\u3000' && ch != '\u201c' && ch != '\u201d') {
						nextWidth = Game.charWidth;
					}

					if (width + nextWidth <= safeWidth) {
						line += ch;
						width += nextWidth;
						++i;
					} else {
						// On overflow the character is normally left unread so it starts the next
						// line. A character followed by '^' is kept, and the '^' is skipped as
						// well.
						width = 0;

						if (i + 1 < text.length() && text.charAt(i + 1) == '^') {
							line += ch;
							i += 2;
						} else {
							// These full-width punctuation marks are kept on the line they would
							// end, even though this pushes it past safeWidth, so no line begins
							// with them.
							switch(ch) { // Punctuation stays on the line it ends.
							case '，':
							case '！':
							case '。':
							case '…':
							case '～':
							case '／':
							case '《':
							case '》':
							case '？':
							case '、':
							case '；':
							case '：':
							case '（':
							case '）':
							case '［':
							case '］':
							case '\u3000':
							case '\u201c':
							case '\u201d':
								line += ch;
								++i;
								break;
							}
						}
						lines[index++] = line;
						line = "";
					}
				}
			}

			// Any trailing text without a final newline becomes the last line.
			if (!line.equals("")) {
				lines[index++] = line;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		final String finalLines[] = new String[index];
		for (int i = 0; i < index; ++i) {
			finalLines[i] = lines[i];
		}
		return finalLines;
	}
}

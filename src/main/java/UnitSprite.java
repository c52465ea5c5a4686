/*
 * Draws and animates one map unit, such as an NPC or a state object. Visibility comes from its
 * flags and a scan of every quest objective, and the numeric state decides which icons are drawn
 * and how the name is coloured. render draws the body, either through the attached board unit or
 * its own sprite, and then a status icon and skill icons on top. advance steps the frame and
 * movement each tick. drawPopups draws the name with a font picked by hover and countdown state.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitSprite extends Entity implements DrawingConstants {
   public byte kind;
   public short level;
   public MapUnit board;
   public int idleAnim = 0;
   /**
    * Values 11, 12, 21 and 22 make isActive true; 12 also gates visibility and skill drawing, and
    * 21 and 22 select countdown fonts in drawPopups.
    */
   public int state;
   public int count = 0;
   /**
    * Selects the status icon in render: 0 and 1 pick entries of Game.icons, 2 and 4 pick icon-set
    * frames 183 and 182, and -1 or any other value draws none.
    */
   public int iconState = -1;
   /**
    * Subtracted from MapUnit.moveCooldown (state 21) or MapUnit.shieldTicks (state 22) to get the
    * turns left shown by the name font.
    */
   public int startTurn;
   /**
    * isVisible matches this against each kind 1 objective's targetId.
    */
   public int requiredCount = 0;
   public int lastValue = 0;

   public UnitSprite() {
      this.actorType = 2;
   }

   final boolean isActive() {
      return this.state == 11 || this.state == 12 || this.state == 21 || this.state == 22;
   }

   /**
    * NPCs may be targeted unless they are active state objects owned by someone else.
    */
   final boolean isInteractive() {
      return !this.isActive() || this.ownerId == Game.hero.entityId;
   }

   /**
    * Kind 1 NPCs are not walked to before talking (they are also left off the minimap).
    */
   final boolean isTalkable() {
      return this.kind != 1;
   }

   final boolean isSameOwner() {
      boolean sameOwner = false;
      // With no hover target, or an invalid one, the result stays false.
      if (MapUnit.hoverTarget != null && MapUnit.hoverTarget.isValid()) {
         sameOwner = this.ownerId == MapUnit.hoverTarget.ownerId;
      }

      return sameOwner;
   }

   /**
    * When the hidden flag is set this returns false. Otherwise state 12 needs some quest
    * objective of kind 1 whose targetId equals requiredCount, and any other state returns true.
    */
   final boolean isVisible() {
      if(this.hidden) {
         return false;
      } else {
         // Once set, entry stays true; the break only leaves the inner loop, so later quests are
         // still scanned.
         boolean entry = false;
         int count = Quest.quests.size();

         for(int j = 0; j < count; ++j) {
            Quest quest;
            if((quest = (Quest)Quest.quests.elementAt(j)) != null) {
               int size = quest.objectives.size();

               for(int i = 0; i < size; ++i) {
                  QuestObjective item;
                  if((item = (QuestObjective)quest.objectives.elementAt(i)).kind == 1 && item.targetId == this.requiredCount) {
                     entry = true;
                     break;
                  }
               }
            }
         }

         // For example, state 12 with no matching objective gives false, while state 11 gives true
         // whatever the quests hold.
         return this.state == 12 && entry?true:this.state != 12;
      }
   }

   final void render(Graphics graphics, int posX, int posY) {
      if(this.hidden) {
         return;
      }

      if (this.isVisible() && !this.isActive()) {
         Game.drawIcon(graphics, 34, posX, posY);
      }

      // Drawing order puts the selection under the body, and the status icon after the body so it
      // stays on top.
      this.drawSelection(graphics, posX, posY);
      if(this.board != null) {
         this.board.drawUnitFull(graphics, posX, posY, true, false);
         if(this.board.bannerText != null) {
            UiPainter.drawShadowedText(graphics, this.board.bannerText, posX, posY - 98 - Game.nameOffset, this.board.bannerX, this.board.bannerY);
         }
      } else {
         this.drawSprite(graphics, posX, posY);
      }

      if (!this.isActive() || this.isSameOwner()) {
         int iconId = -1;
         int spriteIndex = -1;
         int iconX = posX;
         // The icon sits above the sprite: sprite height, metric 67 and an 18 pixel gap.
         int iconY = posY - this.getSpriteHeight() - Game.iconSet.frameHeight(67) - 18;
         switch(this.iconState) {
         case 0:
            Game.iconSet.setColorSet(0);
            spriteIndex = 1;
            break;
         case 1:
            Game.iconSet.setColorSet(0);
            spriteIndex = 0;
            break;
         case 2:
            iconId = 183;
            // Subtracting the frame width puts the icon's right edge at posX.
            iconX = posX - Game.iconSet.frameWidth(183);
            break;
         case 3:
         default:
            break;
         case 4:
            iconId = 182;
            iconX = posX - Game.iconSet.frameWidth(182);
         }

         if(iconId != -1) {
            Game.iconSet.draw(graphics, iconId, iconX, iconY, 0);
         }

         if(spriteIndex != -1) {
            Game.icons[spriteIndex].drawWithFlags(graphics, iconX, iconY, 0);
            Game.icons[spriteIndex].restart();
         }

         Game.iconSet.setColorSet(0);
      }

      if(this.state == 12 && this.isVisible()) {
         this.drawSkillIcons(graphics, posX, posY);
      }
   }

   final void advance() {
      try {
         this.advanceFrame();
         if (this.state == 12 && this.isVisible()) {
            this.updateSkills();
         }

         // Only actions 0 and 1 are handled; other actions only advance the frame.
         switch(this.action) {
         case 0:
            this.setAnim(this.idleAnim);
            break;
         case 1:
            if(this.isMoving()) {
               this.stepMove();
               this.applyMove();
            } else {
               // When the move finishes, the unit returns to idle on the idleAnim animation.
               this.setAction(0, this.idleAnim);
            }
         }
      } catch (Exception e) {
      }

   }

   final void drawPopups(Graphics graphics, int posX, int posY) {
      if(this.hidden) {
         return;
      }

      if(MapUnit.hoverTarget == this) {
         MarkupText.useImageFont(graphics, 16777215, -1160170, 4);
      } else {
         int turnsLeft;
         if(this.state == 21) {
            // With moveCooldown 10 and startTurn 8, turnsLeft is 2 and the second font is used. A
            // negative value first matches the <= 3 branch and is then replaced by the font set
            // just below.
            if((turnsLeft = MapUnit.moveCooldown - this.startTurn) == 0) {
               MarkupText.useImageFont(graphics, 16750080, 0, 4);
            } else if(turnsLeft <= 3) {
               MarkupText.useImageFont(graphics, 16776960, 0, 4);
            } else if(turnsLeft > 3) {
               MarkupText.useImageFont(graphics, 11053224, 0, 4);
            }

            if(turnsLeft < 0) {
               MarkupText.useImageFont(graphics, 16711680, 0, 4);
            }
         } else if(this.state == 22) {
            if((turnsLeft = MapUnit.shieldTicks - this.startTurn) == 0) {
               MarkupText.useImageFont(graphics, 16750080, 0, 4);
            } else if(turnsLeft <= 3 && turnsLeft >= 0) {
               MarkupText.useImageFont(graphics, 16776960, 0, 4);
            } else if(turnsLeft < 0) {
               MarkupText.useImageFont(graphics, 16711680, 0, 4);
            } else if(turnsLeft > 3) {
               MarkupText.useImageFont(graphics, 11053224, 0, 4);
            }
         } else {
            MarkupText.useImageFont(graphics, 16777215, -16757082, 4);
         }
      }

      // A unit with a board is labelled at a fixed 98 pixels above posY, the same offset render
      // uses for bannerText. Without a board, the label sits 6 pixels above the sprite's height.
      if (this.board != null) {
         UiPainter.drawShadowedText(graphics, this.name, posX, posY - 98, -16757082, 16777215);
      } else {
         MarkupText.drawAligned(graphics, this.name, posX, posY - this.getSpriteHeight() - 6, 3);
      }

   }
}

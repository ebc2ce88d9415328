/*
 * Static state plus drawing and update routines for a small timed mini-game; every member is
 * static, so all methods share one set of fields. The drawing methods place art relative to
 * MiniGameScreen's screen size, the screen centre, or baseX/baseY. They cut each piece out of a
 * shared image by setting a clip rectangle and offsetting the draw position by the piece's source
 * coordinates. updateState runs a phase machine: it first seeds three slots with a shuffled
 * ordering of 1 to 3, then moves the selected slot in, holds it and moves it back out. advanceStep
 * is throttled by wall-clock time and walks actionCount through cellLevels, choosing stage changes
 * from the kind of each entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no instance fields; callers use the static members directly.
 */
public final class GameBoard {
   /**
    * Shared images. A region is selected by clipping to the destination rectangle and drawing the
    * whole image shifted left and up by the region's source x and y.
    */
   private static Image panelImage,
                 spriteSheet,
                 backImage,
                 backgroundImage,
                 cursorImage,
                 borderImage,
                 cardImage,
                 overlayImage,
                 aidImage,
                 arrowsImage;
    /**
     * Read as a bit set in drawSpinner (bits 2, 4 and 8) and as a 1-based slot number in
     * updateState and drawSlots, where stage - 1 indexes the three-slot arrays. drawIndicator
     * treats it as 0, 1 or 2.
     */
    private static int stage;
    /**
     * Reset to 0 by the phase-4 branch of updateState; the returning slot sets finished only when
     * this equals 3.
     */
    static int angleOffset;
    /**
     * updateState tests bit 1 (initialise) and bit 4 (reload), and moves to 2 or 8, both of which
     * fall through to the per-frame branch. It also slows the spinner: each call adds 22 - 2 *
     * phase degrees.
     */
    private static int phase;
    /**
     * actionCount indexes cellLevels in advanceStep and picks the spinner frame in drawSpinner.
     * counter serves as the step interval in milliseconds in advanceStep and as a slot number (1
     * to 3) whose symbol drawSlots forces visible.
     */
    static int actionCount,
               counter;
    private static int bonusCount,
               level,
               activeCount,
               baseX,
               baseY;
    /**
     * Per-slot arrays indexed 0 to 2. cellFlags holds each slot's travel value and, in
     * drawBouncer, a spot's x. cellLevels holds the shuffled symbol number or a spot's y, and
     * advanceStep also reads it as a longer sequence. cellStates holds bit flags: 1 overlay, 4
     * held, 8 moving in, 16 moving out, 32 symbol shown, 64 settled. In drawBouncer it holds a 0
     * to 3 frame counter instead.
     */
    private static int[] cellFlags;
    static int[] cellLevels;
    private static int[] cellStates;
    /**
     * Time in milliseconds of the last step taken by advanceStep.
     */
    static long eventMask;
    private static long flags;
    /**
     * Set while the selected slot is moving toward the target; cleared by updateState when the hit
     * test passes.
     */
    static boolean dirty;
    private static boolean animating,
            animating2;
    /**
     * waitTicks counts the frames a slot stays held; finishTimer throttles the bouncing spots in
     * drawSpinner; animTick picks the frame of drawProgressBar.
     */
    private static int waitTicks,
               animTick,
               finishTimer,
               activeFlags,
               attemptsLeft;
    static boolean finished;
    
    /**
     * Draws a centred 91x91 panel and then a 58x58 window into spriteSheet whose frame depends on
     * actionCount. Four rotating copies are added when stage bit 2 or bit 4 is set, and three
     * bouncing spots when bit 8 is set.
     */
    private static void drawSpinner(Graphics graphics)
    {
        int offsetX = 0,
            offsetY = 0,
            k = 0;
        
        // 91 pixels wide, so subtracting 45 from the centre coordinates centres the panel.
        drawSprite(graphics, panelImage, (MiniGameScreen.screenWidth>> 1) - 45, (MiniGameScreen.screenHeight>> 1) - 45, 91, 91, 0, 0, 0, false);
        
        // Frame choice: 0 shows the sheet's top-left 58x58, 1 the block one row down (0,58), and 2
        // the block one column right (58,0). Any other value keeps the top-left frame.
        switch(actionCount)
        {
        default:
            break;
        
        case 0:
            offsetX = 0;
            offsetY = 0;
            break;
        
        case 1:
            offsetX = 0;
            offsetY = 58;
            break;
        
        case 2:
            offsetX = 58;
            offsetY = 0;
            break;
        }
        
        // The clip confines drawing to the 58x58 window. Subtracting the offsets shifts the whole
        // sheet so that the chosen frame lands inside the window.
        graphics.setClip((MiniGameScreen.screenWidth>> 1) - 29, (MiniGameScreen.screenHeight>> 1) - 29, 58, 58);
        GraphicsUtil.drawImage(graphics, spriteSheet, ((MiniGameScreen.screenWidth>> 1) - 29) - offsetX, ((MiniGameScreen.screenHeight>> 1) - 29) - offsetY, 0);
        
        if((stage & 2) != 0)
        {
            // Adds 22 - 2*phase degrees per frame, so phase 2 gives 18 and phase 8 gives 6. The
            // wrap resets to 0 instead of subtracting 360, so any overshoot is dropped: 350 + 18 =
            // 368 becomes 0.
            level += 22 - (phase<< 1);
            
                if(level >= 359)
                    level = 0;
            
            // Four copies spaced 90 degrees apart from the current angle.
            for(k = 0; k < 4; k++)
                drawRotatedImage(graphics, level + (k * 90), 14, spriteSheet, MiniGameScreen.screenWidth>> 1, MiniGameScreen.screenHeight>> 1, 19, 19, 84, 58);
        } else
        
        if((stage & 4) != 0)
        {
            level += 22 - (phase<< 1);
            
                if(level >= 359)
                    level = 0;
            
            // Same rotation as the bit-2 branch, passing a different size and source region from
            // spriteSheet.
            for(k = 0; k < 4; k++)
                drawRotatedImage(graphics, level + (k * 90), 14, spriteSheet, MiniGameScreen.screenWidth>> 1, MiniGameScreen.screenHeight>> 1, 26, 22, 58, 58);
        }
        
        if((stage & 8) != 0)
        {
            drawBouncer(graphics, 0);
            drawBouncer(graphics, 1);
            drawBouncer(graphics, 2);

				// The spots advance only every fourth call (finishTimer counts 0, 1, 2, 3, then
				// resets). Spot 0 always steps. Spot 1 steps when spot 0 has just become 1, and
				// spot 2 when spot 0 has just become 2, which keeps the three spots out of phase.
				if(finishTimer >= 3)
            {
                cellStates[0]++;
                
                if(cellStates[0] == 1)
                    cellStates[1]++;
                
                if(cellStates[0] == 2)
                    cellStates[2]++;
                
                finishTimer = 0;
                return;
            } else
                finishTimer ++;
        }
    }

    /**
     * Draws one of the three 6x6 bouncing spots. The angle argument is used only as the index (0
     * to 2) into cellStates, cellFlags and cellLevels.
     */
    private static void drawBouncer(Graphics graphics, int angle)
    {
        int x = 0;
        int y = 0;
        
        // Wraps the frame counter to 0 to 3. Each wrap back to 0 picks a new random position.
        if(cellStates[angle] > 3)
            cellStates[angle] = 0;
        
        // A new position is rolled only in frame 0, so the spot stays put while frames 1 to 3
        // play. The centre minus 14 plus a value from 0 to 28 puts it inside a 29x29 box around
        // the screen centre.
        if(cellStates[angle] == 0)
        {
            x = (MiniGameScreen.screenWidth>> 1) - 14;
            y = (MiniGameScreen.screenHeight>> 1)  - 14;

            cellFlags[angle] = x + Math.abs(MiniGameScreen.random.nextInt()) % 29;
            cellLevels[angle] = y + Math.abs(MiniGameScreen.random.nextInt()) % 29;
        }
        
        // Each frame is a 6-pixel-wide strip on row 80 of spriteSheet: frames 0 to 3 map to source
        // x 58, 64, 70 and 76.
        switch(cellStates[angle])
        {
        default:
            break;

        case 0:
            x = 58;
            break;

        case 1:
            x = 64;
            break;

        case 2:
            x = 70;
            break;

        case 3:
            x = 76;
            break;
        }
        
        // Subtracting 3 centres the 6x6 sprite on the stored point.
        drawSprite(graphics, spriteSheet, cellFlags[angle] - 3, cellLevels[angle] - 3, 6, 6, x, 80, 0, false);
    }
    
    /**
     * Advances the slot game by one frame and does nothing once finished is set. Phase bit 1
     * initialises, phase bit 4 reloads difficulty, and otherwise the selected slot (stage 1 to 3)
     * moves in, holds and moves back out.
     */
    private static void updateState() 
    {
        if(finished)
            return;
        
        if((phase & 1) != 0) {
            // 33 sets bits 32 and 1: each slot's symbol and overlay are visible.
            cellStates[0] = 33;
            cellStates[1] = 33;
            cellStates[2] = 33;
            
            // Retries 0, 1 and 2 give 5, 4 and 3 attempts; any other value leaves attemptsLeft
            // unchanged.
            switch(MiniGameScreen.retries)
            {
            default:
                break;
            
            case 0:
                attemptsLeft = 5;
                break;
            
            case 1:
                attemptsLeft = 4;
                break;
            
            case 2:
                attemptsLeft = 3;
                break;
            }
            
             boolean[] 	visitedArray = new boolean[3];
                        visitedArray[0] = false;
                        visitedArray[1] = false;
                        visitedArray[2] = false;
			
            // give each of the three slots a distinct value from 1 to 3
            for(int i = 0; i<3; i++) 
            {
                int randomPosition;
                do 
                {
                    // Rejection sampling: keeps drawing from 1 to 3 until it hits a value not yet
                    // used. The loop always ends because at least one value is still free for each
                    // of the three passes.
                    randomPosition = (Math.abs(MiniGameScreen.random.nextInt()) % 3) + 1;
                } 
                while(visitedArray[randomPosition - 1]);
                
                visitedArray[randomPosition - 1] = true;
                cellLevels[i] = randomPosition;
            }
            
            // Phase 2 has neither bit 1 nor bit 4 set, so later calls take the per-frame branch.
            phase = 2;
        } 
        else if((phase & 4) != 0) 
        {
            // 65 sets bits 64 and 1: settled with the overlay shown.
            cellStates[0] = 65;
            cellStates[1] = 65;
            cellStates[2] = 65;

            loadDifficulty();

            angleOffset = 0;

            phase = 8;
        } 
        else 
        {
					
            // While moving in, the slot's travel value drops by 5 per frame and is tested against
            // the small target at that slot's angle. The angles are 270, 0 and 90 for stages 1, 2
            // and 3. On a hit the state becomes exactly 4 (held), which drops every other bit.
            if(dirty) 
            {
                cellStates[stage - 1] |= 8;
                cellStates[stage - 1] &= ~64;
                
                cellFlags[stage - 1] -= 5;	
                boolean flag = false;
                
                if(stage == 1)
                    flag = isNearSmallTarget(270, cellFlags[stage - 1]);
						  else if(stage == 2)
                    flag = isNearSmallTarget(0, cellFlags[stage - 1]);
                else if(stage == 3)
                    flag = isNearSmallTarget(90, cellFlags[stage - 1]);
                
                if(flag)
                {
                    dirty = false;
                    cellStates[stage - 1] = 4;
                }
            }
            
            if((cellStates[stage - 1] & 4) != 0)
            {
                // waitTicks rises each frame until it exceeds 15, so the hold lasts 17 calls. The
                // slot then becomes 2 with the moving-out bit, and the counter resets for the next
                // hold.
                if(waitTicks > 15)
                {
                    cellStates[stage - 1] = 2;
                    cellStates[stage - 1] |= 16;
                    cellStates[stage - 1] &= ~4;
                    waitTicks = 0;
                } 
                else 
                    waitTicks++;
            }
            
            // Moving out adds 5 per frame up to a cap of 43 + (canvasWidth - 86) / 4. For
            // canvasWidth 176 the cap is 43 + 22 = 65. At the cap the value is clamped, the slot
            // is marked settled (64) and the moving-out bit is cleared.
            if((cellStates[stage - 1] & 16) != 0)
            {
                cellFlags[stage - 1] += 5;
                
                if(cellFlags[stage - 1] >= 43 + ((MiniGameScreen.canvasWidth - 86)>> 2))
                {
                    cellFlags[stage - 1] = 43 + ((MiniGameScreen.canvasWidth - 86)>> 2);
                    cellStates[stage - 1] |= 64;
                    cellStates[stage - 1] &= ~16;

                    if(angleOffset == 3)
                        finished = true;
                }
            }
        }
    }
    
    /**
     * Draws the three-slot panel, anchored horizontally at the screen centre and vertically at
     * canvasHeight * 37 / 59. For canvasHeight 208 that anchor is 130. Slots sit at angles 270, 0
     * and 90. Each is passed its cellFlags value, the same value updateState uses for hit testing,
     * so what is drawn matches what is tested.
     */
    private static void drawSlots(Graphics graphics)
    {
        drawSprite(graphics, panelImage, (MiniGameScreen.screenWidth>> 1) - 43, (MiniGameScreen.canvasHeight * 37 / 59) - 39, 86, 78, 91, 0, 0, false);

        // The x expression reduces to screenWidth/2 - 28, which centres the 56-pixel-wide sprite.
        // The y expression reduces to anchor - 8.
        drawSprite(graphics, spriteSheet, (((MiniGameScreen.screenWidth>> 1) - 43) + 43) - 28, (((MiniGameScreen.canvasHeight * 37 / 59) + 39) - 12) - 35, 56, 35, 0, 0, 0, false);
        
        // Each slot's panel is drawn unless it is held (bit 4). Its overlay, cut from spriteSheet
        // rows 0, 17 or 29, is drawn when bit 1 is set.
        if((cellStates[0] & 4) == 0) 
        {
            drawRotatedImage(graphics, 270, cellFlags[0], panelImage, MiniGameScreen.screenWidth>> 1, (MiniGameScreen.canvasHeight * 37 / 59) - 15, 34, 30, 0, 91);
        }
        if((cellStates[0] & 1) != 0) 
        {
            drawRotatedImage(graphics, 270, cellFlags[0], spriteSheet, MiniGameScreen.screenWidth>> 1, ((MiniGameScreen.canvasHeight * 37 / 59) + 17) - 17 - 15, 25, 17, 56, 0);
        } 
        
        if((cellStates[1] & 4) == 0) 
        {
            drawRotatedImage(graphics, 0, cellFlags[1], panelImage, MiniGameScreen.screenWidth>> 1, (MiniGameScreen.canvasHeight * 37 / 59), 34, 30, 0, 91);
        } 
        if((cellStates[1] & 1) != 0) 
        {
            drawRotatedImage(graphics, 0, cellFlags[1], spriteSheet, MiniGameScreen.screenWidth>> 1, ((MiniGameScreen.canvasHeight * 37 / 59) + 17) - 12, 23, 12, 56, 17);
        } 
        
        if((cellStates[2] & 4) == 0) 
        {
            drawRotatedImage(graphics, 90, cellFlags[2], panelImage, MiniGameScreen.screenWidth>> 1, (MiniGameScreen.canvasHeight * 37 / 59) - 15, 34, 30, 0, 91);
        } 
        if((cellStates[2] & 1) != 0)
        {
            drawRotatedImage(graphics, 90, cellFlags[2], spriteSheet, MiniGameScreen.screenWidth>> 1, ((MiniGameScreen.canvasHeight * 37 / 59) + 17) - 12 - 15, 23, 12, 56, 29);
        } 
        
        // A slot's symbol shows when bit 32 is set or when counter equals that slot's 1-based
        // number. The source column is 16 * cellLevels[i], so the shuffled values 1 to 3 pick
        // columns 16, 32 and 48.
        if(((cellStates[0] & 32) != 0) || (counter == 1))
        {
            drawRotatedImage(graphics, 270, cellFlags[0], backgroundImage, MiniGameScreen.screenWidth>> 1, ((MiniGameScreen.canvasHeight * 37 / 59) + 17) - 15, 16, 16, 16 * cellLevels[0], 0);
        } 
        if(((cellStates[1] & 32) != 0) || (counter == 2))
        {
            drawRotatedImage(graphics, 0, cellFlags[1], backgroundImage, MiniGameScreen.screenWidth>> 1, ((MiniGameScreen.canvasHeight * 37 / 59) + 17), 16, 16, 16 * cellLevels[1], 0);
        } 
        if(((cellStates[2] & 32) != 0) || (counter == 3))
        {
            drawRotatedImage(graphics, 90, cellFlags[2], backgroundImage, MiniGameScreen.screenWidth>> 1, ((MiniGameScreen.canvasHeight * 37 / 59) + 17) - 15, 16, 16, 16 * cellLevels[2], 0);
        } 
        
        
        // Settled highlight for the selected slot. Side slots (stages 1 and 3) are raised by 15
        // pixels; the middle slot uses angle 0 with no shift.
        if((cellStates[stage - 1] & 64) != 0) 
        {
            int angle = 0;
            int yShift = 0;
            
            if(stage == 1) 
            {
                angle = 270;
                yShift = 15;
            }
            else 
				if(stage == 2)
                angle = 0;
            else if(stage == 3)
            {
                angle = 90;
                yShift = 15;
            }
            
            drawRotatedImage(graphics, angle, cellFlags[0], backImage, MiniGameScreen.screenWidth>> 1, ((MiniGameScreen.canvasHeight * 37 / 59) + 17) - yShift - 17, 38, 35, 0, 0);
        }
        // While held, the slot is drawn with a different panelImage region, and a fixed sprite for
        // that stage is drawn at the panel centre.
        if((cellStates[stage - 1] & 4) != 0) 
        {
            int angle = 0;
            int yShift = 0;
            if(stage == 1) 
            {
                yShift = 15;
                angle = 270;
            }
            else
			if(stage == 2)
                angle = 0;
            else if(stage == 3) 
            {
                yShift = 15;
                angle = 90;
            }
            
            drawRotatedImage(graphics, angle, cellFlags[stage - 1], panelImage, MiniGameScreen.screenWidth>> 1, (MiniGameScreen.canvasHeight * 37 / 59) - yShift, 33, 32, 91, 78);
				
				if(stage == 1) 
				{
						drawSprite(graphics, spriteSheet, (((MiniGameScreen.screenWidth>> 1) - 43) + 43) - 12, (MiniGameScreen.canvasHeight * 37 / 59) + 19 - 8, 25, 17, 56, 0, 0, false);
				} 
				else if(stage == 2)
				{
					drawSprite(graphics, spriteSheet, (((MiniGameScreen.screenWidth>> 1) - 43) + 43) - 11, (MiniGameScreen.canvasHeight * 37 / 59) + 19 - 6, 23, 12, 56, 17, 0, false);
				} 
				else if(stage == 3)
				{
					drawSprite(graphics, spriteSheet, (((MiniGameScreen.screenWidth>> 1) - 43) + 43) - 11, (MiniGameScreen.canvasHeight * 37 / 59) + 19 - 6, 23, 12, 56, 29, 0, false);
				}
        }
        
        // While moving in, a redraw is requested every frame, and a caption box naming the stage's
        // localized string is drawn over the panel's top 17 pixels.
        if(dirty) 
        {
            MiniGameScreen.needsRedraw = true;
				if(stage == 1)
					MiniGameScreen.drawBox(graphics, Localizer.getString("ingredient7"), (MiniGameScreen.screenWidth>> 1) - 43, (MiniGameScreen.canvasHeight * 37 / 59) - 39, 86, 17, true, false);
				else 
					 if(stage == 2)
						MiniGameScreen.drawBox(graphics, Localizer.getString("ingredient4"), (MiniGameScreen.screenWidth>> 1) - 43, (MiniGameScreen.canvasHeight * 37 / 59) - 39, 86, 17, true, false);
					 else 
						  if(stage == 3)
							MiniGameScreen.drawBox(graphics, Localizer.getString("ingredient3"), (MiniGameScreen.screenWidth>> 1) - 43, (MiniGameScreen.canvasHeight * 37 / 59) - 39, 86, 17, true, false);
        }
    }
    
    /**
     * Adds the offsets from getOffsetX/getOffsetY to the centre point and then compares against
     * that same point. The test therefore reduces to |dx| < 5 and |dy| < 4 with strict bounds: dx
     * = 4, dy = -3 hits, while dx = 5 misses.
     */
    private static boolean isNearSmallTarget(int angle, int yOffset)
    {
        int x = getOffsetX(angle, yOffset);
        int y = getOffsetY(angle, yOffset);

        // Reduces to screenWidth/2; the -43 and +43 cancel.
        int centerX = ((MiniGameScreen.screenWidth>> 1) - 43) + 43;
        int centerY = (MiniGameScreen.canvasHeight * 37 / 59) + 39;
        x += centerX;
        y += centerY;

        if((x < (centerX + 5)) && (x > (centerX - 5)) && (y < (centerY + 4)) && (y > (centerY - 4))) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }

    /**
     * Same test as isNearSmallTarget with a wider box: |dx| < 21 and |dy| < 19.
     */
    private static boolean isNearLargeTarget(int angle, int yOffset)
    {
        int x = getOffsetX(angle, yOffset);
        int y = getOffsetY(angle, yOffset);

        int centerX = ((MiniGameScreen.screenWidth>> 1) - 43) + 43;
        int centerY = (MiniGameScreen.canvasHeight * 37 / 59) + 39;
        x += centerX;
        y += centerY;

        if((x < (centerX + 21)) && (x > (centerX - 21)) && (y < (centerY + 19)) && (y > (centerY - 19))) 
        {
            return true;
        } 
        else
        {
            return false;
        }
    }

    /**
     * Draws a 44x12 strip at canvasHeight - 34 with a 9x12 marker taken from aidImage at x 45. The
     * marker sits 0, 18 or 35 pixels in for stage 0, 1 or 2. The rest is a 63x133 panel, optional
     * arrows and two passes of drawSpinIcons with the image chosen by stage.
     */
    private static void drawIndicator(Graphics graphics)
    {
        int x = 0,
            y = 0;
        
        graphics.setClip((baseX + 108) + 0, ((MiniGameScreen.canvasHeight - 16) - 12 - 6) + 0, 44, 12);
        GraphicsUtil.drawImage(graphics, aidImage, (baseX + 108) + 0, ((MiniGameScreen.canvasHeight - 16) - 12 - 6) + 0, 0);
      
        // Five pixels below the strip's top, i.e. canvasHeight - 29.
        y = (((MiniGameScreen.canvasHeight - 16) - 12 - 6) + 0) + 5;
        
        x = (baseX + 108) + 0;
        
        // Stage 0 and any unlisted value keep the marker at the strip's left edge.
        switch(stage) 
        {
        case 1:
            x += 18;
            break;

        case 2:
            x += 35;
            break;
        }

        graphics.setClip(x, y, 9, 12);
        GraphicsUtil.drawImage(graphics, aidImage, x - 45, y, 0);

        switch(stage) 
        {
        default:
            break;

        case 0:
            drawSpinIcons(graphics, borderImage, 18, 9);
            break;
        
        case 1:
            drawSpinIcons(graphics, cardImage, 12, 9);
            break;
        
        case 2:
            drawSpinIcons(graphics, overlayImage, 7, 9);
            break;
        }
        
        x = (baseX + 56) + 0;
        y = (baseY + 9) + 0;
        graphics.setClip(x, y, 63, 133);
        GraphicsUtil.drawImage(graphics, panelImage, x, y, 0);
        // Arrows (a 12x47 region at source 24,1 of arrowsImage) appear only once advanceStep has
        // seen a kind-2 entry four steps ahead.
        if(animating2)
        {
            x = (baseX + 81) + 0;
            y = (baseY + 81) + 0;
            graphics.setClip(x, y, 12, 47);
            GraphicsUtil.drawImage(graphics, arrowsImage, x - 24, y - 1, 0);
        }
        switch(stage)
        {
        default:
            break;
        
        case 0:
            drawSpinIcons(graphics, borderImage, 18, 6);
            break;
        
        case 1:
            drawSpinIcons(graphics, cardImage, 12, 6);
            break;
        
        case 2:
            drawSpinIcons(graphics, overlayImage, 7, 6);
            break;
        }
    }
    
    /**
     * Draws a 56-pixel-wide fill whose visible height and overlay depend on the low four bits of
     * bonusCount (1 to 13). Bit 0x10 selects the sprite frame: clear picks frame 1 (source x 56),
     * set picks frame 0.
     */
    private static void drawPanelSlot(Graphics graphics)
    {
        int height = 0;
        int x = 0,
            y = 0,
            overlayX = 0,
            overlayY = 0,
            overlayWidth = 0,
            overlayHeight = 0;
        int frame = 0,
            overlaySrcX = 0,
            overlaySrcY = 0;
        Image image = null;
        
        frame = (bonusCount & 0x10) == 0 ? 1 : 0;
        x = (baseX + 60) + 0;
        y = (baseY + 18) + 0;
        // Step 0 and values above 13 leave height at 0 and image null, so the clip is empty and
        // nothing is drawn. Steps 2-5 take their overlay from backImage, 6-9 from backgroundImage
        // and 10-13 from cursorImage.
        switch(bonusCount & 0xf)
        {
        default:
            break;

        case 1:
            height = 53;
            break;

        case 2:
            height = 50;
            overlayX = (baseX + 62) + 0;
            overlayY = (baseY + 19) + 0;
            overlayWidth = 51;
            overlayHeight = 4;
            overlaySrcX = 2;
            overlaySrcY = 0;
            image = backImage;
            break;

        case 3:
            height = 44;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 23) + 0;
            overlayWidth = 53;
            overlayHeight = 9;
            overlaySrcX = 1;
            overlaySrcY = 4;
            image = backImage;
            break;

        case 4:
            height = 42;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 23) + 0;
            overlayWidth = 53;
            overlayHeight = 13;
            overlaySrcX = 1;
            overlaySrcY = 13;
            image = backImage;
            break;

        case 5:
            height = 34;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 27) + 0;
            overlayWidth = 53;
            overlayHeight = 20;
            overlaySrcX = 1;
            overlaySrcY = 27;
            image = backImage;
            break;

        case 6:
            height = 32;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 31) + 0;
            overlayWidth = 53;
            overlayHeight = 16;
            overlaySrcX = 0;
            overlaySrcY = 0;
            image = backgroundImage;
            break;

        case 7:
            height = 31;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 31) + 0;
            overlayWidth = 54;
            overlayHeight = 19;
            overlaySrcX = 0;
            overlaySrcY = 16;
            image = backgroundImage;
            break;

        case 8:
            height = 27;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 36) + 0;
            overlayWidth = 54;
            overlayHeight = 17;
            overlaySrcX = 0;
            overlaySrcY = 35;
            image = backgroundImage;
            break;

        case 9:
            height = 21;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 41) + 0;
            overlayWidth = 54;
            overlayHeight = 18;
            overlaySrcX = 0;
            overlaySrcY = 52;
            image = backgroundImage;
            break;

        case 10:
            height = 20;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 41) + 0;
            overlayWidth = 54;
            overlayHeight = 21;
            overlaySrcX = 1;
            overlaySrcY = 0;
            image = cursorImage;
            break;

        case 11:
            height = 15;
            overlayX = (baseX + 61) + 0;
            overlayY = (baseY + 46) + 0;
            overlayWidth = 54;
            overlayHeight = 20;
            overlaySrcX = 1;
            overlaySrcY = 21;
            image = cursorImage;
            break;

        case 12:
            height = 10;
            overlayX = (baseX + 60) + 0;
            overlayY = (baseY + 51) + 0;
            overlayWidth = 56;
            overlayHeight = 20;
            overlaySrcX = 0;
            overlaySrcY = 41;
            image = cursorImage;
            break;

        case 13:
            height = 11;
            overlayX = (baseX + 60) + 0;
            overlayY = (baseY + 49) + 0;
            overlayWidth = 56;
            overlayHeight = 22;
            overlaySrcX = 0;
            overlaySrcY = 61;
            image = cursorImage;
            break;
        }
        // Only the bottom height pixels of the 53-tall area are revealed. Step 5 (height 34)
        // starts the clip 19 pixels below y.
        graphics.setClip(x, y + (53 - height), 56, height);
        GraphicsUtil.drawImage(graphics, spriteSheet, x - (frame * 56), y, 0);
        
        if(image != null)
        {
            graphics.setClip(overlayX, overlayY, overlayWidth, overlayHeight);
            GraphicsUtil.drawImage(graphics, image, overlayX - overlaySrcX, overlayY - overlaySrcY, 0);
        }
    }
    
    /**
     * Picks one frame of panelImage by animTick. Below 4 it shows source (63,0) 47x23, and below 8
     * source (63,23) 41x40. From 8 to 15 it shows two pieces, at (87,63) and (35,133), plus a
     * third at (44,133) from 12 on. At 16 and above it draws nothing.
     */
    private static void drawProgressBar(Graphics graphics)
    {
        if(animTick < 4)
        {
            graphics.setClip((baseX + 65) + 0, (baseY + 5) + 0, 47, 23);
            GraphicsUtil.drawImage(graphics, panelImage, (baseX + 65) - 63, (baseY + 5) + 0, 0);
            return;
        }
        
        if(animTick < 8)
        {
            graphics.setClip((baseX + 68) + 0, (baseY - 15) + 0, 41, 40);
            GraphicsUtil.drawImage(graphics, panelImage, (baseX + 68) - 63, (baseY - 15) - 23 + 0, 0);
            return;
        }
        
        if(animTick < 16)
        {
            if(animTick >= 12)
            {
                graphics.setClip((baseX + 65) + 0, (baseY + 43) + 0, 46, 21);
                GraphicsUtil.drawImage(graphics, panelImage, (baseX + 65) - 44, ((baseY + 43) - 133) + 0, 0);
            }
            
            graphics.setClip((baseX + 88) + 0, (baseY - 18) + 0, 23, 47);
            GraphicsUtil.drawImage(graphics, panelImage, (baseX + 88) - 87, ((baseY - 18) - 63) + 0, 0);
            
            graphics.setClip((baseX + 83) + 0, (baseY + 31) + 0, 9, 23);
            GraphicsUtil.drawImage(graphics, panelImage, (baseX + 83) - 35, ((baseY + 31) - 133) + 0, 0);
        }
    }

    /**
     * Runs at most once per counter milliseconds. For counter 200 and eventMask 1000, a step is
     * taken once the clock passes 1200. Each step advances actionCount through cellLevels unless
     * activeCount is 4, and acts on the kind of the current entry. Once actionCount reaches 50 it
     * sets finished instead.
     */
    private static void advanceStep() 
    {
        if(counter + eventMask < System.currentTimeMillis()) 
        {
            if(!finished) 
            {
                if(actionCount < 50) 
                { 
                    if(activeCount != 4)
                        actionCount++;
                
                if(actionCount >= 10) 
                {
		  animating = false;
                } 
                else if(actionCount == 2) 
                {
		  animating = true;

		  // The two statements leave hudFlags at 0x1000400.
		  MiniGameScreen.hudFlags = 1024L;
		  MiniGameScreen.hudFlags |= 1024L | 0x1000000L;
                }
                
                // Looks four entries ahead, only while that index stays below 50.
                if(actionCount + 4 < 50 && matchesKind(cellLevels[actionCount + 4], 2)) 
                {
		  animating2 = true;
                }
                
                if(matchesKind(cellLevels[actionCount], 1)) 
                {
						if(!matchesPhase(cellLevels[actionCount], 1)) 
							setStage(5);
                } 
                else if(matchesKind(cellLevels[actionCount], 2)) 
                {
						// A run of kind-2 entries is acted on only at its last entry. Phase 2 of
						// that entry sets stage 4. Phase 0 sets stage 5 or stage 2 depending on
						// the check below.
						if(!matchesKind(cellLevels[actionCount + 1], 2)) {
							if(matchesPhase(cellLevels[actionCount], 2)) {
									setStage(4);
							} else if(matchesPhase(cellLevels[actionCount], 0)) {
								// The threshold is (counter / 60) * 4 / 3 in integer steps. For
								// counter 180 that gives 3 * 4 / 3 = 4, so stage 5 needs phase < 3
								// and waitTicks < 4.
								if(phase < 3 && (waitTicks < (((counter / 60) << 2) / 3)))
									setStage(5);
								else
									setStage(2);
							}
						} 
                } 
                else if(matchesKind(cellLevels[actionCount], 3)) 
                {
						if(stage == 0)
							setStage(6);
						else
						{

							// Sets activeFlags to 1024 | 0x20 | 0x80, which is 0x4A0.
							activeFlags = 1024;
							activeFlags |= 1024 | 0x20;
							activeFlags |= 0x80;
						}
                } 
                else if(matchesKind(cellLevels[actionCount], 4)) 
                {
						if(stage == 1) 
						{
							setStage(6);
							// Setting 0x10 switches drawPanelSlot to sprite frame 0.
							bonusCount |= 0x10;
						} 
						else 
						{
							activeFlags = 1024;
							activeFlags |= 1024 | 0x20;
							activeFlags |= 0x80;
						}
                } 
                else if(matchesKind(cellLevels[actionCount], 5)) 
                {
						if(stage == 2)
							setStage(6);
						else
						{
							activeFlags = 1024;
							activeFlags |= 1024 | 0x20;
							activeFlags |= 0x80;
						}
                } 
                // When the next entry starts a kind-2 run, setPhase(2) is called only while a slot
                // is moving in and has waited more than one tick. When the run continues, the
                // current value is copied forward, so every entry of the run carries the first
                // entry's phase.
                if(!matchesKind(cellLevels[actionCount + 1], 1)) {
						if(matchesKind(cellLevels[actionCount + 1], 2)) {
							if(!matchesKind(cellLevels[actionCount], 2)) {
								if(dirty && waitTicks > 1)
									setPhase(2);
							} else
								cellLevels[actionCount + 1] = cellLevels[actionCount];
						}
                }
					} else {
                    finished = true;
					}
            }
            // Updated on every elapsed step, even after finished, so the throttle keeps its
            // spacing.
            eventMask = System.currentTimeMillis();
        }
    }

    /**
     * abs of a remainder by 100 gives 0 to 99, so values 61 to 99 pass, a 39-in-100 chance per
     * call. The particle's x falls 0 to 62 pixels right of baseX + 39, and the third argument
     * ranges from 3 to 5.
     */
    private static void spawnParticle()
    {
        int roll;

        if((roll = Math.abs(MiniGameScreen.random.nextInt() % 100)) > 60) 
        {
            spawnSmoke(((baseX + 39) + 0) + Math.abs(MiniGameScreen.random.nextInt() % 63), (baseY + 36) + 0, 3 + Math.abs(MiniGameScreen.random.nextInt() % 3), activeCount);
        }
    }
}

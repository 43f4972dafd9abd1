package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.SoundPlayer;
import unnamed.SpriteSheet;
import unnamed.BitmapFont;
import unnamed.SpriteBank;
import unnamed.Layer;

/**
 * Draws the menu, instructions, loop hunt, exit prompt and story intro screens. Each screen moves
 * on by writing a new value to unnamed.Layout.gameState.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

    /**
     * While set, the transition branches skip drawTransition but still test their exit conditions.
     */
    boolean busy = false;
    ///////////////////////////////////////////////FIELDS//////////////////////////////////////
    private    boolean     initialized    =     false;
    private    int[][]    bounds        =    new int[1][2];
    private    boolean     paused         =     false;
    private    boolean     loaded         =     false;
    /**
     * soundMode is static, so every instance shares it. The code treats 1 as sound on.
     */
    private    static     byte    soundMode;
    private SoundPlayer     soundPlayer;

    private    boolean    exitRequested2  =     false;    //Set once the exit has been confirmed

    boolean              hardMode       =     false;
    private    int         menuSelection   =     0;
    
    private    boolean     complete       =     false;    //Flag for telling the typewriter effect is complete
    private    boolean     backPressed     =     false;
    private    boolean     actionPressed   =     false;
    private    int         moveDelay     =     0;

    /**
     * Used as a stage index from 0 to 4. scrollX is set to this index times the screen width.
     */
    private     byte        idleState       =     0;    //Stage progression or selection

    private    BitmapFont    titleFont       =     null;
    private    BitmapFont    shadowFont      =     null;
    private    BitmapFont    paragraphFont   =     null;

    private    SpriteSheet   menuSheet;
                            
    private    SpriteBank    cursorTiles;     //Sprites for the menu borders and buttons

    boolean               continueLocked;

    private    boolean       inTransition    =     false;          //Flag to tell the menu is in transitioning state
    private    boolean       clearScreen     =     false;     //Flag for notifying the transition to use with for clear screen or not
    Layer                levelData;

    private    Layer    bonusProgress;

    private    boolean       inputLocked     =   false;
    
    /**
     * Holds x and y per menu button. It is filled while drawing, so it only matches the current
     * frame after drawMainMenu has run.
     */
    private    int[][]       buttonPos       =    new int[2][2];
    private    boolean[]     buttonSelected  =    {false, false};

    private    byte          animStep        =    0;
    /**
     * Indexes buttonPos and must stay 0 or 1 to show a highlight.
     */
    private    byte          choiceCursorB   =    0;
    /**
     * Holds the vertical scroll offset of the loop hunt text, in pixels. It goes negative as the
     * text moves up.
     */
    private    int           lastPressedKey  =    0;
    /**
     * Valid range is 1 to the story text length.
     */
    private    int           typewriterIndex   =   1; //Index storage for the typewriter effect

    /**
     * Renders the loading screen.
     * 
     * @param g The graphics context.
     */
    private void drawLoading(Graphics g) {
        // top_width and top_index hold the same image index of sprite 7. One is used for the frame
        // width, the other for the frame height.
        int top_width = this.cursorTiles.getSprite(7).getImageIndex();
        int border_width = this.menuSheet.getFrameWidth(top_width);
        int top_index = this.cursorTiles.getSprite(7).getImageIndex();

        // Each row's y adds half of that row's own height to the rows above, so rows stack edge to
        // edge when positions are row centres. With topMargin 10, a border height of 16 and a wall
        // height of 20: top 18, walls 36 and 56, bottom 74.
        int start_y = unnamed.Layout.topMargin + (this.menuSheet.getFrameHeight(top_index) >> 1);

        /* Draw top line. */
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1), start_y, 0, false);
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1), start_y, 1, false);

        int next_top_y_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1);

        /* Draw the first pair of left and right walls. */
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1), next_top_y_block, 0, false);
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1), next_top_y_block, 1, false);

        int next_top_y_block_2 = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + ((this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1) * 3);

        /* Draw the second pair of left and right walls. */
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1), next_top_y_block_2, 0, false);
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1), next_top_y_block_2, 1, false);

        /* Set up the y position of the lower tiles. */
        int next_y_block = unnamed.Layout.topMargin + ((this.menuSheet.getFrameHeight(top_index) >> 1) * 3) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) << 1);

        /* Draw bottom line. */
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1), next_y_block, 2, false);
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1), next_y_block, 3, false);

        // Subtracting half the font height centres the line vertically on the screen.
        int height = titleFont.getHeight();
        titleFont.drawString(g, "Loading...", getWidth() >> 1, (getHeight() >> 1) - (height >> 1), Graphics.HCENTER);
    }

    private void drawMainMenu(Graphics g) {
        if (!inTransition) {
            updateTransition();
            int top_width = this.cursorTiles.getSprite(7).getImageIndex();
            int border_width = this.menuSheet.getFrameWidth(top_width);
            int top_index = this.cursorTiles.getSprite(7).getImageIndex();

            int start_y = unnamed.Layout.topMargin + (this.menuSheet.getFrameHeight(top_index) >> 1);

            /* Draw top line. */
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, start_y, 0, false);
            // Subtracting a full width puts this panel one screen to the left. It is centred only
            // when scrollX equals -getWidth(). With width 240 and scrollX -240: 120 - 240 + 240 =
            // 120.
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, start_y, 1, false);

            int next_top_y_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1);

            /* Draw the first pair of left and right walls. */
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, next_top_y_block, 0, false);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, next_top_y_block, 1, false);

            int next_top_y_block_2 = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + ((this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1) * 3);

            /* Draw the second pair of left and right walls. */
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, next_top_y_block_2, 0, false);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, next_top_y_block_2, 1, false);

            /* Set up the y position of the lower tiles. */
            int next_y_block = unnamed.Layout.topMargin + ((this.menuSheet.getFrameHeight(top_index) >> 1) * 3) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) << 1);

            /* Draw bottom line. */
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, next_y_block, 2, false);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, next_y_block, 3, false);

            int height = titleFont.getHeight();
            titleFont.drawString(g, "Help", getWidth() >> 1, unnamed.Layout.topMargin + height, Graphics.HCENTER);

            // The first button sits one button height above mid-screen, and the buttons are two
            // heights apart. With screen height 320 and a button height of 24, they are at y 136
            // and 184.
            int yCenter2 = (getHeight() >> 1) - this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(17).getImageIndex());
            int triggerb = this.cursorTiles.getSprite(17).getImageIndex();
            int yoffsetbtn = this.menuSheet.getFrameHeight(triggerb) << 1;

            for (int i = 0; i < 2; i++) {


                // Button positions are rewritten every frame because scrollX changes during a
                // slide.
                buttonPos[i][0] = (getWidth() >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX;
                buttonPos[i][1] = yCenter2 + (i * yoffsetbtn);

                this.cursorTiles.getSprite(17).draw(g, buttonPos[i][0], buttonPos[i][1], 0, false);

                switch (i) {
                    case 0:
                        // Text is lifted half a line plus 3 px above the button's y. With a font
                        // height of 14 that is y - 10.
                        titleFont.drawString(g, "Story Mode", buttonPos[i][0], buttonPos[i][1] - (height >> 1) - 3, Graphics.HCENTER);

                        if (buttonSelected[i] && inputLocked) {
                            shadowFont.drawString(g, "Story Mode", buttonPos[i][0], buttonPos[i][1] - (height >> 1) - 3, Graphics.HCENTER);
                        }

                        break;
                                
                    case 1:
                        titleFont.drawString(g, "Time Hunt", buttonPos[i][0], buttonPos[i][1] - (height >> 1) - 3, Graphics.HCENTER);

                        if (buttonSelected[i] && inputLocked) {
                            shadowFont.drawString(g, "Time Hunt", buttonPos[i][0], buttonPos[i][1] - (height >> 1) - 3, Graphics.HCENTER);
                        }

                        break;


                    default:
                        break;
                }

                /* Perform a static glow effect if input is not locked. */
                if (!inputLocked) {
                    // Only cursor values 0 and 1 draw a highlight. Any other value falls to
                    // default, before buttonPos is indexed.
                    switch (choiceCursorB) {
                        case 0:
                            shadowFont.drawString(g, "Story Mode", buttonPos[choiceCursorB][0], buttonPos[choiceCursorB][1] - (height >> 1) - 3, Graphics.HCENTER);
                            break;
                                    
                        case 1:
                            shadowFont.drawString(g, "Time Hunt", buttonPos[choiceCursorB][0], buttonPos[choiceCursorB][1] - (height >> 1) - 3, Graphics.HCENTER);
                            break;

                        default:
                            break;
                    }
                }
            }

        } else {
            if (!busy) {
                this.drawTransition(g, this.clearScreen);
            }
            // The cast truncates toward zero, so any offset between -1 and 1 counts as finished.
            if ((int) unnamed.Layout.transitionOffset == 0 && actionPressed) {
                unnamed.Layout.gameState = 11;
                this.choiceCursorB     =    0;
                actionPressed   =    false;
            }

            // This branch is entered only with inTransition set. The state 6 switch below is
            // reached only if drawTransition cleared both inTransition and clearScreen during this
            // same frame. When busy is set, that call is skipped.
            if ((this.clearScreen) || (inTransition)) {
                return;
            } else {
                /* Once the transition is over and Continue is not locked, go to state 6. */
                if (!this.continueLocked) {
                    // continueLocked keeps the menu on screen after the transition instead of
                    // entering state 6.
                    unnamed.Layout.gameState = 6;

                    this.soundPlayer.play(0);
                    this.choiceCursorB     =    0;
                    this.menuSelection  =   0;
                }
            }
        }
    }

    private void drawInstructions(Graphics g) {
        if (!inTransition) {
            int top_width =  this.cursorTiles.getSprite(7).getImageIndex();
            int border_width = this.menuSheet.getFrameWidth(top_width);
            int top_index = this.cursorTiles.getSprite(7).getImageIndex();
            int start_y = unnamed.Layout.topMargin + (this.menuSheet.getFrameHeight(top_index) >> 1);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1), start_y, 0, false);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1), start_y, 1, false);
            int top_y_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1), top_y_block, 0, false);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1), top_y_block, 1, false);
            int second_top_y_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + ((this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1) * 3);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1), second_top_y_block, 0, false);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1), second_top_y_block, 1, false);
            int y_block = unnamed.Layout.topMargin + ((this.menuSheet.getFrameHeight(top_index) >> 1) * 3) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) << 1);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1), y_block, 2, false);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1), y_block, 3, false);
            // Box width is 4*(border_width/2) + 300, and x is shifted left by half of that shifted
            // part plus 35. With border_width 40 and width 240: x = 45, box width = 380, y =
            // height/2 - 80.
            paragraphFont.drawText(g, "Spin to solve the puzzles\n\nand note that there \n\nis only one solution \n\nand many elements might\n\nnot be used in every level.\n\nTest your reflexes with \n\nthis challenging Time Hunt\n\nmode", (getWidth() >> 1) - (((border_width >> 1) << 2) >> 1) - 35, (getHeight() >> 1) - border_width - border_width, ((border_width >> 1) << 2) + 300, border_width, 0);

        } else {
        if (!busy) {
            this.drawTransition(g, this.clearScreen);
        }
                // gameState 14 is set only after the transition flag has dropped and an action is
                // pending.
                if ((!inTransition) && (this.actionPressed)) {

                        unnamed.Layout.gameState = 14;

                    this.actionPressed   =    false;
                }
        }
    }

    private void drawLoopHunt(Graphics g) {
        if (!inTransition) {
            int top_width =  this.cursorTiles.getSprite(7).getImageIndex();
            int border_width = this.menuSheet.getFrameWidth(top_width);
            int top_index = this.cursorTiles.getSprite(7).getImageIndex();
            int start_y = unnamed.Layout.topMargin + (this.menuSheet.getFrameHeight(top_index) >> 1);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1), start_y, 0, false);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1), start_y, 1, false);
            int top_y_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1), top_y_block, 0, false);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1), top_y_block, 1, false);
            int second_top_y_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + ((this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1) * 3);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1), second_top_y_block, 0, false);
            this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1), second_top_y_block, 1, false);
            int y_block = unnamed.Layout.topMargin + ((this.menuSheet.getFrameHeight(top_index) >> 1) * 3) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) << 1);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1), y_block, 2, false);
            this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1), y_block, 3, false);

            /* Scroll the title and text upwards, wrapping around at the end. */
            {
                int heighth = this.titleFont.getHeight();
                // The title follows the text at two font heights above it, so both scroll
                // together.
                this.titleFont.drawString(g, "Loop Hunt", (getWidth() >> 1), (getHeight() >> 1) + 10 + lastPressedKey - (heighth << 1), Graphics.HCENTER);
                this.paragraphFont.drawText(g, unnamed.TextBank.texts[0], (unnamed.Layout.sideMargin + (unnamed.Layout.sideMargin >> 1)) , (getHeight() >> 1) + 10 + lastPressedKey, getWidth() - (unnamed.Layout.sideMargin << 2), getHeight(), Graphics.HCENTER);
                // The text scrolls up 2 px per frame. Once it is past the limit it restarts just
                // below the top margin. With height 320 the limit is 1360, so the wrap happens
                // below -1350 and resets to 310 - topMargin.
                int scrollLimit = 1200 + (getHeight() >> 1);
                this.lastPressedKey -= 2;

                if (this.lastPressedKey < -scrollLimit + 10) {
                    this.lastPressedKey = getHeight() - unnamed.Layout.topMargin - 10;
                }
            }

        } else {
            if (!busy) {
                this.drawTransition(g, this.clearScreen);
            }
                if ((!inTransition) && (this.actionPressed)) {

                        unnamed.Layout.gameState = 11;
                        // The offset is reset on leaving, so the next visit scrolls from the start
                        // again.
                        this.lastPressedKey     =    0;
                    this.actionPressed   =    false;
                }
        }
    }

    private void drawExitPrompt(Graphics g) {
        this.updateTransition();

        int top_width = this.cursorTiles.getSprite(7).getImageIndex();
        int border_width = this.menuSheet.getFrameWidth(top_width);
        int top_index = this.cursorTiles.getSprite(7).getImageIndex();

        int start_y_pos = unnamed.Layout.topMargin + (this.menuSheet.getFrameHeight(top_index) >> 1);

        /* Draw top border. */
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, start_y_pos, 0, false);
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, start_y_pos, 1, false);

        int top_y_border_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1);

        /* Draw left and right borders. */
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, top_y_border_block, 0, false);
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, top_y_border_block, 1, false);

        int lower_top_y_border_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + ((this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1) * 3);

        /* Draw lower left and right borders. */
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, lower_top_y_border_block, 0, false);
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, lower_top_y_border_block, 1, false);

        int y_border_block = unnamed.Layout.topMargin + ((this.menuSheet.getFrameHeight(top_index) >> 1) * 3) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) << 1);

        /* Draw bottom border. */
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, y_border_block, 2, false);
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, y_border_block, 3, false);

        int height = titleFont.getHeight();
        titleFont.drawString(g, "Do you want to", (getWidth() >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, (getHeight() >> 1) - height, Graphics.HCENTER);
        titleFont.drawString(g, "exit ?", (getWidth() >> 1) - (getWidth()) - (int)unnamed.Layout.scrollX, (getHeight() >> 1), Graphics.HCENTER);

        /* If the exit has been confirmed... */
        if ((int) unnamed.Layout.transitionOffset == 0 && actionPressed) {

        // Sound track 0 is stopped, rewound and closed in that order, and only when soundMode is
        // exactly 1. Other values leave the player untouched.
        this.exitRequested2 = true;

        /* Stop the sound if it is enabled. */
        if (this.soundMode == 0x01) {
            this.soundPlayer.stop(0);
            this.soundPlayer.rewind(0);
            this.soundPlayer.close(0);
        }
                    
                    // scrollX is zeroed before state 3, so the next screen does not inherit the
                    // panel offset.
                    unnamed.Layout.scrollX = 0;
                    unnamed.Layout.gameState = 3;



                    actionPressed    =   false;

        }
    }

    private void drawStoryIntro(Graphics g) {

        this.updateTransition();

        

        int top_width = this.cursorTiles.getSprite(7).getImageIndex();
        int border_width = this.menuSheet.getFrameWidth(top_width);
        int top_index = this.cursorTiles.getSprite(7).getImageIndex();

        int start_y_pos = unnamed.Layout.topMargin + (this.menuSheet.getFrameHeight(top_index) >> 1);

        // Adding a full width puts the story panel one screen to the right. It is centred when
        // scrollX equals getWidth(), mirroring the menu's offset.
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1) + (getWidth()) - (int)unnamed.Layout.scrollX, start_y_pos, 0, false);
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1) + (getWidth()) - (int)unnamed.Layout.scrollX, start_y_pos, 1, false);

        int top_y_border_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1);

        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1) + (getWidth()) - (int)unnamed.Layout.scrollX, top_y_border_block, 0, false);
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1) + (getWidth()) - (int)unnamed.Layout.scrollX, top_y_border_block, 1, false);

        int lower_top_y_border_block = unnamed.Layout.topMargin + this.menuSheet.getFrameHeight(top_index) + ((this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) >> 1) * 3);

        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (border_width >> 1) + (getWidth()) - (int)unnamed.Layout.scrollX, lower_top_y_border_block, 0, false);
        this.cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (border_width >> 1) + (getWidth()) - (int)unnamed.Layout.scrollX, lower_top_y_border_block, 1, false);

        int y_border_block = unnamed.Layout.topMargin + ((this.menuSheet.getFrameHeight(top_index) >> 1) * 3) + (this.menuSheet.getFrameHeight(this.cursorTiles.getSprite(26).getImageIndex()) << 1);

        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (border_width >> 1) + (getWidth()) - (int)unnamed.Layout.scrollX, y_border_block, 2, false);
        this.cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (border_width >> 1) + (getWidth()) - (int)unnamed.Layout.scrollX, y_border_block, 3, false);

        /* If the typewriter effect is done, bypass its process. */
        if (complete) {
            paragraphFont.drawText(g, "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure.", unnamed.Layout.sideMargin + 10 + getWidth() - (int)unnamed.Layout.scrollX, unnamed.Layout.topMargin +  20, getWidth() - (unnamed.Layout.sideMargin << 1), getHeight(), 0);

        } else if ((int) unnamed.Layout.transitionOffset == 0) {
                    // typewriterIndex starts at 1, so the first frame already shows one character.
                    // It grows by one per frame only while transitionOffset truncates to 0, so
                    // typing waits until the slide has finished.
                    paragraphFont.drawText(g, "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure.".substring(0, typewriterIndex), unnamed.Layout.sideMargin + 10 + getWidth() - (int)unnamed.Layout.scrollX, unnamed.Layout.topMargin + 20, getWidth() - (unnamed.Layout.sideMargin << 1), getHeight(), 0);

                    // The same literal appears in the three drawText/length calls of this method.
                    // Any edit to the text must be made in all three, or the typed prefix and the
                    // length check will disagree.
                    if (this.typewriterIndex < "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure.".length()) {
                        // The increment happens only while the index is below length(), so the
                        // index tops out at length() and substring(0, typewriterIndex) stays in
                        // range.
                        typewriterIndex++;
                    } else {
                        complete = true;
                    }
        }

        /* If a menu option has been chosen, call upon the setup process or the transition process. */
        if ((int) unnamed.Layout.transitionOffset == 0) {
                if (actionPressed) {
                    if (complete) {
                        actionPressed = false;

                        /* If sound is enabled, reset sound 1. */
                        if (CircuitCanvas.soundMode == 1) {
                            // Sound 1 is stopped and rewound but not closed, so it can be played
                            // again later.
                            soundPlayer.stop(1);
                            soundPlayer.rewind(1);
                        }

                        // A cleared bonus entry 0 forces stage 4. Otherwise the loop checks
                        // levelData entries 0, 10, 20, 30 and 40 without breaking, so the highest
                        // cleared zone wins. If none is cleared, idleState keeps its previous
                        // value.
                        if (bonusProgress.isCleared(0)) {
                            idleState = 4;
        } else {
            for (byte i = 0; i < 5; i++) {
                if (levelData.isCleared((i * 10))) {
                    idleState = i;
                }
            }
        }

        // These resets run before scrollX is derived from idleState. With idleState 2 and width
        // 240, scrollX becomes 480, so stage 2's screen is in view.
        hardMode = false;
        // A positive offset of one screen width starts the slide from the right. The back path
        // below uses the negative width for the opposite direction.
        unnamed.Layout.transitionOffset = getWidth();
        initialized = true;

                            if (CircuitCanvas.soundMode == 1) {
                                soundPlayer.stop(1);
                                soundPlayer.rewind(1);
                            }

                            /* Transition to the selected stage. */
                            unnamed.Layout.scrollX = idleState * getWidth();

                            /* Reset the delay for the transition. */
                            moveDelay = 4;

                            // gameState 4 is set last, after scrollX, moveDelay, transitionSpeed
                            // and animStep are ready for that state.
                            unnamed.Layout.transitionSpeed = 7;
                            animStep = 0;
                            unnamed.Layout.gameState = 4;

                        

                    } else {
                        // A first action press while text is still typing only jumps to the full
                        // text. A second press is needed to start the stage.
                        complete = true;
                    }
                }

                if (backPressed) {
                    backPressed = false;
                    unnamed.Layout.gameState = 9;

                    if (CircuitCanvas.soundMode == 1) {
                        soundPlayer.stop(1);
                        soundPlayer.rewind(1);
                    }

                    // The back path slides in the opposite direction from the start path and
                    // resets scrollX to 0 before state 9.
                    unnamed.Layout.transitionOffset = -getWidth();
                    initialized = true;
                    unnamed.Layout.scrollX = 0;
                    moveDelay = 4;
                }
        }
    }

}

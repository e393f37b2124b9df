/*
 * Runs the game's main menu as a timed state machine, from asset loading through a falling title,
 * sliding buttons, a game mode list, a continue dialog and a chapter picker. The constructor picks
 * a screen layout and loads the loading-screen textures at once, load() queues everything else,
 * and update() polls the asset manager until bindAssets() can build the regions that render()
 * needs. update() advances stateTime and moves between phases, and render() draws the phase's
 * animation from stateTime and frame counters. The input callbacks call updateHover() to find the
 * control under the pointer, and touchUp() acts on that index by changing phase or asking
 * GameContext for another game state. state, stateTime, hovered, pendingAction and soundPending
 * are shared by every one of these paths.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;

/**
 * A GameState that also serves as its own input processor, since bindAssets registers this
 * instance with Gdx.input and the touch and key callbacks below drive the menu.
 */
public final class StateMenu extends GameState
{
    /**
     * Menu phases. Loading waits on the asset manager, LogoIn drops the title, MenuIn slides in
     * the two main buttons, and Active waits for input on them. Menuout plays an exit animation
     * chosen by pendingAction. GameMode lists three mode items, Continue shows the saved-game
     * dialog and Scene shows the chapter picker.
     */
    public enum State
    {
        Loading, LogoIn, MenuIn, Active, Menuout, Continue, GameMode, Scene
    }

    /**
     * Hover index from the previous input event. It is compared with the new one so the select
     * sound plays only when the pointer reaches a different control.
     */
    private int lastHovered = -1;

    /**
     * Per-frame counters. Slots 0 to 2 time the three glows in drawGlow, and slot 4 gives the
     * rotation in degrees of the light in the Scene phase.
     */
    private int[] animTicks = new int[8];
    /**
     * Level number loaded by readGlobalScore and printed in the continue dialog.
     */
    private int level;
    /**
     * Frame counter for the loading animation. It counts up to 51, then restarts at 0, so
     * loadTimer / 10 runs from 0 to 5.
     */
    private int loadTimer = 0;
    SpriteBatch batch = null;

    private State state = State.Loading;

    private Music menuMusic;
    private Sound dashSound;
    private Sound buttonSound;
    private Sound selectSound;

    /**
     * Eleven cells cut from nums.png. Cells 0 to 9 are drawn for digits, and cell 10 is drawn
     * between a chapter's score and its unlock target.
     */
    private TextureRegion[] digits;
    private TextureRegion[] glows;
    /**
     * Six tile images drawn as floating particles, picked by each particle's type.
     */
    private TextureRegion[] sameTiles;
    /**
     * Index 0 is cut from button_play.png and index 1 from button_exit.png. The hover and touch
     * indices 0 and 1 refer to them in that order.
     */
    private TextureRegion[] buttons;
    /**
     * The three game mode entries. Entry 2 is also drawn below the chapter picture in the Scene
     * phase, where it acts as the back control.
     */
    private TextureRegion[] menuItems;
    /**
     * One picture per chapter, selected with sceneIndex % 3.
     */
    private TextureRegion[] sceneItems;
    private TextureRegion sceneBg;
    private TextureRegion menuBg;
    private TextureRegion turnLight;
    private TextureRegion mainBottomBg;
    private TextureRegion chapterLock;
    /**
     * Three strips of load_font.png, each loadCharHeight tall and twice that wide, shown as labels
     * under the loading darts.
     */
    private TextureRegion[] loadingFrames;
    /**
     * Five 122-pixel square frames of protectdart.png that the loading screen cycles through.
     */
    private TextureRegion[] dartFrames;
    /**
     * Reused for several things. It is the loading-screen centre Y, a 0/1 toggle that flips every
     * frame to make the shake animations, and the baseline Y of the score digits in Scene.
     */
    private int drawY;
	/**
	 * Loading-screen dart size and anchor, and later the running X position while the Scene score
	 * digits are drawn.
	 */
	private int drawX;

	private TextureRegion mode1;
	private TextureRegion mode0;
	private TextureRegion musicOff;
	private TextureRegion musicOn;
	private TextureRegion soundOff;
	private TextureRegion soundOn;
	private TextureRegion right;
	private TextureRegion left;
	private TextureRegion dialogBg;
	private TextureRegion selectTitle;
	private TextureRegion buttonNewGame;
	private TextureRegion buttonContinue;
	private TextureRegion labelScore;
	private TextureRegion labelProfile;
	private TextureRegion disableBg;
	private TextureRegion labelLevel;
	private TextureRegion gameTitle;

	/**
	 * Seconds spent in the current phase. Some transitions start it part-way, at logoInTime or
	 * fadeTime * 3 / 8, to skip the earlier part of an animation.
	 */
	private double stateTime;
	private double logoInTime;
	private double fadeTime;
	private double menuInTime;

	/**
	 * Reused for every pointer unprojection, so hit tests create no new vectors.
	 */
	private Vector3 touchPos;
	/**
	 * Live particles. updateParticles adds them while there are fewer than 15 and removes each one
	 * when its frame budget runs out.
	 */
	private ArrayList<Particle> particles;

	// index of the control under the pointer, -1 for none
	private int hovered = -1;

	/**
	 * update reads it when Menuout ends: 2 leads to Scene, 3 leads to Continue, and any other
	 * value leads to GameMode. render uses it to pick the exit animation.
	 */
	private int pendingAction = -1; // pending action when close menu
	/**
	 * Logical layout size chosen in the constructor. It also names the image folder, so every
	 * asset path and most size branches depend on it.
	 */
	private final int screenW;
	private final int screenH;

	/**
	 * Vertical centres of the two main buttons, as percentages of screenH. With screenH 1280 they
	 * land at 62 * 1280 / 100 = 793 and 78 * 1280 / 100 = 998.
	 */
	private int[] buttonYs;
	/**
	 * Vertical centres of the three mode items, as percentages of screenH, shared by render and
	 * updateHover.
	 */
	private int[] modeYs;

	/**
	 * Set when an animation begins. render clears it the first time it plays the button sound, so
	 * the sound plays once per animation and not once per frame.
	 */
	private boolean soundPending = false;
	/**
	 * Chapter shown in Scene. Left and right steps keep it in 0 to 2, and every read also applies
	 * % 3.
	 */
	private int sceneIndex = 0;

	/**
	 * Each row is a chapter: [0] holds the sum of its level points and [1] holds 1 once it is
	 * unlocked. Only chapter 0 starts unlocked.
	 */
	private int[][] chapterScores = new int[][]{{0, 1}, {0, 0}, {0, 0}};
	/**
	 * Points for 3 chapters × 30 levels, filled from diamond.xml each time the chapter picker
	 * opens.
	 */
	private int[][] levelPoints = new int[3][30];
	/**
	 * Saved total score loaded by readGlobalScore and printed in the continue dialog.
	 */
	private int totalScore=0;

    /**
     * 0 until the title lands in LogoIn, then 1, so the landing sound plays once. reset() sets it
     * back to 0.
     */
    private int soundCue = 0;

    String imageDir;
    /**
     * Chooses the layout size from the real screen, then loads and cuts the loading-screen art
     * synchronously so it can be drawn before the asynchronous load in load() finishes.
     */
    public StateMenu(DiamondLink link)
    {
        super(link);
        this.batch = GameContext.getBatch();
        this.state = State.Loading;
        gameTitle = null;

        AssetManager assetManager = GameContext.getAssetManager();
        int screenWidth = Gdx.graphics.getWidth();
        int screenHeight = Gdx.graphics.getHeight();

        // Cross-multiplied 3:4 check, so no division is needed. For example, 1536 × 2048 gives
        // 1536 * 1024 = 2048 * 768 = 1572864, which selects the 768 × 1024 art.
        if (screenWidth * 1024 == screenHeight * 768) {
            screenW = 768;
            screenH = 1024;
        } else if ((screenWidth == 320) || (screenWidth == 480) || (screenWidth == 540) || (screenWidth == 720)) {
            screenW = screenWidth;
            screenH = screenHeight;
        } else {
            // Any other screen falls back to the 720 × 1280 art.
            screenW = 720;
            screenH = 1280;
        }
        
        this.imageDir = "data/img_" + screenW + "/";
        // Row height of a loading label: 19 for width 320, 38 for 480 or 540, and 50 for 720 or
        // 768.
        int loadCharHeight = screenW == 320 ? 19 : (screenW == 480) || (screenW == 540) ? 38 : 50;

        assetManager.load(imageDir + "load_font.png", Texture.class);
        assetManager.load(imageDir + "protectdart.png", Texture.class);
        assetManager.load(imageDir + "menu_bg.jpg", Texture.class);
        // Blocks until these three textures are loaded, because render draws them in the Loading
        // phase before update has polled the manager at all.
        assetManager.finishLoading();
        this.menuBg = new TextureRegion(assetManager.get(imageDir + "menu_bg.jpg", Texture.class));
        // Flipped vertically, like almost every region drawn in this class.
        this.menuBg.flip(false, true);

        this.loadingFrames = new TextureRegion[3]; //load_font.png
        for (int k = 0; k < 3; k++)
        {
            // Strip k starts at y = loadCharHeight * k. With width 720 the three strips are 100 ×
            // 50 at y 0, 50 and 100.
            this.loadingFrames[k] = new TextureRegion(assetManager.get(imageDir + "load_font.png", Texture.class), 0, loadCharHeight * k, loadCharHeight * 2, loadCharHeight);
            this.loadingFrames[k].flip(false, true);
        }
        dartFrames = new TextureRegion[5]; //protectdart.png
        for (int m = 0; m < 5; m++)
        {
            dartFrames[m]
            = new TextureRegion(assetManager.get(imageDir + "protectdart.png", Texture.class), m * 122, 0, 122, 122);
            dartFrames[m].flip(false, true);
        }

        touchPos = new Vector3();
        stateTime = 0.0D;
        // The title falls during the first 0.6 s, and the menu finishes sliding in at 1.1 s, both
        // measured on the same stateTime. Each Menuout animation lasts fadeTime, which is 0.8 s.
        logoInTime = 0.6D;
        menuInTime = (logoInTime + 0.5D);
        fadeTime = 0.8D;
        soundCue = 0;
        particles = new ArrayList<>();


        // Every level starts at zero points until diamond.xml has been read on entering the
        // chapter picker.
        for (int chapter = 0; chapter < 3; chapter++)
            for (int stage = 0; stage < 30; stage++)
                levelPoints[chapter][stage] = 0;


        buttonYs = new int[] { 62, 78 };
        modeYs = new int[] { 58, 69, 80 };
    }
    
    @Override
    public final void load() {
        AssetManager manager = GameContext.getAssetManager();
        manager.load(imageDir + "game_title.png", Texture.class);
        manager.load(imageDir + "glow0.png", Texture.class);
        manager.load(imageDir + "glow1.png", Texture.class);
        manager.load(imageDir + "glow2.png", Texture.class);
        manager.load(imageDir + "button_play.png", Texture.class);
        manager.load(imageDir + "button_exit.png", Texture.class);
        manager.load(imageDir + "mode_0.png", Texture.class);
        manager.load(imageDir + "mode_1.png", Texture.class);
        manager.load(imageDir + "SoundOn.png", Texture.class);
        manager.load(imageDir + "SoundOff.png", Texture.class);
        manager.load(imageDir + "MusicOn.png", Texture.class);
        manager.load(imageDir + "MusicOff.png", Texture.class);
        manager.load(imageDir + "menu_0.png", Texture.class);
        manager.load(imageDir + "menu_1.png", Texture.class);
        manager.load(imageDir + "menu_2.png", Texture.class);
        manager.load(imageDir + "scene_0.png", Texture.class);
        manager.load(imageDir + "scene_1.png", Texture.class);
        manager.load(imageDir + "scene_2.png", Texture.class);
        manager.load(imageDir + "chpt_lock.png", Texture.class);
        manager.load(imageDir + "scene_bg.jpg", Texture.class);
        manager.load(imageDir + "select_title.png", Texture.class);
        manager.load(imageDir + "turn_light.png", Texture.class);
        manager.load(imageDir + "left.png", Texture.class);
        manager.load(imageDir + "right.png", Texture.class);
        manager.load(imageDir + "nums.png", Texture.class);
        manager.load(imageDir + "main_botton_bg.png", Texture.class);
        manager.load(imageDir + "button_continue.png", Texture.class);
        manager.load(imageDir + "button_newgame.png", Texture.class);
        manager.load(imageDir + "game_dialog_bg.png", Texture.class);
        manager.load(imageDir + "label_level.png", Texture.class);
        manager.load(imageDir + "label_profile.png", Texture.class);
        manager.load(imageDir + "label_score2.png", Texture.class);
        manager.load(imageDir + "disable_bg.png", Texture.class);
        // The particle tiles come from a shared folder, not the per-resolution one.
        manager.load("data/img_normal/same0.png", Texture.class);
        manager.load("data/img_normal/same1.png", Texture.class);
        manager.load("data/img_normal/same2.png", Texture.class);
        manager.load("data/img_normal/same3.png", Texture.class);
        manager.load("data/img_normal/same4.png", Texture.class);
        manager.load("data/img_normal/same5.png", Texture.class);
        manager.load("data/sound/DLButton.wav", Sound.class);
        manager.load("data/sound/DLDash.ogg", Sound.class);
        manager.load("data/sound/DLSelectStar.wav", Sound.class);
        manager.load("data/sound/menu_bg.ogg", Music.class);
    }
    
    @Override
    public final void unload() {
        int i = 0;
        this.gameTitle = null;

        this.soundOn = null;
        this.soundOff = null;
        this.musicOn = null;
        this.musicOff = null;
        this.dashSound = null;
        this.buttonSound = null;
        for (int j = 0; j < this.glows.length; j++) {
            this.glows[j] = null;
        }
        for (int j = 0; j < this.buttons.length; j++) {
            this.buttons[j] = null;
        }
        for (int j = 0; j < this.menuItems.length; j++)
            this.menuItems[j] = null;
        for (int j = 0; j < this.sceneItems.length; j++)
            this.sceneItems[j] = null;
        for (int j = 0; j < this.sameTiles.length; j++)
            this.sameTiles[j] = null;
        while (i < this.digits.length)
            this.digits[i++] = null;
        AssetManager assetManager = GameContext.getAssetManager();
        assetManager.unload(imageDir + "game_title.png");
        assetManager.unload(imageDir + "glow0.png");
        assetManager.unload(imageDir + "glow1.png");
        assetManager.unload(imageDir + "glow2.png");
        assetManager.unload(imageDir + "button_play.png");
        assetManager.unload(imageDir + "button_exit.png");
        assetManager.unload(imageDir + "mode_0.png");
        assetManager.unload(imageDir + "mode_1.png");
        assetManager.unload(imageDir + "SoundOn.png");
        assetManager.unload(imageDir + "SoundOff.png");
        assetManager.unload(imageDir + "MusicOn.png");
        assetManager.unload(imageDir + "MusicOff.png");
        assetManager.unload(imageDir + "menu_0.png");
        assetManager.unload(imageDir + "menu_1.png");
        assetManager.unload(imageDir + "menu_2.png");
        assetManager.unload(imageDir + "scene_0.png");
        assetManager.unload(imageDir + "scene_1.png");
        assetManager.unload(imageDir + "scene_2.png");
        assetManager.unload(imageDir + "chpt_lock.png");
        assetManager.unload(imageDir + "scene_bg.jpg");
        assetManager.unload(imageDir + "select_title.png");
        assetManager.unload(imageDir + "turn_light.png");
        assetManager.unload(imageDir + "left.png");
        assetManager.unload(imageDir + "right.png");
        assetManager.unload(imageDir + "nums.png");
        assetManager.unload(imageDir + "main_botton_bg.png");
        assetManager.unload(imageDir + "button_continue.png");
        assetManager.unload(imageDir + "button_newgame.png");
        assetManager.unload(imageDir + "game_dialog_bg.png");
        assetManager.unload(imageDir + "label_level.png");
        assetManager.unload(imageDir + "label_profile.png");
        assetManager.unload(imageDir + "label_score2.png");
        assetManager.unload(imageDir + "disable_bg.png");
        assetManager.unload("data/img_normal/same0.png");
        assetManager.unload("data/img_normal/same1.png");
        assetManager.unload("data/img_normal/same2.png");
        assetManager.unload("data/img_normal/same3.png");
        assetManager.unload("data/img_normal/same4.png");
        assetManager.unload("data/img_normal/same5.png");
        assetManager.unload("data/sound/DLButton.wav");
        assetManager.unload("data/sound/DLDash.ogg");
        assetManager.unload("data/sound/DLSelectStar.wav");
        assetManager.unload("data/sound/menu_bg.ogg");
    }
    
    @Override
    public final void bindAssets()
    {
        // Called from update once the asset manager reports everything loaded. It cuts all
        // regions, starts the music and only then routes input here, so no touch can reach
        // updateHover before its regions exist.
        AssetManager assetManager = GameContext.getAssetManager();
        this.gameTitle = new TextureRegion(assetManager.get(imageDir + "game_title.png", Texture.class));
        this.gameTitle.flip(false, true);
        
        this.sceneBg = new TextureRegion(assetManager.get(imageDir + "scene_bg.jpg", Texture.class));
        this.sceneBg.flip(false, true);
        
        int digitWidth;
        int digitHeight;
        // Size of one digit cell in nums.png for each layout. At width 720 a cell is 30 × 36, so
        // cell i starts at x = 30 * i and the 11 cells span 330 pixels.
        if ((screenW == 720) || (screenW == 768)) {
            digitWidth = 30;
            digitHeight = 36;
        } else {
            if ((screenW == 480) || (screenW == 540)) {
                digitWidth = 20;
                digitHeight = 24;
            } else {
                digitWidth = 13;
                digitHeight = 16;
            }
        }
        
        this.digits = new TextureRegion[11];
        for (int i = 0; i < 11; i++) {
            this.digits[i] = new TextureRegion(assetManager.get(imageDir + "nums.png", Texture.class), digitWidth * i, 0, digitWidth, digitHeight);
            this.digits[i].flip(false, true);
        }
        
        this.sameTiles = new TextureRegion[6];
        for (int i = 0; i < 6; i++) {
            String path = "data/img_normal/same" + i + ".png";
            this.sameTiles[i] = new TextureRegion(assetManager.get(path, Texture.class));
            this.sameTiles[i].flip(false, true);
        }
        
        // The glow regions are the only ones in this method that are not flipped.
        this.glows = new TextureRegion[3];
        for (int i = 0; i < 3; i++) {
            String path = imageDir + "glow" + i + ".png";
            this.glows[i] = new TextureRegion(assetManager.get(path, Texture.class));
        }
        this.menuItems = new TextureRegion[3];
        for (int i = 0; i < 3; i++) {
            String path = imageDir + "menu_" + i + ".png";
            this.menuItems[i] = new TextureRegion(assetManager.get(path, Texture.class));
            this.menuItems[i].flip(false, true);
        }
        this.sceneItems = new TextureRegion[3];
        for (int i = 0; i < 3; i++) {
            String path = imageDir + "scene_" + i + ".png";
            this.sceneItems[i] = new TextureRegion(assetManager.get(path, Texture.class));
            this.sceneItems[i].flip(false, true);
        }
        
        this.turnLight = new TextureRegion(assetManager.get(imageDir + "turn_light.png", Texture.class));
        this.turnLight.flip(false, true);
        
        this.mainBottomBg = new TextureRegion(assetManager.get(imageDir + "main_botton_bg.png", Texture.class));
        this.mainBottomBg.flip(false, true);
        
        this.selectTitle = new TextureRegion(assetManager.get(imageDir + "select_title.png", Texture.class));
        this.selectTitle.flip(false, true);
        
        this.chapterLock = new TextureRegion(assetManager.get(imageDir + "chpt_lock.png", Texture.class));
        this.chapterLock.flip(false, true);
        
        this.left = new TextureRegion(assetManager.get(imageDir + "left.png", Texture.class));
        this.left.flip(false, true);
        this.right = new TextureRegion(assetManager.get(imageDir + "right.png", Texture.class));
        this.right.flip(false, true);
        this.soundOn = new TextureRegion(assetManager.get(imageDir + "SoundOn.png", Texture.class));
        this.soundOff = new TextureRegion(assetManager.get(imageDir + "SoundOff.png", Texture.class));
        this.musicOn = new TextureRegion(assetManager.get(imageDir + "MusicOn.png", Texture.class));
        this.musicOff = new TextureRegion(assetManager.get(imageDir + "MusicOff.png", Texture.class));
        
        this.soundOn.flip(false, true);
        this.soundOff.flip(false, true);
        this.musicOn.flip(false, true);
        this.musicOff.flip(false, true);
        
        this.disableBg = new TextureRegion(assetManager.get(imageDir + "disable_bg.png", Texture.class));
        this.disableBg.flip(false, true);
        this.buttons = new TextureRegion[2];
        this.buttons[0] = new TextureRegion(assetManager.get(imageDir + "button_play.png", Texture.class));
        this.buttons[1] = new TextureRegion(assetManager.get(imageDir + "button_exit.png", Texture.class));
        this.buttons[0].flip(false, true);
        this.buttons[1].flip(false, true);

        this.mode0 = new TextureRegion(assetManager.get(imageDir + "mode_0.png", Texture.class));
        this.mode1 = new TextureRegion(assetManager.get(imageDir + "mode_1.png", Texture.class));
        this.mode0.flip(false, true);
        this.mode1.flip(false, true);
        
        this.buttonContinue = new TextureRegion(assetManager.get(imageDir + "button_continue.png", Texture.class));
        this.buttonNewGame
                = new TextureRegion(assetManager.get(imageDir + "button_newgame.png", Texture.class));
        this.dialogBg = new TextureRegion(assetManager.get(imageDir + "game_dialog_bg.png", Texture.class));
        this.labelScore = new TextureRegion(assetManager.get(imageDir + "label_score2.png", Texture.class));
        this.labelProfile = new TextureRegion(assetManager.get(imageDir + "label_profile.png", Texture.class));
        this.labelLevel = new TextureRegion(assetManager.get(imageDir + "label_level.png", Texture.class));
        
        this.buttonContinue.flip(false, true);
        this.buttonNewGame.flip(false, true);
        this.dialogBg.flip(false, true);
        this.labelScore.flip(false, true);
        this.labelProfile.flip(false, true);
        this.labelLevel.flip(false, true);
        
        this.menuMusic = assetManager.get("data/sound/menu_bg.ogg", Music.class);
        this.dashSound = assetManager.get("data/sound/DLDash.ogg", Sound.class);
        this.buttonSound = assetManager.get("data/sound/DLButton.wav", Sound.class);
        this.selectSound = assetManager.get("data/sound/DLSelectStar.wav", Sound.class);
        // Playback starts only when music is enabled and the track is not already playing, so a
        // running track is not restarted.
        if ((!this.menuMusic.isPlaying()) && (GameContext.isMusicOn())) {
            this.menuMusic.setLooping(true);
            this.menuMusic.play();
        }
        // From this point the touch and key callbacks of this instance receive input.
        Gdx.input.setInputProcessor(this);
    }
    
    @Override
    public final void update(double delta)
    {
        if (state == State.Loading)
        {
            AssetManager assetManager = GameContext.getAssetManager();

            // update() returns true once the whole queue is loaded. bindAssets must run before the
            // state leaves Loading, because every later phase in render uses the regions it
            // builds.
            if (assetManager.update())
            {
                bindAssets();

                state = State.LogoIn;
            }
        }
        else if (state == State.LogoIn)
        {
            stateTime += delta;

            // stateTime is not reset here, so MenuIn keeps measuring from the start of LogoIn and
            // ends when the total reaches menuInTime, 1.1 s.
            if (stateTime >= logoInTime)
                state = State.MenuIn;
        }
        else if (state == State.MenuIn)
        {
            stateTime += delta;

            if (stateTime >= menuInTime)
                state = State.Active;
        }
        else if (state == State.Menuout)
        {
            stateTime += delta;
            // The chapter-picker exit leaves after fadeTime * 3 / 8 = 0.3 s, as soon as the mode
            // items have slid off. Chapter progress is reloaded on every entry.
            if ((pendingAction == 2) && (stateTime >= fadeTime * 3.0D / 8.0D))
            {
                state = State.Scene;

                XmlReader reader = new XmlReader();

                try
                {
                    // A local save is preferred when both locations have the file. The external
                    // one is read only when no local file exists.
                    if ((Gdx.files.external("data/sys/diamondlink/diamond.xml").exists()) || (Gdx.files.local("data/sys/diamondlink/diamond.xml").exists()))
                    {
                    	Array<XmlReader.Element> scores = (Gdx.files.local("data/sys/diamondlink/diamond.xml").exists() ? reader.parse(Gdx.files.local("data/sys/diamondlink/diamond.xml"))
                                : reader.parse(Gdx.files.external("data/sys/diamondlink/diamond.xml"))).getChildrenByNameRecursively("score");

                        // At most the first 90 score elements are read, filled in order: element i
                        // goes to chapter i / 30 and level i % 30, so element 47 lands in chapter
                        // 1, level 17.
                        for (int i = 0; (i < scores.size) && (i < 90); i++) {
                            XmlReader.Element element = scores.get(i);
                            levelPoints[(i / 30)][(i % 30)] = Integer.parseInt(element.getAttribute("points"));
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                for (int chapter = 0; chapter < 3; chapter++)
                {
                	// Sums are rebuilt from scratch each time. The unlock flag is only ever set
                	// here, never cleared.
                	chapterScores[chapter][0] = 0;

                    for (int lvl = 0; lvl < 30; lvl++)
                    	chapterScores[chapter][0] += levelPoints[chapter][lvl];

                    // a chapter unlocks once the previous one has reached its required score
                    if ((chapter <= 0) || (chapterScores[(chapter - 1)][0] < DiamondLink.chapterUnlockScores[(chapter - 1)]))
                        continue;
                    chapterScores[chapter][1] = 1;
                }
                // Restarting the clock makes render's cross-fade from the menu background to the
                // chapter background begin at zero.
                stateTime = 0.0D;
            } else if ((pendingAction == 3) && (stateTime >= fadeTime)) {
                state = State.Continue;
                stateTime = 0.0D;
                if (GameContext.isSoundOn())
                    dashSound.play();
            } else if ((stateTime >= fadeTime)) {
                state = State.GameMode;
            }
        } else if (state != State.Active) {
            if (state == State.Scene) {
                if (stateTime <= fadeTime * 2.0D) {
                    stateTime += delta;
                }
            } else if ((state == State.Continue) &&
                    (stateTime <= fadeTime * 2.0D)) {
                stateTime += delta;
            }
        }
    }
    
    @Override
    public final void render()
    {
        float fade = 0.0F;

        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Loading draws only what the constructor loaded and returns early, because the regions
        // from bindAssets do not exist yet.
        if (state == State.Loading) {
            // The 480, 540 and 720 folders hold full-size backgrounds drawn unscaled. The other
            // layouts stretch the background to screenW by screenH.
            if((screenW == 480) || (screenW == 540) || (screenW == 720)) {
            	batch.draw(menuBg, 0.0F, 0.0F);
            } else {
            	batch.draw(menuBg, 0.0F, 0.0F, screenW,
                        screenH);
            }
            drawX = screenW / 4;
            drawY = screenH / 2;

            // Every 10 frames frameOffset moves the darts on by one frame. Dart i shows frame (2i
            // + frameOffset) % 5, so with offset 3 the third dart shows 7 % 5 = 2.
            loadTimer += 1;
            if (loadTimer > 50) {
                loadTimer = 0;
            }
            int frameOffset = loadTimer / 10;
            for (int i = 0; i < 3; i++) {
                TextureRegion label = loadingFrames[i];
                // Each dart is a square screenW / 4 wide, centred at x = screenW / 4 + screenW * i
                // / 4. At width 720 the darts are 180 pixels wide and centred at 180, 360 and 540.
                batch.draw(dartFrames[((i * 2 + frameOffset) % 5)], this.drawX - this.drawX / 2 + screenW * i / 4, this.drawY - this.drawX / 2, this.drawX, this.drawX);

                batch.draw(label, this.drawX + screenW * i / 4 - label.getRegionWidth() / 2, this.drawY - label.getRegionHeight() / 2);
            }
            return;
        }
        if (state == State.Scene) {
            // Cross-fade factor, clamped to 1 once stateTime passes fadeTime. At 0.2 s the menu
            // background is drawn at alpha 0.75 and the chapter background at 0.25.
            fade = (float)(this.stateTime / this.fadeTime);
            if ((fade >= 1.0F) || (fade < 0.0F)) {
                fade = 1.0F;
            }
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F - fade);
            if ((screenW == 480) || (screenW == 540) || (screenW == 720)) {
                batch.draw(menuBg, 0.0F, 0.0F);
            } else {
                batch.draw(menuBg, 0.0F, 0.0F, screenW, screenH);
            }
            batch.setColor(1.0F, 1.0F, 1.0F, fade);

            if ((screenW == 480) || (screenW == 540) || (screenW == 720)) {
                batch.draw(sceneBg, 0.0F, 0.0F);
            } else {
                batch.draw(sceneBg, 0.0F, 0.0F, screenW, screenH);
            }
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            updateParticles();
        } else {
            if ((screenW == 480) || (screenW == 540) || (screenW == 720)) {
                batch.draw(menuBg, 0.0F, 0.0F);
            } else {
                batch.draw(menuBg, 0.0F, 0.0F, screenW, screenH);
            }

            // The icon unit is a fifth of the icon width. The sound icon sits 6 units from the
            // right edge and the music icon 12 units from it, matching the hit boxes 6 and 5 in
            // updateHover.
            int iconUnit = this.soundOn.getRegionWidth() / 5;
            if (hovered == 6)
                batch.setColor(1.0F, 1.0F, 1.0F, 0.5F);
            else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
            if (GameContext.isSoundOn())
                batch.draw(soundOn, screenW - iconUnit * 6, iconUnit);
            else {
                batch.draw(soundOff, screenW - iconUnit * 6, iconUnit);
            }
            if (hovered == 5)
                batch.setColor(1.0F, 1.0F, 1.0F, 0.5F);
            else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
            if (GameContext.isMusicOn())
                batch.draw(musicOn, screenW - iconUnit * 12, iconUnit);
            else {
                batch.draw(musicOff, screenW - iconUnit * 12, iconUnit);
            }
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);

            // Three glows with their own positions, speeds and delays. Each drawGlow call also
            // advances that glow's counter, so they pulse out of step.
            drawGlow(screenW * 0.3F, screenH / 6.0F * 1.9F / 2.0F, 2, 50);
            drawGlow(screenW * 0.67F, screenH / 6.0F * 1.1F / 2.0F, 1, 20);

            drawGlow(screenW * 0.15F, screenH / 6.0F / 2.0F, 0, 75);

            updateParticles();
        }

        // Checked every frame, so turning music off anywhere stops a track that is still playing.
        if ((!GameContext.isMusicOn()) &&
                (menuMusic != null) && (menuMusic.isPlaying())) {
            menuMusic.stop();
        }

        if (state == State.LogoIn) {
            int titleX = (screenW - gameTitle.getRegionWidth()) / 2;
            // Chosen so that titleY reaches screenH / 7 at t = logoInTime - 0.1 = 0.5 s. dropSpeed
            // = (screenH / 7) / 25, and 0.25 / 0.01 * dropSpeed = screenH / 7. With screenH 1280
            // that is 182 / 25 = 7.28.
            float dropSpeed = (float)(screenH / 7 / ((logoInTime - 0.1D) * (logoInTime - 0.1D) * 100.0D));
            float titleY;
            if (stateTime <= logoInTime - 0.1D) {
                // The title fades in with alpha t / 0.6 while it falls along a quadratic curve.
                batch.setColor(1.0F, 1.0F, 1.0F, (float)(stateTime / logoInTime));
                titleY = (float)(stateTime * stateTime / 0.01D * dropSpeed);
            } else {
                // The landing sound is guarded by soundCue so it plays once. soundPending is armed
                // so the button sound plays when the buttons settle in MenuIn.
                if (soundCue <= 0) {
                    if (GameContext.isSoundOn()) {
                        dashSound.play();
                    }
                    soundCue = 1;
                    soundPending = true;
                }
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                titleY = screenH / 7.0F;
                // drawY flips between 0 and 1 every frame, so the landed title jitters 3 pixels
                // above and below screenH / 7 until MenuIn starts.
                if (drawY > 0) {
                    titleY += 3.0F;
                    drawY = 0;
                } else {
                    titleY -= 3.0F;
                    drawY = 1;
                }
            }
            batch.draw(gameTitle, titleX, titleY);
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        } else if (state == State.MenuIn) {
            // fade is still 0 outside Scene, so this is screenW / 18. At width 720 it is 40, and
            // at offset 0.3 the buttons have moved 0.09 / 0.01 * 40 = 360 pixels, half the screen.
            float slideSpeed = (screenW + buttons[0].getRegionWidth() * fade) / 2.0F / 9.0F;
            double offset = stateTime - logoInTime;

            batch.draw(gameTitle, (screenW - gameTitle.getRegionWidth()) / 2, screenH / 7.0F);

            // The buttons slide until stateTime reaches menuInTime - 0.2 = 0.9 s, then settle and
            // shake.
            if (stateTime <= menuInTime - 0.2D) {
                batch.draw(buttons[0], (int)(screenW - offset * offset / 0.01D * slideSpeed), screenH * buttonYs[0] / 100 - buttons[0].getRegionHeight() / 2);

                // The exit button enters from the left, starting one button width off screen,
                // while play enters from the right edge.
                batch.draw(buttons[1], (int)(offset * offset / 0.01D * slideSpeed - buttons[0].getRegionWidth()), screenH * buttonYs[1] / 100 - buttons[0].getRegionHeight() / 2);

                // The bottom icons fade in with the buttons. Alpha is 0 at 0.6 s and reaches 1 at
                // 0.9 s. drawTopButtons(1) keeps this colour because it does not set its own.
                float alpha = (0.3F - (float)(menuInTime - 0.2D - stateTime)) / 0.3F;
                if (alpha < 0.0F) {
                    alpha = 0.0F;
                }
                batch.setColor(1.0F, 1.0F, 1.0F, alpha);
                drawTopButtons(1);
            } else {
                // The two buttons shake 3 pixels in opposite directions on alternate frames.
                int shake = 0;
                if (drawY > 0) {
                    shake = 3;
                    drawY = 0;
                } else {
                    shake = -3;
                    drawY = 1;
                }
                batch.draw(buttons[0], (screenW - buttons[0].getRegionWidth()) / 2 - shake, screenH * buttonYs[0] / 100 - buttons[0].getRegionHeight() / 2);

                batch.draw(buttons[1], shake + (screenW - buttons[0].getRegionWidth()) / 2, screenH * buttonYs[1] / 100 - buttons[0].getRegionHeight() / 2);

                // The button sound plays once per slide-in. Any select sound still playing is
                // stopped first so the two do not overlap.
                if ((soundPending) && (GameContext.isSoundOn())) {
                    soundPending = false;
                    selectSound.stop();
                    buttonSound.play();
                }

                drawTopButtons(0);
            }
        } else if (state == State.Active) {
            batch.draw(gameTitle, (screenW - gameTitle.getRegionWidth()) / 2, screenH / 7.0F);
            // A hovered button is drawn at 120% size and 0.7 alpha, shifted up and left by a tenth
            // of its size so it stays centred.
            if (hovered == 0) {
                batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
                batch.draw(this.buttons[0], this.screenW / 2 - this.buttons[0].getRegionWidth() / 2 - this.buttons[0].getRegionWidth() / 10, this.buttonYs[0] * this.screenH / 100 - this.buttons[0].getRegionHeight() / 2 - this.buttons[0].getRegionHeight() / 10, this.buttons[0].getRegionWidth() * 6 / 5, this.buttons[0].getRegionHeight() * 6 / 5);
            } else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                batch.draw(buttons[0], screenW / 2 - buttons[0].getRegionWidth() / 2, buttonYs[0] * screenH / 100 - buttons[0].getRegionHeight() / 2);
            }
            if (hovered == 1) {
                batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
                batch.draw(this.buttons[1], this.screenW / 2 - this.buttons[1].getRegionWidth() / 2 - this.buttons[1].getRegionWidth() / 10, this.buttonYs[1] * this.screenH / 100 - this.buttons[1].getRegionHeight() / 2 - this.buttons[1].getRegionHeight() / 10, this.buttons[1].getRegionWidth() * 6 / 5, this.buttons[1].getRegionHeight() * 6 / 5);
            } else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                batch.draw(buttons[1], screenW / 2 - buttons[1].getRegionWidth() / 2, buttonYs[1] * screenH / 100 - buttons[1].getRegionHeight() / 2);
            }
            drawTopButtons(0);
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        } else if (state == State.Menuout) {
            double elapsed = stateTime;
            batch.draw(gameTitle, (screenW - gameTitle.getRegionWidth()) / 2, screenH / 7.0F);
            drawTopButtons(0);
            // Each exit runs in three timed steps: up to fadeTime * 3 / 8 = 0.3 s, up to fadeTime
            // * 3 / 4 = 0.6 s, and then until update switches phase at 0.3 or 0.8 s.
            switch (pendingAction) {
                case 1:
                    // Play and exit fly apart, displaced by elapsed² / 0.1 * screenW, which is 0.9
                    // * screenW at 0.3 s.
                    if (stateTime <= fadeTime * 3.0D / 8.0D) {
                        int itemX = screenW / 2 - buttons[0].getRegionWidth() / 2;
                        batch.draw(buttons[0], (int)(itemX + elapsed * elapsed / 0.1F * screenW), buttonYs[0] * screenH / 100 - buttons[0].getRegionHeight() / 2);
                        batch.draw(buttons[1], (int)(itemX - elapsed * elapsed / 0.1F * screenW), buttonYs[1] * screenH / 100 - buttons[0].getRegionHeight() / 2);
                    }
                    else if (stateTime <= fadeTime * 3.0D / 4.0D) {
                        // The mode items fly in as the remaining time shrinks. At 0.3 s they are
                        // 0.9 * screenW off centre, and at 0.6 s they are centred.
                        double remaining = fadeTime * 3.0D / 4.0D - stateTime;

                        int itemX = screenW / 2 - menuItems[0].getRegionWidth() / 2;

                        batch.draw(menuItems[0], (int)(itemX + remaining * remaining / 0.1D * screenW), modeYs[0] * screenH / 100 - menuItems[0].getRegionHeight() / 2);

                        batch.draw(menuItems[1], (int)(itemX - remaining * remaining / 0.1D * screenW), modeYs[1] * screenH / 100 - menuItems[1].getRegionHeight() / 2);

                        batch.draw(menuItems[2], (int)(remaining * remaining / 0.1D * screenW + itemX), modeYs[2] * screenH / 100 - menuItems[2].getRegionHeight() / 2);

                        if ((soundPending) && (GameContext.isSoundOn())) {
                            soundPending = false;
                            selectSound.stop();
                            buttonSound.play();
                        }
                    } else {
                        // After 0.6 s the mode items shake on alternate frames until update
                        // switches to GameMode at 0.8 s.
                        int shake = 0;
                        if (drawY > 0) {
                            shake = 3;
                            drawY = 0;
                        } else {
                            shake = -3;
                            drawY = 1;
                        }

                        batch.draw(menuItems[0], (screenW - menuItems[0].getRegionWidth()) / 2 + shake, modeYs[0] * screenH / 100 - menuItems[0].getRegionHeight() / 2);

                        batch.draw(menuItems[1], (screenW - menuItems[0].getRegionWidth()) / 2 - shake, modeYs[1] * screenH / 100 - menuItems[1].getRegionHeight() / 2);

                        batch.draw(menuItems[2], shake + (screenW - menuItems[0].getRegionWidth()) / 2, modeYs[2] * screenH / 100 - menuItems[2].getRegionHeight() / 2);
                    }
                    break;
                case 2:
                    // Leaving for the chapter picker slides the mode items off, with the first and
                    // third going left and the second going right, and plays the button sound
                    // once.
                    if (stateTime <= fadeTime * 3.0D / 8.0D) {
                        int itemX = screenW / 2 - menuItems[0].getRegionWidth() / 2;
                        batch.draw(menuItems[0], (int)(itemX - elapsed * elapsed / 0.1F * screenW), modeYs[0] * screenH / 100 - menuItems[0].getRegionHeight() / 2);
                        batch.draw(menuItems[1], (int)(itemX + elapsed * elapsed / 0.1F * screenW), modeYs[1] * screenH / 100 - menuItems[1].getRegionHeight() / 2);
                        batch.draw(menuItems[2], (int)(itemX - elapsed * elapsed / 0.1F * screenW), modeYs[2] * screenH / 100 - menuItems[2].getRegionHeight() / 2);
                        if ((soundPending) && (GameContext.isSoundOn())) {
                            soundPending = false;
                            selectSound.stop();
                            buttonSound.play();
                        }
                    }
                    // falls through: the following drawing is shared with case 3
                case 3:
                    // For the continue dialog the same slide-out runs first. Then the dialog drops
                    // in over a darkening overlay, then it shakes.
                    if (stateTime <= fadeTime * 3.0D / 8.0D) {
                        int itemX = screenW / 2 - menuItems[0].getRegionWidth() / 2;
                        batch.draw(menuItems[0], (int)(itemX - elapsed * elapsed / 0.1F * screenW), modeYs[0] * screenH / 100 - menuItems[0].getRegionHeight() / 2);
                        batch.draw(menuItems[1], (int)(itemX + elapsed * elapsed / 0.1F * screenW), modeYs[1] * screenH / 100 - menuItems[1].getRegionHeight() / 2);
                        batch.draw(menuItems[2], (int)(itemX - elapsed * elapsed / 0.1F * screenW), modeYs[2] * screenH / 100 - menuItems[2].getRegionHeight() / 2);
                    } else if (stateTime <= fadeTime * 3.0D / 4.0D) {
                        double remaining = fadeTime * 3.0D / 4.0D - stateTime;
                        // The dialog top falls to R = screenW * 5 / 8 along R - remaining² * R /
                        // 0.01. At width 720 it is at 0 when 0.1 s remain and reaches 450 at 0.6
                        // s.
                        int dialogY = (int)(screenW * 5 / 8 - remaining * (screenW * 5 / 8 * remaining) / 0.01D);
                        // The overlay alpha follows stateTime / 0.6, so the screen darkens as the
                        // dialog falls.
                        batch.setColor(1.0F, 1.0F, 1.0F, (float)(stateTime / (fadeTime * 3.0D / 4.0D)));
                        batch.draw(disableBg, 0.0F, 0.0F, screenW, screenH);
                        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                        drawResultDialog(dialogY);
                        if ((soundPending) && (GameContext.isSoundOn())) {
                            soundPending = false;
                            selectSound.stop();
                            buttonSound.play();
                        }
                    } else {
                        // (int)(ticks * 5) % 3 - 1 is -1, 0 or 1, so the settled dialog shakes by
                        // 3 pixels until update switches to Continue.
                        double ticks = (fadeTime - stateTime) / 0.01D;
                        int dialogY = screenW * 5 / 8 - ((int)(ticks * 5.0D) % 3 - 1) * 3;
                        batch.draw(disableBg, 0.0F, 0.0F, screenW, screenH);
                        drawResultDialog(dialogY);
                    }
                    break;
            }
        } else if (state == State.GameMode) {
            batch.draw(gameTitle, (screenW - gameTitle.getRegionWidth()) / 2, screenH / 7.0F);
            drawTopButtons(0);
            for (int i = 0; i < 3; i++) {
                // Hover indices 7, 8 and 9 map to mode items 0, 1 and 2.
                if (i == hovered - 7)
                    batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
                else {
                    batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
                batch.draw(menuItems[i], (screenW - menuItems[0].getRegionWidth()) / 2.0F, modeYs[i] * screenH / 100 - menuItems[0].getRegionHeight() / 2);
            }
        } else if (state == State.Continue) {
            batch.draw(gameTitle, (screenW - gameTitle.getRegionWidth()) / 2, screenH / 7.0F);
            drawTopButtons(1);
            batch.draw(disableBg, 0.0F, 0.0F, screenW, screenH);
            drawResultDialog(screenW * 5 / 8);
        } else if (state == State.Scene) {
            // One degree of rotation per frame, wrapping every 360 frames.
            animTicks[4] += 1;
            float rotation = animTicks[4] % 360;

            // The light scales with screen width against a 480-wide reference. It is centred on
            // the bottom middle of the screen and rotated about its own centre.
            int lightSize = turnLight.getRegionWidth() * screenW / 480;

            batch.draw(turnLight, screenW / 2 - lightSize / 2, screenH - lightSize / 2, lightSize / 2, lightSize / 2, lightSize, lightSize, 1.0F, 1.0F, rotation);

            batch.draw(mainBottomBg, 0.0F, screenH - mainBottomBg.getRegionHeight());

            batch.draw(selectTitle, screenW / 2 - selectTitle.getRegionWidth() / 2, screenH / 50);

            if (hovered == 10)
                batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
            else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            // Each arrow is centred halfway between the screen edge and the chapter picture's
            // side, the same centres updateHover tests for 10 and 11.
            batch.draw(left, (screenW / 2 - sceneItems[0].getRegionWidth() / 2) / 2 - left.getRegionWidth() / 2, screenH / 2 - left.getRegionHeight() / 2);

            if (hovered == 11)
                batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
            else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            batch.draw(right, (screenW / 2 + sceneItems[0].getRegionWidth() / 2 + screenW) / 2 - left.getRegionWidth() / 2, screenH / 2 - right.getRegionHeight() / 2);

            if (hovered == 12)
                batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
            else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            batch.draw(sceneItems[(sceneIndex % 3)], screenW / 2 - sceneItems[0].getRegionWidth() / 2, screenH / 2 - sceneItems[0].getRegionHeight() / 2);

            // A locked chapter shows the lock image. An unlocked one shows its point total and
            // unlock target as "score, separator cell, target".
            if (chapterScores[(sceneIndex % 3)][1] == 0) {
                batch.draw(chapterLock, screenW / 2 - chapterLock.getRegionWidth() / 2, screenH / 2 - chapterLock.getRegionHeight() / 2);
            } else {
                // The digit row is taken to be four cells wide and centred. With 30-pixel cells it
                // is 120 wide and starts at 360 - 60 = 300.
                drawX = digits[0].getRegionWidth();
            	drawX += digits[0].getRegionWidth() * 3;
            	drawX = (screenW / 2 - drawX / 2);
            	drawY = (screenH / 2 + 10);

                // A two-digit total shifts the row left by half a cell and draws the tens digit
                // first.
                if (chapterScores[(sceneIndex % 3)][0] >= 10) {
                	drawX = (drawX - digits[0].getRegionWidth() / 2);
                    int tens = chapterScores[(sceneIndex % 3)][0] / 10;

                    batch.draw(digits[tens], drawX, drawY);

                    drawX = (drawX + digits[0].getRegionWidth());
                }
                int ones = chapterScores[(sceneIndex % 3)][0] % 10;

                batch.draw(digits[ones], drawX, drawY);

                drawX = (drawX + digits[0].getRegionWidth());

                batch.draw(digits[10], drawX, drawY);

                drawX = (drawX + digits[0].getRegionWidth());

                // The unlock target is drawn as exactly two digits, tens then ones.
                batch.draw(digits[(DiamondLink.chapterUnlockScores[(sceneIndex % 3)] / 10)], drawX, drawY);

                drawX = (drawX + digits[0].getRegionWidth());

                batch.draw(digits[(DiamondLink.chapterUnlockScores[(sceneIndex % 3)] % 10)], drawX, drawY);
            }

            if (hovered == 13)
                batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
            else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            // The back item is centred between the bottom of the chapter picture and the screen
            // bottom, the same box updateHover uses for index 13.
            batch.draw(menuItems[2], screenW / 2 - menuItems[2].getRegionWidth() / 2, (screenH / 2 + sceneItems[0].getRegionHeight() / 2 + screenH) / 2 - menuItems[2].getRegionHeight() / 2);
        }

        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    /**
     * Draws the continue dialog with its top at dialogY. The profile label sits one label height
     * below the top, the level row 1.5 label heights further, and the score row 5 pixels below
     * that. Numbers start at screen centre and run right one digit cell per character. The two
     * buttons sit at three quarters of the dialog height.
     */
    private void drawResultDialog(int dialogY)
    {
        int dialogX = screenW / 2 - dialogBg.getRegionWidth() / 2;

        batch.draw(dialogBg, dialogX, dialogY);

        int profileY = labelProfile.getRegionHeight() + dialogY;

        int profileX = screenW / 2 - labelProfile.getRegionWidth() / 2;

        batch.draw(labelProfile, profileX, profileY);

        int levelY = profileY + labelProfile.getRegionHeight() * 3 / 2;

        int levelX = screenW / 2 - labelLevel.getRegionWidth() / 2;

        batch.draw(labelLevel, levelX, levelY);

        String levelText = "" + level;

        // Vertically centres the digits on the label row they follow.
        int digitOffsetY = -digits[0].getRegionHeight() / 2 + labelLevel.getRegionHeight() / 2;

        int digitX = screenW / 2;
        for (int i = 0; i < levelText.length(); i++) {
            // Any character that is not a digit, such as a minus sign, is drawn as 0. '-' - '0' is
            // -3, which the check replaces.
            int digit = levelText.charAt(i) - '0';
            if ((digit > 9) || (digit < 0)) {
                digit = 0;
            }
            batch.draw(digits[digit], digitX, levelY + digitOffsetY);

            digitX += digits[digit].getRegionWidth();
        }

        int scoreY = labelLevel.getRegionHeight() + levelY + 5;

        int scoreX = screenW / 2 - labelLevel.getRegionWidth() / 2;

        batch.draw(labelScore, scoreX, scoreY);

        scoreX = screenW / 2;

        String scoreText = "" + totalScore;

        for (int i = 0; i < scoreText.length(); i++) {
            int digit = scoreText.charAt(i) - '0';
            if ((digit > 9) || (digit < 0)) {
                digit = 0;
            }
            batch.draw(digits[digit], scoreX, scoreY + digitOffsetY);

            scoreX += digits[digit].getRegionWidth();
        }

        // The new-game button starts 9/8 of a button width left of centre, and continue starts 5/4
        // of a width after it. With a 200-pixel button on width 720 they span 135 to 335 and 385
        // to 585, a symmetric 50-pixel gap.
        int buttonX = screenW / 2 - buttonNewGame.getRegionWidth() * 9 / 8;

        int buttonY = dialogY + dialogBg.getRegionHeight() * 3 / 4;
        // Hover indices 14 and 15 come from the Continue branch of updateHover, whose boxes use
        // the same layout numbers.
        if (hovered == 14) {
            batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
            batch.draw(buttonNewGame, buttonX - buttonNewGame.getRegionWidth() / 10, buttonY - buttonNewGame.getRegionHeight() / 10, buttonNewGame.getRegionWidth() * 12 / 10, buttonNewGame.getRegionHeight() * 12 / 10);
        } else {
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            batch.draw(buttonNewGame, buttonX, buttonY);
        }

        if (hovered == 15) {
            batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
            batch.draw(buttonContinue, buttonContinue.getRegionWidth() * 5 / 4 + buttonX - buttonContinue.getRegionWidth() / 10, buttonY - buttonContinue.getRegionHeight() / 10, buttonContinue.getRegionWidth() * 12 / 10, buttonContinue.getRegionHeight() * 12 / 10);
        } else {
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            batch.draw(buttonContinue, buttonContinue.getRegionWidth() * 5 / 4 + buttonX, buttonY);
        }

        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    // style 0 highlights the hovered icon, any other value draws both plainly
    private void drawTopButtons(int style)
    {
        // Unit is a fifth of the mode icon width. The two icons sit in the bottom-right corner, 6
        // and 12 units from the right edge and 6 units above the bottom, matching hit boxes 2 and
        // 3.
        int iconUnit = mode0.getRegionWidth() / 5;
        if (style == 0) {
            if (hovered == 2)
                batch.setColor(1.0F, 1.0F, 1.0F, 0.5F);
            else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
            batch.draw(mode0, screenW - iconUnit * 6, screenH - iconUnit * 6);
            if (hovered == 3)
                batch.setColor(1.0F, 1.0F, 1.0F, 0.5F);
            else {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
            batch.draw(mode1, screenW - iconUnit * 12, screenH - iconUnit * 6);
        } else {
            // The plain style uses the batch's current colour, which lets MenuIn fade these icons
            // in.
            batch.draw(mode0, screenW - iconUnit * 6, screenH - iconUnit * 6);

            batch.draw(mode1, screenW - iconUnit * 12, screenH - iconUnit * 6);
        }

        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    /**
     * Each call spawns at most one particle, moves every particle by a jittered velocity, removes
     * the expired ones and draws the rest. Called once per rendered frame outside Loading, so
     * particle lifetimes count frames.
     */
    private void updateParticles()
    {
        int x;
        int y;
        int vx;
        int vy;
        int frame;
        if (particles.size() < 15)
        {
            // random(0, 100) is inclusive, so the first emitter fires on 5 of 101 outcomes. The
            // second is tried only when the first does not fire, and fires on 2 of 101.
            if (MathUtils.random(0, 100) > 95) {
                // Emitter positions are scaled from a 480 × 800 reference. At 720 × 1280 this one
                // is at 720 * 58 / 480 = 87 and 1280 * 520 / 800 = 832.
                x = screenW * 58 / 480;
                y = screenH * 520 / 800;
                vx = MathUtils.random(-20, 20);
                vy = MathUtils.random(-30, 30);
                frame = MathUtils.random(0, 5);
                int life = MathUtils.random(200, 1000);

                particles.add(new Particle(x, y, vx, vy, frame, life, 0.0D));
            }
            else if (MathUtils.random(0, 100) > 98) {
                x = screenW * 8 / 10;
                y = screenH * 2 / 10;
                vx = MathUtils.random(-30, 30);
                vy = MathUtils.random(-20, 20);
                frame = MathUtils.random(0, 5);
                int life = MathUtils.random(200, 1000);

                particles.add(new Particle(x, y, vx, vy, frame, life, 0.0D));
            }
        }
        // The list is walked backwards so remove(i) does not shift elements that have not been
        // visited yet.
        for (int i = particles.size() - 1; i >= 0; i--) {
            // The velocity does a small random walk each frame. The position then moves against it
            // by a tenth of its value.
            particles.get(i).dx -= MathUtils.random(-5, 5);
            particles.get(i).dy -= MathUtils.random(-3, 3);

            particles.get(i).x = (particles.get(i).x - particles.get(i).dx / 10);

            particles.get(i).y = (particles.get(i).y - particles.get(i).dy / 10);

            particles.get(i).param -= 1;
            // param counts the frames left, starting between 200 and 1000.
            if (particles.get(i).param <= 0) {
                particles.remove(i);
            } else {
                frame = particles.get(i).type;
                // An out-of-range type is drawn with tile 0 so the tile array index stays in
                // bounds.
                if ((frame >= 6) || (frame < 0)) {
                    frame = 0;
                }
                batch.draw(sameTiles[frame], particles.get(i).x, particles.get(i).y);
            }
        }
    }
    
    private void drawGlow(float x, float y, int index, int delay)
    {
        float opaque = 1.0F;
        float transparent = 0.0F;

        int fadeTicks = index * 40;

        animTicks[index] += index + 1;
        if (animTicks[index] > 600) {
            animTicks[index] = 0;
        }

        float alpha = 0.0F;
        if (animTicks[index] - delay < fadeTicks) {
            alpha = (float)(animTicks[index] - delay) / fadeTicks;
        }
        else if (animTicks[index] - delay < fadeTicks + 50) {
            alpha = opaque;
        }
        else {
            alpha = (float)(fadeTicks * 2 + 50 - animTicks[index] + delay) / fadeTicks;
        }
        // Before the delay, and after the fade-out, the formulas go negative, and this clamp keeps
        // the glow invisible.
        if (alpha < transparent) {
            alpha = transparent;
        }
        batch.setColor(opaque, opaque, opaque, alpha);

        if (index < 3) {
            batch.draw(glows[index], x, y);
        }
        batch.setColor(opaque, opaque, opaque, opaque);
    }
    
    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button)
    {
        // Only the left button refreshes the hover. The select sound plays when the pointer lands on a
        // different control, not when it leaves one.
        if (button == Buttons.LEFT) {
            updateHover();
            if ((this.lastHovered != this.hovered) && (this.hovered != -1) && (GameContext.isSoundOn()))
                this.selectSound.play();
            this.lastHovered = this.hovered;
        }
        return false;
    }
    
    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer)
    {
        updateHover();
        if ((this.lastHovered != this.hovered) && (this.hovered != -1) && (GameContext.isSoundOn()))
            this.selectSound.play();
        this.lastHovered = this.hovered;
        return false;
    }
    
    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button)
    {
        updateHover();
        switch (this.hovered) {
            // Play leads through the Menuout animation to the mode list.
            case 0:
                this.state = State.Menuout;
                this.stateTime = 0.0D;
                this.pendingAction = 1;
                this.hovered = -1;
                this.soundPending = true;
                break;
            case 1:
                GameContext.switchState("StateQuit");
                break;
            // The first mode starts game mode 2 directly when there is no save. When
            // readGlobalScore finds a save, it opens the continue dialog instead. In both cases
            // level and totalScore have just been reloaded.
            case 7:
                if (!readGlobalScore()) {
                    this.state = State.LogoIn;
                    this.stateTime = 0.0D;
                    this.pendingAction = 1;
                    GameContext.setMode(2);
                    GameContext.switchState("StateGame");
                }
                else {
                    this.state = State.Menuout;
                    this.stateTime = 0.0D;
                    this.pendingAction = 3;
                    this.hovered = -1;
                    this.soundPending = true;
                }

                break;
            case 9:
                // The third mode item goes back to the main buttons. Starting MenuIn at logoInTime
                // replays the slide-in from its beginning.
                this.state = State.MenuIn;
                this.stateTime = logoInTime;
                this.hovered = -1;
                this.soundPending = true;
                break;
            case 8:
                // The second mode item opens the chapter picker through the Menuout path that
                // reloads diamond.xml.
                this.state = State.Menuout;
                this.stateTime = 0.0D;
                this.pendingAction = 2;
                this.hovered = -1;
                this.soundPending = true;
                break;
            // New game starts mode 2, and continue (case 15) starts mode 1. Both reset this menu
            // to LogoIn before switching away.
            case 14:
                this.state = State.LogoIn;
                this.stateTime = 0.0D;
                this.pendingAction = 1;
                GameContext.setMode(2);
                GameContext.switchState("StateGame");
                break;
            case 15:
                this.state = State.LogoIn;
                this.stateTime = 0.0D;
                this.pendingAction = 1;
                GameContext.setMode(1);
                GameContext.switchState("StateGame");
                break;
            // The bottom icons open the StateHelp and StateRank states, resetting this menu to
            // LogoIn first.
            case 2:
                this.state = State.LogoIn;
                this.stateTime = 0.0D;
                GameContext.switchState("StateHelp");
                this.hovered = -1;
                break;
            case 3:
                this.state = State.LogoIn;
                this.stateTime = 0.0D;
                GameContext.switchState("StateRank");
                this.hovered = -1;
                break;
            case 5:
                // The music flag and playback change together. render also stops playback whenever
                // the flag is off.
                GameContext.setMusicOn(!GameContext.isMusicOn());
                if (GameContext.isMusicOn()) {
                    this.menuMusic.setLooping(true);
                    this.menuMusic.play();
                } else {
                    this.menuMusic.stop();
                }
                break;
            case 6:
                GameContext.setSoundOn(!GameContext.isSoundOn());
                break;
            case 10:
                // Adding 2 modulo 3 steps back one chapter without going negative, so 0 becomes 2.
                this.sceneIndex = ((this.sceneIndex + 2) % 3);
                this.hovered = -1;
                break;
            case 11:
                this.sceneIndex = ((this.sceneIndex + 1) % 3);
                this.hovered = -1;
                break;
            case 12:
                this.hovered = -1;
                // Only an unlocked chapter starts a game, in mode 3 plus the chapter number, so
                // chapter 1 uses mode 4.
                if (this.chapterScores[(this.sceneIndex % 3)][1] == 1) {
                    this.stateTime = (this.fadeTime * 2.0D);
                    this.pendingAction = 1;
                    GameContext.setMode(3 + this.sceneIndex % 3);
                    GameContext.switchState("StateGame");
                }
                break;
            case 13:
                // Back from the chapter picker starts Menuout at 0.3 s with action 1. This skips
                // the main-button slide-out and goes straight to the mode items flying in.
                this.state = State.Menuout;
                this.stateTime = (this.fadeTime * 3.0D / 8.0D);
                this.pendingAction = 1;
                this.hovered = -1;
                this.soundPending = true;
        }

        // hovered is cleared after every release, so no highlight stays on screen once the pointer
        // lifts.
        this.lastHovered = this.hovered;
        this.hovered = -1;
        return false;
    }
    
    @Override
    public final boolean keyDown(int keycode)
    {
        // Back quits from the main menu, returns to the main buttons from GameMode, and returns to
        // the mode list from Scene or Continue.
        if (keycode == Keys.BACK) {
            if (this.state == State.Active) {
                GameContext.switchState("StateQuit");
            } else if (this.state == State.GameMode) {
                this.state = State.MenuIn;
                // Restarting MenuIn at logoInTime replays the main-button slide-in, as the third
                // mode item does.
                this.stateTime = this.logoInTime;
                this.soundPending = true;
            } else if ((this.state == State.Scene) || (this.state == State.Continue)) {
                // Same path as the back item in the chapter picker: the mode items fly back in
                // from 0.3 s.
                this.state = State.Menuout;
                this.stateTime = (this.fadeTime * 3.0D / 8.0D);
                this.pendingAction = 1;
                this.hovered = -1;
                this.soundPending = true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean keyUp(int keycode)
    {
        // Releasing the power key stops the menu music and turns music off in the shared
        // settings.
        if (keycode == Keys.POWER) {
            this.menuMusic.stop();
            GameContext.setMusicOn(false);
        }
        return false;
    }
    
    @Override
    public final void reset()
    {
        this.state = State.Loading;
        this.hovered = -1;
        this.soundCue = 0;

        this.stateTime = 0.0D;
    }
    
    private int updateHover()
    {
        int hit = -1;

        // The position is read from Gdx.input, not from the event arguments, so every callback
        // tests the pointer's current location.
        this.touchPos.x = Gdx.input.getX();
        this.touchPos.y = Gdx.input.getY();
        GameContext.getCamera().unproject(this.touchPos);
        int touchX = (int)this.touchPos.x;
        int touchY = (int)this.touchPos.y;

        if (this.state == State.Menuout) {
            return hit;
        }
        if (this.state == State.Active) {
            int soundUnit = this.soundOn.getRegionWidth() / 5;
            int modeUnit = this.mode0.getRegionWidth() / 5;

            int itemWidth = this.buttons[0].getRegionWidth();
            int itemHeight = this.buttons[0].getRegionHeight();

            // A main button is hit within half its width horizontally and two thirds of its height
            // vertically from its centre. A 90-pixel-tall button accepts 59 pixels above or below
            // its centre.
            if ((Math.abs(touchX - this.screenW / 2) < itemWidth / 2) && (Math.abs(touchY - this.buttonYs[0] * this.screenH / 100) < itemHeight * 2 / 3))
                hit = 0;
            else if ((Math.abs(touchX - this.screenW / 2) < itemWidth / 2) && (Math.abs(touchY - this.buttonYs[1] * this.screenH / 100) < itemHeight * 2 / 3))
                hit = 1;
            else if ((touchX > this.screenW - modeUnit * 6) && (touchX < this.screenW) && (touchY > this.screenH - modeUnit * 6))
                hit = 2;
            else if ((touchX > this.screenW - modeUnit * 12) && (touchX < this.screenW - modeUnit * 6) && (touchY > this.screenH - modeUnit * 6))
                hit = 3;
            else if ((touchX > this.screenW - soundUnit * 6) && (touchX < this.screenW) && (touchY < soundUnit * 6))
                hit = 6;
            else if ((touchX > this.screenW - soundUnit * 12) && (touchX < this.screenW - soundUnit * 6) && (touchY < soundUnit * 6)) {
                hit = 5;
            }
        } else if (this.state == State.GameMode) {
            int soundUnit = this.soundOn.getRegionWidth() / 5;
            int modeUnit = this.mode0.getRegionWidth() / 5;

            int itemWidth = this.menuItems[0].getRegionWidth();
            int itemHeight = this.menuItems[0].getRegionHeight();

            if ((Math.abs(touchX - this.screenW / 2) < itemWidth / 2) && (Math.abs(touchY - this.modeYs[0] * this.screenH / 100) < itemHeight * 2 / 3))
                hit = 7;
            else if ((Math.abs(touchX - this.screenW / 2) < itemWidth / 2) && (Math.abs(touchY - this.modeYs[1] * this.screenH / 100) < itemHeight * 2 / 3))
                hit = 8;
            else if ((Math.abs(touchX - this.screenW / 2) < itemWidth / 2) && (Math.abs(touchY - this.modeYs[2] * this.screenH / 100) < itemHeight * 2 / 3))
                hit = 9;
            else if ((touchX > this.screenW - modeUnit * 6) && (touchX < this.screenW) && (touchY > this.screenH - modeUnit * 6))
                hit = 2;
            else if ((touchX > this.screenW - modeUnit * 12) && (touchX < this.screenW - modeUnit * 6) && (touchY > this.screenH - modeUnit * 6))
                hit = 3;
            else if ((touchX > this.screenW - soundUnit * 6) && (touchX < this.screenW) && (touchY < soundUnit * 6))
                hit = 6;
            else if ((touchX > this.screenW - soundUnit * 12) && (touchX < this.screenW - soundUnit * 6) && (touchY < soundUnit * 6))
                hit = 5;
        }
        else if (this.state == State.Continue) {
            int buttonWidth = this.buttonNewGame.getRegionWidth();
            int buttonHeight = this.buttonNewGame.getRegionHeight();

            // Button centres are rebuilt from the fixed dialog top screenW * 5 / 8 and the offsets
            // used in drawResultDialog.
            int buttonCenterY = this.screenW * 5 / 8 + this.dialogBg.getRegionHeight() * 3 / 4 + buttonHeight / 2;
            int buttonCenterX = this.screenW / 2 - buttonWidth * 9 / 8 + buttonWidth / 2;

            if (Math.abs(this.touchPos.y - buttonCenterY) < buttonHeight / 2)
            {
                if (Math.abs(this.touchPos.x - buttonCenterX) < buttonWidth / 2) {
                    hit = 14;
                }
                // The two boxes are half a width wide on each side and their centres are 5/4 of a
                // width apart, so a point can fall in at most one of them.
                if (Math.abs(this.touchPos.x - buttonCenterX - buttonWidth * 5 / 4) < buttonWidth / 2)
                    hit = 15;
            }
        } else if (this.state == State.Scene) {
            int arrowWidth = this.left.getRegionWidth();

            int sceneWidth = this.sceneItems[0].getRegionWidth();
            int sceneHeight = this.sceneItems[0].getRegionHeight();

            int menuWidth = this.menuItems[0].getRegionWidth();
            int menuHeight = this.menuItems[0].getRegionHeight();

            // An arrow accepts half its width sideways and its full width above or below the
            // vertical centre of the screen.
            if ((Math.abs(touchX - (this.screenW / 2 - sceneWidth / 2) / 2) < arrowWidth / 2) && (Math.abs(touchY - this.screenH / 2) < arrowWidth))
                hit = 10;
            else if ((Math.abs(touchX - (this.screenW / 2 + sceneWidth / 2 + this.screenW) / 2) < arrowWidth / 2) && (Math.abs(touchY - this.screenH / 2) < arrowWidth))
                hit = 11;
            else if ((Math.abs(touchX - this.screenW / 2) < sceneWidth / 2) && (Math.abs(touchY - this.screenH / 2) < sceneHeight / 2))
                hit = 12;
            else if ((Math.abs(touchX - this.screenW / 2) < menuWidth / 2) && (Math.abs(touchY - (this.screenH / 2 + sceneHeight / 2 + this.screenH) / 2) < menuHeight / 2)) {
                hit = 13;
            }
        }
        this.hovered = hit;
        return hit;
    }
    
    private boolean readGlobalScore()
    {
        XmlReader reader = new XmlReader();
        level = 0;
        totalScore = 0;
        try
        {
            if ((Gdx.files.external("data/sys/diamondlink/global_score.xml").exists()) || (Gdx.files.local("data/sys/diamondlink/global_score.xml").exists()))
            {
                Array<XmlReader.Element> scores = (Gdx.files.local("data/sys/diamondlink/global_score.xml").exists() ? reader.parse(Gdx.files.local("data/sys/diamondlink/global_score.xml"))
                        : reader.parse(Gdx.files.external("data/sys/diamondlink/global_score.xml"))).getChildrenByNameRecursively("score");
                // Only the first score element is read. Its level and tscore attributes must parse
                // as integers, or the catch below leaves zeros in place.
                if (scores.size > 0) {
                    XmlReader.Element element = scores.get(0);
                    level = Integer.parseInt(element.getAttribute("level"));
                    totalScore = Integer.parseInt(element.getAttribute("tscore"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // level and totalScore are cleared before reading, so a missing or unreadable file counts
        // as no save. The result is true if either is nonzero.
        return (totalScore != 0) || (level != 0);
    }
}

/*
 * Runs the play screen of a 7 by 7 gem-linking game on libGDX. It streams its assets while a
 * loading animation plays, then drives a phase machine (State): update advances timers and
 * particles, render draws the active phase, and the input callbacks turn touches into button
 * choices or gem chains. A chain grows in selectionPath as updateHoverButton follows the finger;
 * on release, resolveSelection removes gems, adds points and awards stars, and update then steps
 * through DisappearingGems and FallingGems back to Wait. Modes up to 2 play levels in sequence
 * against a running total target, while higher modes pick single stages from a map and record best
 * stars in XML files. phaseTimer, hoverButton and animTick carry state between update, render and
 * input.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Layout uses a logical screen of screenWidth by screenHeight with y growing downward: the top bar
 * sits near y 0, the board is a screenWidth-wide square starting at boardTop, and the ad banner
 * lies just below it. Every TextureRegion is flipped vertically to match that layout.
 */
public final class StateGame extends GameState {
   private TextureRegion light1Region;
   private TextureRegion stageCardBg;
   private TextureRegion stageCardLock;
   private TextureRegion turnSun;
   private TextureRegion starSmallDim;
   private TextureRegion starSmallLit;
   private TextureRegion stageContentBg;
   private TextureRegion dialogBg;
   private TextureRegion gamePauseBG;
   private TextureRegion labelPause;
   private TextureRegion labelWin;
   private TextureRegion labelLose;
   private TextureRegion labelBg;
   private TextureRegion labelStage;
   private TextureRegion stagesLabelRow0;
   private TextureRegion stagesLabelRow1;
   private TextureRegion stagesLabelRow2;
   private TextureRegion labelScore;
   private TextureRegion buttonHome;
   private TextureRegion buttonRetry;
   private TextureRegion buttonNext;
   private TextureRegion buttonRank;
   private TextureRegion buttonPlay;
   private TextureRegion buttonQuit;
   private TextureRegion readyBanner;
   private TextureRegion goBanner;
   private Sound soundGood;
   private Sound soundDash;
   private Sound soundReady;
   private Sound soundClear;
   private Sound soundBroken;
   private Sound soundPop;
   private Sound soundTick;
   private Sound soundAddTime;
   private Sound soundWin;
   /**
    * While positive, this absorbs frame time in update and the level clock stands still; update
    * only ever counts it down.
    */
   private double delayTimer;
   private TextureRegion[] chipSprites;
   private ArrayList<Particle> twinkles;
   private TextureRegion[] effectFrames;
   private TextureRegion[] starBurstFrames;
   private TextureRegion[] digitsGold;
   private TextureRegion[] digitsSmall;
   private TextureRegion[] cellBackgrounds;
   private TextureRegion[][] gemSprites;
   private TextureRegion adBanner;
   private TextureRegion gameCenterBar;
   private TextureRegion progressBg;
   private Texture progressFill;
   private TextureRegion addTimeIcon;
   private TextureRegion timeIcon;
   private TextureRegion magicIcon;
   private TextureRegion actionIcon;
   private TextureRegion[] freezeFrames;
   private TextureRegion[] itemIcons;
   private TextureRegion playButton;
   private TextureRegion targetLabel;
   private TextureRegion stagesLabelRow3;
   private TextureRegion disableOverlay;
   /**
    * The whole second at which the tick sound last played, so each of the final five seconds ticks
    * exactly once.
    */
   private int lastCountdownSecond;
   private Music bgMusic;
   private Sound soundSelect;
   private Sound soundGameOver;
   private Sound soundGamePass;
   /**
    * Each cell that drawBoard draws during DisappearingGems is added here.
    */
   private MultipleMatch matcher;
   /**
    * Seconds spent in the current timed phase (InitialGems, DisappearingGems, FallingGems); it is
    * set back to 0 at every switch between them.
    */
   private double phaseTime;
   /**
    * Level clock in seconds. It starts at 90, is capped at 90 when bonus time is added, ends the
    * level at 0, and sets the width of the progress bar.
    */
   private double countdown;
   private TextureRegion speaker_on;
   private TextureRegion speaker_off;
   private TextureRegion music_on;
   private TextureRegion music_off;
   private TextureRegion pause;
   private TextureRegion selectionRing;
   private TextureRegion gameBackground;
   private TextureRegion topBar;
   private TextureRegion starEmpty;
   private TextureRegion starFilled;
   private TextureRegion bigStarEmpty;
   private TextureRegion bigStarFilled;
   private TextureRegion light0Region;
   /**
    * Bonus seconds that update has accrued but drawEffects has not yet moved into countdown.
    */
   private double bonusPending = 0.0D;
   /**
    * Makes the ready sound play once per InitialGems phase; update clears it in every other phase.
    */
   private boolean readyPlayed = false;
   private int score = 0;
   /**
    * State of each of the three stars in the current game: 0 not earned, 1 earned with its flight
    * effect still running, 2 landed and drawn filled.
    */
   private int[] starStates = new int[3];
   /**
    * Best stars per stage, indexed [mode set][stage 0 to 29], loaded from and saved to
    * diamond.xml. A stage card unlocks once the entry before it is above zero.
    */
   private int[][] stageStars;
   /**
    * Scratch mask of the 7 by 7 cells a non-wild chain removes; resolveSelection zeroes it and
    * fills it with 1s on every call.
    */
   private int[][] clearMask;
   /**
    * What the pointer is over: -1 nothing, 1 to 4 dialog buttons, 0 to 29 a stage card on the map,
    * 7 music, 8 sound, 9 pause.
    */
   private int hoverButton;
   /**
    * The last button reported under the finger, kept so the select sound plays only when the
    * finger moves onto a different button.
    */
   private int pressedButton;
   /**
    * Zero-based level or stage index; it is shown as currentLevel + 1, and sequence modes let it
    * run up to 89.
    */
   private int currentLevel;
   /**
    * Set once a wild gem (colour 6) is in the chain. No cell can be added after that, and
    * resolveSelection then clears the whole colour.
    */
   private boolean wildUsed;
   /**
    * One vector reused by every hit test to unproject pointer coordinates.
    */
   private Vector3 touchPoint;
   /**
    * Frame counter shared by the loading spinner, the board halos and the stage-map suns; each of
    * these reads or advances it.
    */
   private int animTick;
   private State state;
   SpriteBatch batch;
   private final int screenWidth;
   private final int screenHeight;
   private String res_path;
   /**
    * Y of the board's top edge. Dialogs rest here, and cells sit at boardTop + row * cell.
    */
   private final int boardTop;
   private TextureRegion sceneBackground;
   private TextureRegion[] loadingFonts;
   private TextureRegion[] loadingSpinner;
   private Board board;
   /**
    * A particle used only as a timer. life counts down dialog animations, param 1 asks update for
    * a single landing sound, and in the result dialog x counts the stars still to reveal while y
    * counts those already shown.
    */
   private Particle phaseTimer;
   /**
    * Cells of the chain being drawn, in order, with x as column and y as row; each cell's selected
    * flag mirrors this list.
    */
   private ArrayList<Particle> selectionPath;
   /**
    * Particle lists. update ages each by its life field and removes the spent ones; drawing code
    * also removes some entries early.
    */
   private ArrayList<Particle> flyingChips;
   private ArrayList<Particle> burstParticles;
   private ArrayList<Particle> floatingNumbers;
   private ArrayList<Particle> effects;
   private ArrayList<Particle> lightFlashes;
   /**
    * Ranking entries in the order they are stored, highest score first after an insert.
    */
   private ArrayList<ScoreEntry> highScores;
   /**
    * Length of the disappear and fall animations, 0.3 s each.
    */
   private double duration;
   /**
    * Length of the opening drop and the ready/go banners, 1.6 s.
    */
   private double initialDuration;
   /**
    * Cell side as a float, e.g. 720 / 7 ≈ 102.86. Some drawing code uses the integer screenWidth /
    * 7 = 102 instead, so positions can differ by a pixel.
    */
   private final float cellSize;

   /**
    * Picks the logical screen size and image folder, loads the loading-screen textures at once,
    * allocates the board and particle lists, builds the first level and reads saved stage stars.
    * Play assets are queued later by load and bound by update once they have streamed in.
    */
   public StateGame(DiamondLink link) {
      super(link);
      this.stageStars = new int[3][30];
      this.clearMask = new int[7][7];
      this.hoverButton = -1;
      this.pressedButton = -1;
      this.currentLevel = 0;
      this.wildUsed = false;
      this.touchPoint = null;
      this.animTick = 0;
      this.state = State.Loading;
      this.batch = GameContext.getBatch();
      int width = Gdx.graphics.getWidth();
      int height = Gdx.graphics.getHeight();
      // Any exact 3:4 device, such as 1536 by 2048, is laid out as 768 by 1024. Cross-multiplying
      // avoids a floating-point ratio: 1536 * 1024 and 2048 * 768 are both 1572864.
      if (width * 1024 == height * 768) {
         this.screenWidth = 768;
         this.screenHeight = 1024;
      } else if (width == 320 || width == 480 || width == 540 || width == 720) {
         this.screenWidth = width;
         this.screenHeight = height;
      } else {
         this.screenWidth = 720;
         this.screenHeight = 1280;
      }

      // One image folder per layout width, e.g. data/img_720/ for the fallback size.
      this.res_path = "data/img_" + this.screenWidth + "/";
      // On 768 by 1024 the square board sits flush with the bottom, at 1024 - 768 = 256. Other
      // layouts keep 3/20 of the width free below the board for the ad banner drawn there, e.g.
      // 1280 - 720 - 108 = 452 on 720 by 1280.
      if (this.screenWidth == 768) {
         this.boardTop = this.screenHeight - this.screenWidth;
      } else {
         this.boardTop = this.screenHeight - this.screenWidth - this.screenWidth * 3 / 20;
      }
      int fontHeight;
      // Height of one caption row in load_font.png for each layout; each caption is cut as a strip
      // twice as wide as it is tall.
      if (this.screenWidth == 320) {
         fontHeight = 19;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         fontHeight = 38;
      } else {
         fontHeight = 50;
      }

      AssetManager manager = GameContext.getAssetManager();
      manager.load(this.res_path + "load_font.png", Texture.class);
      manager.load(this.res_path + "protectdart.png", Texture.class);
      manager.load(this.res_path + "scene_bg.jpg", Texture.class);
      // Only the loading screen's own images are loaded synchronously, so the Loading state can
      // draw while the rest streams in through update.
      manager.finishLoading();
      this.sceneBackground = new TextureRegion(manager.get(this.res_path + "scene_bg.jpg", Texture.class));
      this.sceneBackground.flip(false, true);
      this.loadingFonts = new TextureRegion[3];
      for (int n = 0; n < 3; ++n) {
         // Caption n is the n-th strip from the top of the sheet. At 720 wide, caption 2 is the
         // 100 by 50 area starting at y 100.
         this.loadingFonts[n] = new TextureRegion(manager.get(this.res_path + "load_font.png", Texture.class), 0, fontHeight * n, fontHeight * 2, fontHeight);
         this.loadingFonts[n].flip(false, true);
      }

      this.loadingSpinner = new TextureRegion[5];
      for (int n = 0; n < 5; ++n) {
         // Five 122-pixel spinner frames side by side, the same size on every layout.
         this.loadingSpinner[n] = new TextureRegion(manager.get(this.res_path + "protectdart.png", Texture.class), n * 122, 0, 122, 122);
         this.loadingSpinner[n].flip(false, true);
      }

      this.board = new Board();
      this.matcher = new MultipleMatch();
      this.phaseTimer = new Particle(-1, -1);
      this.selectionPath = new ArrayList<>();
      this.flyingChips = new ArrayList<>();
      this.burstParticles = new ArrayList<>();
      this.floatingNumbers = new ArrayList<>();
      this.effects = new ArrayList<>();
      this.lightFlashes = new ArrayList<>();
      this.highScores = new ArrayList<>();
      this.touchPoint = new Vector3();
      // Each of the disappear and fall phases lasts this long before update moves on.
      this.duration = 0.3D;
      this.initialDuration = 1.6D;
      // A seventh of the width; cell centres are computed from it as (2 * index + 1) * cellSize /
      // 2.
      this.cellSize = 1.0F * this.screenWidth / 7.0F;
      // resetLevel needs the board and selectionPath created above, because it clears the path and
      // calls startLevel, which generates the board.
      this.resetLevel();
      // Reads saved stage stars now, so stageStars holds them before the stage map or any star
      // check uses it.
      this.syncDiamondProgress(false);
   }

   /**
    * Queues everything play needs. Loading finishes asynchronously, and bindAssets runs once
    * update sees that the manager is done.
    */
   @Override
   public final void load() {
      AssetManager manager = GameContext.getAssetManager();
      manager.load("data/sound/V_ready.ogg", Sound.class);
      manager.load(this.res_path + "pic_magic.png", Texture.class);
      manager.load(this.res_path + "pic_time.png", Texture.class);
      manager.load(this.res_path + "add10s.png", Texture.class);
      manager.load(this.res_path + "bingdongbaopo.png", Texture.class);
      manager.load(this.res_path + "pic_action.png", Texture.class);
      manager.load(this.res_path + "stars.png", Texture.class);
      manager.load(this.res_path + "selectionsss.png", Texture.class);
      manager.load(this.res_path + "AdSnap.png", Texture.class);
      manager.load(this.res_path + "game_center.png", Texture.class);
      manager.load(this.res_path + "jindu_bg.png", Texture.class);
      manager.load(this.res_path + "jindu.png", Texture.class);
      manager.load(this.res_path + "top_button.png", Texture.class);
      manager.load(this.res_path + "game_bg.jpg", Texture.class);
      manager.load(this.res_path + "label_star.png", Texture.class);
      manager.load(this.res_path + "label_star1.png", Texture.class);
      manager.load(this.res_path + "label_star_b.png", Texture.class);
      manager.load(this.res_path + "label_star1_b.png", Texture.class);
      manager.load(this.res_path + "nums_2.png", Texture.class);
      manager.load(this.res_path + "btns.png", Texture.class);
      manager.load(this.res_path + "nums.png", Texture.class);
      manager.load(this.res_path + "btn_play.png", Texture.class);
      manager.load(this.res_path + "poplittlestars.png", Texture.class);
      manager.load(this.res_path + "game_effect_0.png", Texture.class);
      manager.load(this.res_path + "game_effect_1.png", Texture.class);
      manager.load(this.res_path + "game_effect_2.png", Texture.class);
      manager.load(this.res_path + "power_light_star2.png", Texture.class);
      manager.load(this.res_path + "super_star.png", Texture.class);
      manager.load(this.res_path + "game_effect_pass.png", Texture.class);
      manager.load(this.res_path + "light1.png", Texture.class);
      manager.load(this.res_path + "light0.png", Texture.class);
      manager.load(this.res_path + "ready.png", Texture.class);
      manager.load(this.res_path + "go.png", Texture.class);
      manager.load(this.res_path + "game_pause_bg.png", Texture.class);
      manager.load(this.res_path + "stage_card_bg.png", Texture.class);
      manager.load(this.res_path + "stage_card_lock.png", Texture.class);
      manager.load(this.res_path + "turn_sun.png", Texture.class);
      manager.load(this.res_path + "star_small_.png", Texture.class);
      manager.load(this.res_path + "star_small.png", Texture.class);
      manager.load(this.res_path + "stage_content_bg.png", Texture.class);
      manager.load(this.res_path + "game_dialog_bg.png", Texture.class);
      manager.load(this.res_path + "label_bg.png", Texture.class);
      manager.load(this.res_path + "label_Font.png", Texture.class);
      manager.load(this.res_path + "label_score.png", Texture.class);
      manager.load(this.res_path + "label_target.png", Texture.class);
      manager.load(this.res_path + "label_stages.png", Texture.class);
      manager.load(this.res_path + "disable_bg.png", Texture.class);
      manager.load(this.res_path + "SoundOn.png", Texture.class);
      manager.load(this.res_path + "SoundOff.png", Texture.class);
      manager.load(this.res_path + "MusicOn.png", Texture.class);
      manager.load(this.res_path + "MusicOff.png", Texture.class);
      manager.load(this.res_path + "Pause.png", Texture.class);
      // These images are shared by every layout and come from a fixed folder rather than res_path.
      manager.load("data/img_normal/item_bg_1.png", Texture.class);
      manager.load("data/img_normal/item_bg_2.png", Texture.class);
      manager.load("data/img_normal/same0.png", Texture.class);
      manager.load("data/img_normal/same1.png", Texture.class);
      manager.load("data/img_normal/same2.png", Texture.class);
      manager.load("data/img_normal/same3.png", Texture.class);
      manager.load("data/img_normal/same4.png", Texture.class);
      manager.load("data/img_normal/same5.png", Texture.class);
      // Sounds and music are the same for every layout.
      manager.load("data/sound/win.ogg", Sound.class);
      manager.load("data/sound/DLAddTime.ogg", Sound.class);
      manager.load("data/sound/DLBroken.mp3", Sound.class);
      manager.load("data/sound/time.ogg", Sound.class);
      manager.load("data/sound/DLPop.ogg", Sound.class);
      manager.load("data/sound/sfx_clr.ogg", Sound.class);
      manager.load("data/sound/DLGood.ogg", Sound.class);
      manager.load("data/sound/DLGamePass.ogg", Sound.class);
      manager.load("data/sound/DLGameOver.ogg", Sound.class);
      manager.load("data/sound/DLSelectStar.wav", Sound.class);
      manager.load("data/sound/bg.ogg", Music.class);
      manager.load("data/sound/DLDash.ogg", Sound.class);
   }

   /**
    * Drops the music and chip references and asks the manager to release every asset queued in
    * load. The three loading-screen textures from the constructor are not in this list.
    */
   @Override
   public final void unload() {
      this.bgMusic = null;

      // Clears the chip slots in place; the array itself stays allocated.
      for (int n = 0; n < this.chipSprites.length; ++n) {
         this.chipSprites[n] = null;
      }

      AssetManager manager = GameContext.getAssetManager();
      manager.unload("data/sound/V_ready.ogg");
      manager.unload(this.res_path + "pic_magic.png");
      manager.unload(this.res_path + "pic_time.png");
      manager.unload(this.res_path + "add10s.png");
      manager.unload(this.res_path + "bingdongbaopo.png");
      manager.unload(this.res_path + "pic_action.png");
      manager.unload(this.res_path + "stars.png");
      manager.unload(this.res_path + "selectionsss.png");
      manager.unload(this.res_path + "AdSnap.png");
      manager.unload(this.res_path + "game_center.png");
      manager.unload(this.res_path + "jindu_bg.png");
      manager.unload(this.res_path + "jindu.png");
      manager.unload(this.res_path + "top_button.png");
      manager.unload(this.res_path + "game_bg.jpg");
      manager.unload(this.res_path + "label_star.png");
      manager.unload(this.res_path + "label_star1.png");
      manager.unload(this.res_path + "label_star_b.png");
      manager.unload(this.res_path + "label_star1_b.png");
      manager.unload(this.res_path + "nums_2.png");
      manager.unload(this.res_path + "nums.png");
      manager.unload(this.res_path + "btns.png");
      manager.unload(this.res_path + "btn_play.png");
      manager.unload(this.res_path + "label_stages.png");
      manager.unload(this.res_path + "label_target.png");
      manager.unload(this.res_path + "poplittlestars.png");
      manager.unload(this.res_path + "game_effect_0.png");
      manager.unload(this.res_path + "game_effect_1.png");
      manager.unload(this.res_path + "game_effect_2.png");
      manager.unload(this.res_path + "power_light_star2.png");
      manager.unload(this.res_path + "super_star.png");
      manager.unload(this.res_path + "game_effect_pass.png");
      manager.unload(this.res_path + "light1.png");
      manager.unload(this.res_path + "light0.png");
      manager.unload(this.res_path + "ready.png");
      manager.unload(this.res_path + "go.png");
      manager.unload(this.res_path + "label_bg.png");
      manager.unload(this.res_path + "label_Font.png");
      manager.unload(this.res_path + "game_pause_bg.png");
      manager.unload(this.res_path + "stage_card_bg.png");
      manager.unload(this.res_path + "stage_card_lock.png");
      manager.unload(this.res_path + "turn_sun.png");
      manager.unload(this.res_path + "star_small_.png");
      manager.unload(this.res_path + "star_small.png");
      manager.unload(this.res_path + "stage_content_bg.png");
      manager.unload(this.res_path + "game_dialog_bg.png");
      manager.unload(this.res_path + "label_score.png");
      manager.unload(this.res_path + "SoundOn.png");
      manager.unload(this.res_path + "SoundOff.png");
      manager.unload(this.res_path + "MusicOn.png");
      manager.unload(this.res_path + "MusicOff.png");
      manager.unload(this.res_path + "disable_bg.png");
      manager.unload(this.res_path + "Pause.png");
      manager.unload("data/img_normal/item_bg_1.png");
      manager.unload("data/img_normal/item_bg_2.png");
      manager.unload("data/img_normal/same0.png");
      manager.unload("data/img_normal/same1.png");
      manager.unload("data/img_normal/same2.png");
      manager.unload("data/img_normal/same3.png");
      manager.unload("data/img_normal/same4.png");
      manager.unload("data/img_normal/same5.png");
      manager.unload("data/sound/win.ogg");
      manager.unload("data/sound/DLAddTime.ogg");
      manager.unload("data/sound/DLBroken.mp3");
      manager.unload("data/sound/time.ogg");
      manager.unload("data/sound/DLPop.ogg");
      manager.unload("data/sound/sfx_clr.ogg");
      manager.unload("data/sound/DLGood.ogg");
      manager.unload("data/sound/DLGamePass.ogg");
      manager.unload("data/sound/DLGameOver.ogg");
      manager.unload("data/sound/DLSelectStar.wav");
      manager.unload("data/sound/bg.ogg");
      manager.unload("data/sound/DLDash.ogg");
   }

   /**
    * Looks up each streamed asset and cuts sprite sheets into regions at sizes fixed per layout
    * width, then starts the looping music if it is enabled and registers this state for input.
    * update calls it only after the manager reports loading complete, since AssetManager.get
    * throws for an asset that has not finished loading.
    */
   @Override
   public final void bindAssets() {
      super.bindAssets();
      AssetManager manager = GameContext.getAssetManager();
      this.soundReady = manager.get("data/sound/V_ready.ogg", Sound.class);
      this.gameBackground = new TextureRegion(manager.get(this.res_path + "game_bg.jpg", Texture.class));
      this.gameBackground.flip(false, true);
      this.topBar = new TextureRegion(manager.get(this.res_path + "top_button.png", Texture.class));
      this.topBar.flip(false, true);
      this.starEmpty = new TextureRegion(manager.get(this.res_path + "label_star1.png", Texture.class));
      this.starEmpty.flip(false, true);
      this.starFilled = new TextureRegion(manager.get(this.res_path + "label_star.png", Texture.class));
      this.starFilled.flip(false, true);
      this.bigStarEmpty = new TextureRegion(manager.get(this.res_path + "label_star1_b.png", Texture.class));
      this.bigStarEmpty.flip(false, true);
      this.bigStarFilled = new TextureRegion(manager.get(this.res_path + "label_star_b.png", Texture.class));
      this.bigStarFilled.flip(false, true);
      this.light0Region = new TextureRegion(manager.get(this.res_path + "light0.png", Texture.class));
      this.light0Region.flip(false, true);
      this.light1Region = new TextureRegion(manager.get(this.res_path + "light1.png", Texture.class));
      this.light1Region.flip(false, true);
      this.readyBanner = new TextureRegion(manager.get(this.res_path + "ready.png", Texture.class));
      this.readyBanner.flip(false, true);
      this.goBanner = new TextureRegion(manager.get(this.res_path + "go.png", Texture.class));
      this.goBanner.flip(false, true);
      // Frame size of the small star-burst sheet for each layout; its five frames lie side by
      // side.
      int starSize;
      if (this.screenWidth == 320) {
         starSize = 18;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         starSize = 24;
      } else {
         starSize = 36;
      }

      this.starBurstFrames = new TextureRegion[5];

      for (int n = 0; n < 5; ++n) {
         this.starBurstFrames[n] = new TextureRegion(manager.get(this.res_path + "poplittlestars.png", Texture.class), n * starSize, 0, starSize, starSize);
         this.starBurstFrames[n].flip(false, true);
      }

      // Effect frames by index: 0 to 2 the three chain-size banners, 3 the pass image, 4 the large
      // star, and 5 to 8 four sparkle frames. Banners and the pass image use their effect type as
      // the index; sparkles use 5 + param.
      this.effectFrames = new TextureRegion[9];

      for (int n = 0; n < 3; ++n) {
         this.effectFrames[n] = new TextureRegion(manager.get(this.res_path + "game_effect_" + n + ".png", Texture.class));
      }

      this.effectFrames[3] = new TextureRegion(manager.get(this.res_path + "game_effect_pass.png", Texture.class));
      this.effectFrames[4] = new TextureRegion(manager.get(this.res_path + "super_star.png", Texture.class));

      // Sparkle frames are fixed 36-pixel squares on every layout.
      for (int n = 5; n < 9; ++n) {
         this.effectFrames[n] = new TextureRegion(manager.get(this.res_path + "power_light_star2.png", Texture.class), (n - 5) * 36, 0, 36, 36);
      }

      for (int n = 0; n < 9; ++n) {
         this.effectFrames[n].flip(false, true);
      }

      this.gamePauseBG = new TextureRegion(manager.get(this.res_path + "game_pause_bg.png", Texture.class));
      this.gamePauseBG.flip(false, true);
      this.stageContentBg = new TextureRegion(manager.get(this.res_path + "stage_content_bg.png", Texture.class));
      this.stageContentBg.flip(false, true);
      this.stageCardBg = new TextureRegion(manager.get(this.res_path + "stage_card_bg.png", Texture.class));
      this.stageCardBg.flip(false, true);
      this.stageCardLock = new TextureRegion(manager.get(this.res_path + "stage_card_lock.png", Texture.class));
      this.stageCardLock.flip(false, true);
      this.turnSun = new TextureRegion(manager.get(this.res_path + "turn_sun.png", Texture.class));
      this.turnSun.flip(false, true);
      this.starSmallDim = new TextureRegion(manager.get(this.res_path + "star_small_.png", Texture.class));
      this.starSmallDim.flip(false, true);
      this.starSmallLit = new TextureRegion(manager.get(this.res_path + "star_small.png", Texture.class));
      this.starSmallLit.flip(false, true);
      this.dialogBg = new TextureRegion(manager.get(this.res_path + "game_dialog_bg.png", Texture.class));
      this.dialogBg.flip(false, true);
      // label_stages.png stacks four caption rows of fontW by fontH. Row 0 is used in the result
      // dialog, row 1 in the game-over dialog, row 2 in the cleared panel, and row 3 above the
      // items of the stage dialog.
      int fontW;
      int fontH;
      if (this.screenWidth == 320) {
         fontW = 265;
         fontH = 40;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         fontW = 351;
         fontH = 53;
      } else {
         fontW = 530;
         fontH = 80;
      }

      this.stagesLabelRow0 = new TextureRegion(manager.get(this.res_path + "label_stages.png", Texture.class), 0, 0, fontW, fontH);
      this.stagesLabelRow0.flip(false, true);
      this.stagesLabelRow1 = new TextureRegion(manager.get(this.res_path + "label_stages.png", Texture.class), 0, fontH, fontW, fontH);
      this.stagesLabelRow1.flip(false, true);
      this.stagesLabelRow2 = new TextureRegion(manager.get(this.res_path + "label_stages.png", Texture.class), 0, fontH * 2, fontW, fontH);
      this.stagesLabelRow2.flip(false, true);
      this.stagesLabelRow3 = new TextureRegion(manager.get(this.res_path + "label_stages.png", Texture.class), 0, fontH * 3, fontW, fontH);
      this.stagesLabelRow3.flip(false, true);
      this.labelScore = new TextureRegion(manager.get(this.res_path + "label_score.png", Texture.class));
      this.labelScore.flip(false, true);
      // Both digit sheets hold 11 glyphs: 0 to 9 for the digits and 10 for the glyph that
      // drawBoard puts ahead of floating points.
      int digitW;
      int digitH;
      if (this.screenWidth == 320) {
         digitW = 13;
         digitH = 16;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         digitW = 20;
         digitH = 24;
      } else {
         digitW = 30;
         digitH = 36;
      }

      this.digitsGold = new TextureRegion[11];

      for (int n = 0; n < 11; ++n) {
         this.digitsGold[n] = new TextureRegion(manager.get(this.res_path + "nums.png", Texture.class), n * digitW, 0, digitW, digitH);
         this.digitsGold[n].flip(false, true);
      }

      this.digitsSmall = new TextureRegion[11];

      for (int n = 0; n < 11; ++n) {
         this.digitsSmall[n] = new TextureRegion(manager.get(this.res_path + "nums_2.png", Texture.class), n * digitW, 0, digitW, digitH);
         this.digitsSmall[n].flip(false, true);
      }

      this.cellBackgrounds = new TextureRegion[2];
      this.cellBackgrounds[0] = new TextureRegion(manager.get("data/img_normal/item_bg_1.png", Texture.class));
      this.cellBackgrounds[1] = new TextureRegion(manager.get("data/img_normal/item_bg_2.png", Texture.class));
      this.cellBackgrounds[0].flip(false, true);
      this.cellBackgrounds[1].flip(false, true);
      // gemSprites[kind][color]: kind is the sheet column (0 plain, 1 to 3 the variants drawBoard
      // picks for line-clearing specials) and colour is the row, so a gem of colour c uses row c -
      // 1.
      this.gemSprites = new TextureRegion[4][5];
      int gemSize;
      if (this.screenWidth == 320) {
         gemSize = 40;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         gemSize = 60;
      } else {
         gemSize = 90;
      }

      for (int kind = 0; kind < 4; ++kind) {
         for (int color = 0; color < 5; ++color) {
            this.gemSprites[kind][color] = new TextureRegion(manager.get(this.res_path + "stars.png", Texture.class), kind * gemSize, color * gemSize, gemSize, gemSize);
            this.gemSprites[kind][color].flip(false, true);
         }
      }

      this.magicIcon = new TextureRegion(manager.get(this.res_path + "pic_magic.png", Texture.class));
      this.magicIcon.flip(false, true);
      this.timeIcon = new TextureRegion(manager.get(this.res_path + "pic_time.png", Texture.class));
      this.timeIcon.flip(false, true);
      this.addTimeIcon = new TextureRegion(manager.get(this.res_path + "add10s.png", Texture.class));
      this.addTimeIcon.flip(false, true);
      this.actionIcon = new TextureRegion(manager.get(this.res_path + "pic_action.png", Texture.class));
      this.actionIcon.flip(false, true);
      this.playButton = new TextureRegion(manager.get(this.res_path + "btn_play.png", Texture.class));
      this.playButton.flip(false, true);
      // Three frames drawn over a shaking cell, chosen by how much shake it has left.
      this.freezeFrames = new TextureRegion[3];
      int freezeSize;
      if (this.screenWidth == 320) {
         freezeSize = 80;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         freezeSize = 100;
      } else {
         freezeSize = 150;
      }

      for (int n = 0; n < 3; ++n) {
         this.freezeFrames[n] = new TextureRegion(manager.get(this.res_path + "bingdongbaopo.png", Texture.class), n * freezeSize, 0, freezeSize, freezeSize);
         this.freezeFrames[n].flip(false, true);
      }

      int itemIconSize;
      if (this.screenWidth == 320) {
         itemIconSize = 40;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         itemIconSize = 60;
      } else {
         itemIconSize = 80;
      }

      // Seven icons along the top row of btns.png, each itemIconSize wide and three quarters as
      // tall. Index 0 fills item slots with no item bit; 1 to 6 match item bits 0 to 5.
      this.itemIcons = new TextureRegion[7];

      for (int n = 0; n < 7; ++n) {
         this.itemIcons[n] = new TextureRegion(manager.get(this.res_path + "btns.png", Texture.class), n * itemIconSize, 0, itemIconSize, itemIconSize * 3 / 4);
         this.itemIcons[n].flip(false, true);
      }

      int buttonSize;
      if (this.screenWidth == 320) {
         buttonSize = 35;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         buttonSize = 50;
      } else {
         buttonSize = 70;
      }

      // Round buttons sit in the row below the icons as buttonSize squares at columns 0 to 4 and
      // 6.
      this.buttonPlay = new TextureRegion(manager.get(this.res_path + "btns.png", Texture.class), 0, itemIconSize * 3 / 4, buttonSize, buttonSize);
      this.buttonRetry = new TextureRegion(manager.get(this.res_path + "btns.png", Texture.class), buttonSize, itemIconSize * 3 / 4, buttonSize, buttonSize);
      this.buttonNext = new TextureRegion(manager.get(this.res_path + "btns.png", Texture.class), buttonSize * 2, itemIconSize * 3 / 4, buttonSize, buttonSize);
      this.buttonHome = new TextureRegion(manager.get(this.res_path + "btns.png", Texture.class), buttonSize * 3, itemIconSize * 3 / 4, buttonSize, buttonSize);
      this.buttonQuit = new TextureRegion(manager.get(this.res_path + "btns.png", Texture.class), buttonSize * 4, itemIconSize * 3 / 4, buttonSize, buttonSize);
      this.buttonRank = new TextureRegion(manager.get(this.res_path + "btns.png", Texture.class), buttonSize * 6, itemIconSize * 3 / 4, buttonSize, buttonSize);
      this.buttonPlay.flip(false, true);
      this.buttonRetry.flip(false, true);
      this.buttonNext.flip(false, true);
      this.buttonHome.flip(false, true);
      this.buttonQuit.flip(false, true);
      this.buttonRank.flip(false, true);
      this.targetLabel = new TextureRegion(manager.get(this.res_path + "label_target.png", Texture.class));
      this.targetLabel.flip(false, true);
      // label_Font.png stacks four titles of labelW by labelH, read here in row order as win,
      // pause, lose and stage.
      int labelW;
      int labelH;
      if (this.screenWidth == 320) {
         labelW = 150;
         labelH = 45;
      } else if (this.screenWidth == 480 || this.screenWidth == 540) {
         labelW = 200;
         labelH = 60;
      } else {
         labelW = 300;
         labelH = 90;
      }

      this.labelBg = new TextureRegion(manager.get(this.res_path + "label_bg.png", Texture.class));
      this.labelBg.flip(false, true);
      this.labelWin = new TextureRegion(manager.get(this.res_path + "label_Font.png", Texture.class), 0, 0, labelW, labelH);
      this.labelWin.flip(false, true);
      this.labelPause = new TextureRegion(manager.get(this.res_path + "label_Font.png", Texture.class), 0, labelH, labelW, labelH);
      this.labelPause.flip(false, true);
      this.labelLose = new TextureRegion(manager.get(this.res_path + "label_Font.png", Texture.class), 0, labelH * 2, labelW, labelH);
      this.labelLose.flip(false, true);
      this.labelStage = new TextureRegion(manager.get(this.res_path + "label_Font.png", Texture.class), 0, labelH * 3, labelW, labelH);
      this.labelStage.flip(false, true);
      this.adBanner = new TextureRegion(manager.get(this.res_path + "AdSnap.png", Texture.class));
      this.adBanner.flip(false, true);
      this.gameCenterBar = new TextureRegion(manager.get(this.res_path + "game_center.png", Texture.class));
      this.gameCenterBar.flip(false, true);
      this.progressBg = new TextureRegion(manager.get(this.res_path + "jindu_bg.png", Texture.class));
      this.progressBg.flip(false, true);
      // Kept as a whole Texture rather than a region, so drawBoard can crop its source width to
      // the time left.
      this.progressFill = manager.get(this.res_path + "jindu.png", Texture.class);
      this.selectionRing = new TextureRegion(manager.get(this.res_path + "selectionsss.png", Texture.class));
      this.selectionRing.flip(false, true);
      this.disableOverlay = new TextureRegion(manager.get(this.res_path + "disable_bg.png", Texture.class));
      this.disableOverlay.flip(false, true);
      // Six chip images, used by the flying chips and by the drifting twinkles.
      this.chipSprites = new TextureRegion[6];

      for (int n = 0; n < 6; ++n) {
         String path = "data/img_normal/same" + n + ".png";
         this.chipSprites[n] = new TextureRegion(manager.get(path, Texture.class));
         this.chipSprites[n].flip(false, true);
      }

      this.speaker_on = new TextureRegion(manager.get(this.res_path + "SoundOn.png", Texture.class));
      this.speaker_off = new TextureRegion(manager.get(this.res_path + "SoundOff.png", Texture.class));
      this.music_on = new TextureRegion(manager.get(this.res_path + "MusicOn.png", Texture.class));
      this.music_off = new TextureRegion(manager.get(this.res_path + "MusicOff.png", Texture.class));
      this.speaker_on.flip(false, true);
      this.speaker_off.flip(false, true);
      this.music_on.flip(false, true);
      this.music_off.flip(false, true);
      this.pause = new TextureRegion(manager.get(this.res_path + "Pause.png", Texture.class));
      this.pause.flip(false, true);
      this.soundSelect = manager.get("data/sound/DLSelectStar.wav", Sound.class);
      this.soundGamePass = manager.get("data/sound/DLGamePass.ogg", Sound.class);
      this.soundGameOver = manager.get("data/sound/DLGameOver.ogg", Sound.class);
      this.soundGood = manager.get("data/sound/DLGood.ogg", Sound.class);
      this.soundDash = manager.get("data/sound/DLDash.ogg", Sound.class);
      this.soundClear = manager.get("data/sound/sfx_clr.ogg", Sound.class);
      this.soundBroken = manager.get("data/sound/DLBroken.mp3", Sound.class);
      this.soundTick = manager.get("data/sound/time.ogg", Sound.class);
      this.soundPop = manager.get("data/sound/DLPop.ogg", Sound.class);
      this.soundAddTime = manager.get("data/sound/DLAddTime.ogg", Sound.class);
      this.soundWin = manager.get("data/sound/win.ogg", Sound.class);
      // Started only when it is not already playing, so binding again after reset does not restart
      // the track.
      this.bgMusic = manager.get("data/sound/bg.ogg", Music.class);
      if (!this.bgMusic.isPlaying() && GameContext.isMusicOn()) {
         this.bgMusic.setLooping(true);
         this.bgMusic.play();
      }
      // From here on, key and touch events reach keyDown, keyUp, touchDown, touchDragged and
      // touchUp.
      Gdx.input.setInputProcessor(this);

      // Mode 1 resumes the saved level and total score once, then switches to mode 2 so a later
      // rebind does not reload them. This must run before update calls startLevel, so the board
      // is built for the resumed level.
      if (GameContext.getMode() == 1) {
         this.syncGlobalScore(false);
         GameContext.setMode(2);
      }
   }

   /**
    * Advances one frame. Outside Loading it ages every particle list, runs the level clock, then
    * steps the active phase; several branches return early once they switch phase. In Loading it
    * only polls the asset manager, and when loading ends it binds assets and enters the first
    * phase.
    */
   @Override
   public final void update(double delta) {
      if (this.state != State.Loading) {
         // Lists are walked backwards so remove(i) does not shift entries not yet visited. Chips
         // lose 8 life units per second and the other lists 10, so a burst born with 25 units
         // lasts 2.5 s.
         for (int i = this.flyingChips.size() - 1; i >= 0; --i) {
            this.flyingChips.get(i).life -= 8.0D * delta;
            if (this.flyingChips.get(i).life < 0.0D) {
               this.flyingChips.remove(i);
            }
         }

         for (int i = this.burstParticles.size() - 1; i >= 0; --i) {
            this.burstParticles.get(i).life -= delta * 10.0D;
            if (this.burstParticles.get(i).life < 0.0D) {
               this.burstParticles.remove(i);
            }
         }

         for (int i = this.floatingNumbers.size() - 1; i >= 0; --i) {
            this.floatingNumbers.get(i).life -= delta * 10.0D;
            if (this.floatingNumbers.get(i).life < 0.0D) {
               this.floatingNumbers.remove(i);
            }
         }

         for (int i = this.effects.size() - 1; i >= 0; --i) {
            this.effects.get(i).life -= delta * 10.0D;
            // While a type-10 timer effect lives (5 units, i.e. 0.5 s), 20 seconds per second
            // accrue, about 10 seconds in all; drawEffects moves the total into countdown.
            if (this.effects.get(i).type == 10) {
               this.bonusPending += 20.0D * delta;
            }

            if (this.effects.get(i).life <= 0.0D) {
               // A finished star flight lands its star: starStates goes from 1 to 2, and on stage
               // maps a burst of sparkles (type 7 to 9) starts at the matching top-bar slot.
               if (this.effects.get(i).type <= 6 && this.effects.get(i).type >= 4) {
                  this.starStates[this.effects.get(i).type - 4] = 2;
                  if (GameContext.getMode() > 2) {
                     if (GameContext.isSoundOn()) {
                        this.soundDash.play();
                     }

                     this.spawnEffect(0, 0, this.effects.get(i).type + 3);
                  }
               }

               this.effects.remove(i);
            } else if (this.state == State.ShowingScoreTable && this.effects.get(i).type != 8) {
               this.effects.remove(i);
            }
         }

         for (int i = this.lightFlashes.size() - 1; i >= 0; --i) {
            this.lightFlashes.get(i).life -= delta * 10.0D;
            if (this.lightFlashes.get(i).life < 0.0D) {
               this.lightFlashes.remove(i);
            }
         }

         // Time spent on delayTimer is not taken from the clock. The clock runs only in the three
         // play phases, so it stands still in Pause and in dialogs, and a chain still being drawn
         // is dropped when it reaches zero.
         if (this.delayTimer > 0.0D) {
            this.delayTimer -= delta;
         } else if (this.state == State.DisappearingGems || this.state == State.FallingGems || this.state == State.Wait) {
            this.countdown -= delta;
            if (this.countdown <= 0.0D) {
               this.clearSelection();
            }
         }

         // tick sound for each of the last five seconds
         if ((int) this.countdown <= 5 && this.countdown > 0.0D && this.lastCountdownSecond != (int) this.countdown) {
            if (GameContext.isSoundOn()) {
               this.soundTick.play();
            }

            // Remembering the second prevents repeats: between 5.99 and 5.0 it ticks once, then
            // once more from 4.99.
            this.lastCountdownSecond = (int) this.countdown;
         }

         if (this.state == State.InitialGems) {
            if (!this.readyPlayed) {
               if (GameContext.isSoundOn()) {
                  this.soundReady.play();
               }

               this.readyPlayed = true;
            }

            this.phaseTime += delta;
            // After 1.6 s the opening drop ends and play begins with a full 90-second clock.
            if (this.phaseTime >= this.initialDuration) {
               this.state = State.Wait;
               this.board.settle();
               this.countdown = 90.0D;
               this.phaseTime = 0.0D;
            }
         } else {
            this.readyPlayed = false;
         }

         if (this.state == State.Wait) {
            // Time is up. Sequence modes (2 and below) compare the score with the running target;
            // stage maps open the result dialog instead.
            if (this.countdown <= 0.0D) {
               if (GameContext.getMode() <= 2) {
                  this.resolveSelection();
                  int target = 0;

                  // The target is the sum of all level targets so far, with levels 30 to 59
                  // weighted twice and 60 to 89 three times. E.g. at level 31 it is all 30
                  // first-set targets plus targetScores[1][0] * 2 plus targetScores[1][1] * 2.
                  for (int level = 0; level <= this.currentLevel && level < 90; ++level) {
                     target += DiamondLink.targetScores[level / 30][level % 30] * (level / 30 + 1);
                  }

                  // Passing needs a score strictly above the target. The score is not reset on the
                  // way to the next level, which is why the target accumulates.
                  if (this.score > target) {
                     if (GameContext.isSoundOn()) {
                        this.soundGamePass.play();
                     }

                     this.state = State.ShowStage;
                     this.phaseTimer.life = 2.5D;
                     return;
                  }

                  if (GameContext.isSoundOn()) {
                     this.soundGameOver.play();
                  }

                  this.state = State.GameOver;
                  // The 0.6 s drives the drop-in of the game-over dialog.
                  this.phaseTimer.life = 0.6D;
                  // Reloads the ranking file first, so the insert and write that follow work on
                  // the list as stored.
                  this.syncRankings(false);
                  this.syncRankings(true);
                  return;
               }

               this.clearSelection();
               int stars = 0;

               for (int i = 0; i < 3; ++i) {
                  if (this.starStates[i] > 0) {
                     ++stars;
                  }
               }

               // One second for the dialog drop plus half a second per star to reveal. E.g. two
               // stars give 2.0 s, with the stars revealed at 1.0 s and 0.5 s left.
               this.phaseTimer.life = 1.0D + stars * 0.5D;
               this.phaseTimer.x = stars;
               this.phaseTimer.y = 0;
               // Saves best stars before the dialog shows, so they are stored even if the player
               // leaves the dialog with Back or Quit.
               this.syncDiamondProgress(true);
               this.state = State.ShowingScoreTable;
               if (GameContext.isSoundOn()) {
                  // The pass sound needs at least the first star; otherwise the game-over sound
                  // plays.
                  if (this.starStates[0] > 0) {
                     this.soundGamePass.play();
                     return;
                  }

                  this.soundGameOver.play();
               }

               return;
            }

            // Cell timers count down only while waiting for input and are clamped at 0.
            for (int column = 0; column < 7; ++column) {
               for (int row = 0; row < 7; ++row) {
                  if (this.board.getCell(column, row).getTimer() > 0.0F) {
                     float timer = (float) (this.board.getCell(column, row).getTimer() - delta);
                     if (timer < 0.0F) {
                        timer = 0.0F;
                     }

                     this.board.getCell(column, row).setTimer(timer);
                  }
               }
            }
         }

         if (this.state == State.DisappearingGems) {
            this.phaseTime += delta;
            // After 0.3 s the removed gems are gone: the rest drop into the gaps, empty cells
            // refill, and addSpecials runs for the current level before the fall is animated.
            if (this.phaseTime >= this.duration) {
               this.state = State.FallingGems;
               this.board.dropGems();
               this.board.fillEmpty();
               this.board.addSpecials(this.currentLevel);
               this.phaseTime = 0.0D;
            }
         }

         if (this.state == State.FallingGems) {
            this.phaseTime += delta;
            // The fall also ends after 0.3 s, and the board settles back into Wait, ready for
            // input.
            if (this.phaseTime >= this.duration) {
               this.state = State.Wait;
               this.phaseTime = 0.0D;
               this.board.settle();
            }
         }

         if (this.state == State.SpecialShow) {
            // Counts the dialog's drop-in down and stops at exactly 0.
            if (this.phaseTimer.life > 0.0D) {
               this.phaseTimer.life -= delta;
               if (this.phaseTimer.life < 0.0D) {
                  this.phaseTimer.life = 0.0D;
               }
            }

            // param is set to 1 when the dialog opens; the dash sound plays once as the drop
            // enters its last 0.1 s, then param is cleared.
            if (this.phaseTimer.param == 1 && this.phaseTimer.life < 0.1D) {
               if (GameContext.isSoundOn()) {
                  this.soundDash.play();
               }

               this.phaseTimer.param = 0;
            }
         }

         // Only the stage dialog's drop-in is timed here; the dialog then waits for its play
         // button.
         if (this.state == State.NextStage && this.phaseTimer.life > 0.0D) {
            this.phaseTimer.life -= delta;
            if (this.phaseTimer.life < 0.0D) {
               this.phaseTimer.life = 0.0D;
            }
         }

         if (this.state == State.Pause) {
            if (this.phaseTimer.life > 0.0D) {
               this.phaseTimer.life -= delta;
               if (this.phaseTimer.life < 0.0D) {
                  this.phaseTimer.life = 0.0D;
               }
            }

            if (this.phaseTimer.param == 1 && this.phaseTimer.life < 0.1D) {
               if (GameContext.isSoundOn()) {
                  this.soundDash.play();
               }

               this.phaseTimer.param = 0;
            }
         }

         if (this.state == State.ShowingScoreTable) {
            if (this.phaseTimer.life > 0.0D) {
               this.phaseTimer.life -= delta;
               if (this.phaseTimer.life < 0.0D) {
                  this.phaseTimer.life = 0.0D;
               }
            }

            // reveal the earned stars one after another
            if (this.phaseTimer.life <= this.phaseTimer.x * 0.5D && this.phaseTimer.x > 0) {
               this.phaseTimer.x = this.phaseTimer.x - 1;
               this.phaseTimer.y = this.phaseTimer.y + 1;
               if (GameContext.isSoundOn()) {
                  this.soundDash.play();
               }

               // The star just revealed (y from 1 to 3) spawns effect 9 + y, i.e. types 10 to 12,
               // which sparkle over big star y - 1.
               this.spawnEffect(0, 0, this.phaseTimer.y + 9);
            }
         }

         // Drives the drop-in of the game-over dialog; its buttons respond only once this reaches
         // 0.
         if (this.state == State.GameOver && this.phaseTimer.life > 0.0D) {
            this.phaseTimer.life -= delta;
            if (this.phaseTimer.life < 0.0D) {
               this.phaseTimer.life = 0.0D;
            }
         }

         // The cleared panel runs for 2.5 s. When it runs out the next level starts, with the
         // score kept, and the level and score are saved for resuming.
         if (this.state == State.ShowStage && this.phaseTimer.life > 0.0D) {
            this.phaseTimer.life -= delta;
            if (this.phaseTimer.life < 0.0D) {
               // Sequence modes use only the first star, so only that one is reset.
               this.starStates[0] = 0;
               this.phaseTimer.life = 0.0D;
               this.state = State.InitialGems;
               ++this.currentLevel;
               this.startLevel();
               this.syncGlobalScore(true);
               return;
            }
         }

         return;
      }

      // update returns true once every queued asset is loaded; until then each call loads a little
      // more.
      if (GameContext.getAssetManager().update()) {
         this.bindAssets();
         // Modes 2 and below start play at once; higher modes open the stage map.
         if (GameContext.getMode() <= 2) {
            this.startLevel();
            this.state = State.InitialGems;
            this.phaseTime = 0.0D;
         } else {
            this.state = State.SceneSelect;
            this.phaseTime = 0.0D;
         }
      }
   }

   /**
    * Draws the frame for the current phase into the shared batch, and sets the batch tint back to
    * white after every tinted draw.
    */
   @Override
   public final void render() {
      if (this.state == State.Loading) {
         // Backgrounds for 480, 540 and 720 match those layouts and are drawn at native size; on
         // 320 and 768 they are stretched to the screen.
         if (this.screenWidth != 480 && this.screenWidth != 540 && this.screenWidth != 720) {
            this.batch.draw(this.sceneBackground, 0.0F, 0.0F, this.screenWidth, this.screenHeight);
         } else {
            this.batch.draw(this.sceneBackground, 0.0F, 0.0F);
         }

         // Three spinners, each a quarter-width square, centred at x = width/4, width/2 and 3 *
         // width/4, with a caption centred on each.
         int size = this.screenWidth / 4;
         int centerY = this.screenHeight / 2;
         ++this.animTick;
         if (this.animTick > 50) {
            this.animTick = 0;
         }

         // animTick cycles from 0 to 50, so frame runs from 0 to 5. Each spinner is two frames
         // ahead of the one before, and % 5 wraps the index.
         int frame = this.animTick / 10;

         for (int n = 0; n < 3; ++n) {
            TextureRegion font = this.loadingFonts[n];
            this.batch.draw(this.loadingSpinner[(n * 2 + frame) % 5], size - size / 2 + this.screenWidth * n / 4, centerY - size / 2, size, size);
            this.batch.draw(font, this.screenWidth * n / 4 + size - font.getRegionWidth() / 2, centerY - font.getRegionHeight() / 2);
         }

         return;
      }

      if (this.state != State.SceneSelect && this.state != State.SpecialShow) {
         if (this.screenWidth != 480 && this.screenWidth != 540 && this.screenWidth != 720) {
            this.batch.draw(this.gameBackground, 0.0F, 0.0F, this.screenWidth, this.screenHeight);
         } else {
            this.batch.draw(this.gameBackground, 0.0F, 0.0F);
         }
      } else if (this.screenWidth != 480 && this.screenWidth != 540 && this.screenWidth != 720) {
         this.batch.draw(this.sceneBackground, 0.0F, 0.0F, this.screenWidth, this.screenHeight);
      } else {
         this.batch.draw(this.sceneBackground, 0.0F, 0.0F);
      }

      // Music switched off through the settings stops here on the next frame.
      if (this.bgMusic != null && !GameContext.isMusicOn() && this.bgMusic.isPlaying()) {
         this.bgMusic.stop();
      }

      if (this.state == State.ShowingScoreTable) {
         int mode = GameContext.getMode() % 3;
         // The slide uses what is left of phaseTimer after half a second per star recorded for
         // this stage, so the first second drives the drop.
         double slide = this.phaseTimer.life - this.stageStars[mode][this.currentLevel] * 0.5D;
         if (slide < 0.0D) {
            slide = 0.0D;
         }

         int dialogX = this.screenWidth / 2 - this.dialogBg.getRegionWidth() / 2;
         int dialogY;
         // Above 0.3 the dialog falls in along a parabola, e.g. slide 1.0 places it 0.49 / 0.7 =
         // 0.7 screen heights above boardTop. For the last 0.3 s it jitters by 3 px, flipping
         // every 0.05 s, and then it rests at boardTop.
         if (slide >= 0.3D) {
            dialogY = (int) (this.boardTop - (slide - 0.3D) * (slide - 0.3D) / 0.7D * this.screenHeight);
         } else if (slide > 0.0D) {
            dialogY = ((int) (slide * 20.0D) % 2 == 0 ? -1 : 1) * 3 + this.boardTop;
         } else {
            dialogY = this.boardTop;
         }

         this.batch.draw(this.dialogBg, dialogX, dialogY);
         int labelY = dialogY - this.labelBg.getRegionHeight() / 4;
         // The win or lose title depends on whether the first star was earned.
         if (this.starStates[0] > 0) {
            int labelX = this.screenWidth / 2 - this.labelBg.getRegionWidth() / 2;
            this.batch.draw(this.labelBg, labelX, labelY);
            int titleY = labelY - this.labelWin.getRegionHeight() / 20;
            int titleX = this.screenWidth / 2 - this.labelWin.getRegionWidth() / 2;
            this.batch.draw(this.labelWin, titleX, titleY);
         } else {
            int labelX = this.screenWidth / 2 - this.labelBg.getRegionWidth() / 2;
            this.batch.draw(this.labelBg, labelX, labelY);
            int titleX = this.screenWidth / 2 - this.labelLose.getRegionWidth() / 2;
            int titleY = labelY - this.labelWin.getRegionHeight() / 20;
            this.batch.draw(this.labelLose, titleX, titleY);
         }

         int starsX = this.screenWidth / 2 - this.bigStarEmpty.getRegionWidth() * 2;
         int starsY = dialogY + this.dialogBg.getRegionHeight() / 5;

         for (int n = 0; n < 3; ++n) {
            // Stars already revealed by update (phaseTimer.y) are drawn filled. The three slots
            // are 1.5 star widths apart, starting two widths left of centre.
            TextureRegion star = n < this.phaseTimer.y ? this.bigStarFilled : this.bigStarEmpty;
            this.batch.draw(star, n * 3 * this.bigStarEmpty.getRegionWidth() / 2 + starsX, starsY, this.bigStarEmpty.getRegionWidth(), this.bigStarEmpty.getRegionHeight());
         }

         int rowX = this.screenWidth / 2 - this.stagesLabelRow0.getRegionWidth() / 2;
         int rowY = this.dialogBg.getRegionHeight() / 2 + dialogY - this.stagesLabelRow0.getRegionHeight() / 2;
         // The level number is shown only when the stage was won.
         if (this.starStates[0] > 0) {
            int digitX = this.screenWidth / 2 - this.digitsGold[1].getRegionWidth() * 5 / 4;
            int digitY = this.digitsGold[1].getRegionHeight() * 2 / 3 + rowY;
            int levelNum = this.currentLevel + 1;
            this.batch.draw(this.stagesLabelRow0, rowX, rowY);
            // Two-digit numbers shift left by half a digit so the pair stays close to where a
            // single digit would sit.
            if (levelNum >= 10) {
               int tensX = digitX - this.digitsGold[1].getRegionWidth() / 2;
               this.batch.draw(this.digitsGold[levelNum / 10], tensX, digitY);
               digitX = tensX + this.digitsGold[1].getRegionWidth();
            }

            this.batch.draw(this.digitsGold[levelNum % 10], digitX, digitY);
         }

         int scoreLabelX = this.screenWidth / 2 - this.labelScore.getRegionWidth() / 2;
         int scoreLabelY = rowY + this.stagesLabelRow0.getRegionHeight();
         this.batch.draw(this.labelScore, scoreLabelX, scoreLabelY);
         String scoreText = "" + this.score;
         int x = this.screenWidth / 2;

         // Score digits start at the centre and run right; each character minus '0' indexes the
         // digit sheet.
         for (int n = 0; n < scoreText.length(); ++n) {
            this.batch.draw(this.digitsGold[scoreText.charAt(n) - '0'], x, this.digitsGold[1].getRegionHeight() / 2 + scoreLabelY);
            x += this.digitsGold[1].getRegionWidth();
         }

         // Four buttons 1.5 widths apart, starting 2.5 widths left of centre. hoverButton 1 to 4
         // match them in drawing order, and a hovered button is drawn at 0.7 alpha.
         int buttonX = this.screenWidth / 2 - this.buttonHome.getRegionWidth() * 5 / 2;
         int buttonY = this.dialogBg.getRegionHeight() * 3 / 4 + dialogY;
         if (this.hoverButton == 1) {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
         } else {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         }

         this.batch.draw(this.buttonHome, buttonX, buttonY);
         buttonX = buttonX + this.buttonNext.getRegionWidth() * 3 / 2;
         if (this.hoverButton == 2) {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
         } else {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         }

         this.batch.draw(this.buttonRank, buttonX, buttonY);
         buttonX = buttonX + this.buttonHome.getRegionWidth() * 3 / 2;
         if (this.hoverButton == 3) {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
         } else {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         }

         // next stage is greyed out on the last stage or when this one is not cleared
         if (this.currentLevel == 29 || this.stageStars[mode][this.currentLevel] == 0) {
            this.batch.setColor(0.5F, 0.5F, 0.5F, 0.8F);
         }

         this.batch.draw(this.buttonNext, buttonX, buttonY);
         buttonX = buttonX + this.buttonQuit.getRegionWidth() * 3 / 2;
         if (this.hoverButton == 4) {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
         } else {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         }

         this.batch.draw(this.buttonQuit, buttonX, buttonY);
         this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         // Star sparkles are drawn on top of the dialog.
         this.drawEffects();
         return;
      }

      if (this.state == State.NextStage) {
         this.drawNextStage();
      } else if (this.state == State.Pause) {
         this.drawPauseMenu();
      } else if (this.state == State.SceneSelect) {
         this.drawSceneSelect();
      } else if (this.state == State.SpecialShow) {
         // The dialog for a picked stage is drawn over the dimmed stage map.
         this.drawSceneSelect();
         this.drawNextStage();
      } else if (this.state == State.ShowStage) {
         this.drawTopButtons();
         this.updateTwinkles();
         this.drawBoard();
         this.drawFlyingChips();
         this.drawStageCleared();
      } else if (this.state == State.GameOver) {
         this.drawGameOver();
      } else {
         this.drawTopButtons();
         this.updateTwinkles();
         this.drawBoard();
         this.drawFlyingChips();
         if (this.state == State.InitialGems) {
            // The first half shows the ready banner shrinking from 1.8x to 1x by t = 0.64 s. The
            // second half shows the go banner from 1.8x at t = 0.8 s down to 1x at 1.44 s. Both
            // are centred a fifth of the width below boardTop.
            if (this.phaseTime < this.initialDuration / 2.0D) {
               float v = (float) (1.8D - this.phaseTime * 2.0D / this.initialDuration);
               if (v <= 1.0F) {
                  v = 1.0F;
               }

               float bannerX = this.screenWidth / 2 - this.readyBanner.getRegionWidth() * v / 2.0F;
               float bannerY = this.boardTop + this.screenWidth / 5 - this.readyBanner.getRegionHeight() * v / 2.0F;
               this.batch.draw(this.readyBanner, bannerX, bannerY, this.readyBanner.getRegionWidth() * v, v * this.readyBanner.getRegionHeight());
            } else {
               float v = (float) (2.8D - this.phaseTime * 2.0D / this.initialDuration);
               if (v <= 1.0F) {
                  v = 1.0F;
               }

               float bannerX = this.screenWidth / 2 - this.goBanner.getRegionWidth() * v / 2.0F;
               float bannerY = this.boardTop + this.screenWidth / 5 - this.goBanner.getRegionHeight() * v / 2.0F;
               this.batch.draw(this.goBanner, bannerX, bannerY, this.goBanner.getRegionWidth() * v, v * this.goBanner.getRegionHeight());
            }
         }
      }
   }

   /**
    * Builds a new board for currentLevel, restores the full 90-second clock and drops any chain in
    * progress; score and stars are left to the caller.
    */
   private void startLevel() {
      this.board.generate(this.currentLevel);
      this.countdown = 90.0D;
      this.clearSelection();
   }

   @Override
   public final void reset() {
      // Returns to Loading, so the next update re-binds assets and restarts. resetLevel rebuilds
      // the board first.
      this.resetLevel();
      this.state = State.Loading;
      if (this.bgMusic != null && !GameContext.isMusicOn() && this.bgMusic.isPlaying()) {
         this.bgMusic.stop();
      }
   }

   @Override
   public final void hide() {
   }

   /**
    * Handles the Power, Back and Menu keys. It always returns false, leaving the event unmarked as
    * handled.
    */
   @Override
   public final boolean keyDown(int keycode) {
      // power key
      if (keycode == Keys.POWER) {
         // Power switches the music setting off, not just playback, and pauses a level that is
         // being played.
         GameContext.setMusicOn(false);
         this.bgMusic.stop();
         if (this.state == State.Wait || this.state == State.DisappearingGems || this.state == State.FallingGems) {
            this.pressedButton = -1;
            // Gives the pause dialog a 0.3 s drop-in, with param 1 asking update for the landing
            // sound.
            this.phaseTimer.life = 0.3D;
            this.phaseTimer.param = 1;
            this.state = State.Pause;
         }
      }

      // back key
      if (keycode == Keys.BACK) {
         // Back closes the result dialog to the map and closes the pause dialog back to play.
         if (this.state == State.ShowingScoreTable) {
            this.pressedButton = -1;
            this.state = State.SceneSelect;
         } else if (this.state == State.Pause) {
            this.pressedButton = -1;
            this.state = State.Wait;
         } else if (GameContext.getMode() >= 3 && this.state != State.SceneSelect) {
            this.pressedButton = -1;
            this.state = State.SceneSelect;
         } else {
            GameContext.switchState("StateMenu");
         }
      }

      // menu key
      if (keycode == Keys.MENU && (this.state == State.Wait || this.state == State.DisappearingGems || this.state == State.FallingGems)) {
         this.pressedButton = -1;
         this.phaseTimer.life = 0.3D;
         this.phaseTimer.param = 1;
         this.state = State.Pause;
      }

      return false;
   }

   @Override
   public final boolean keyUp(int keycode) {
      // Releasing Power also turns the music off.
      if (keycode == Keys.POWER) {
         GameContext.setMusicOn(false);
         this.bgMusic.stop();
      }

      return false;
   }

   /**
    * Each drag sample repeats the hit test, which during play also grows or trims the chain. The
    * select sound plays only when the finger reaches a new button; leaving all buttons clears
    * pressedButton.
    */
   @Override
   public final boolean touchDragged(int screenX, int screenY, int pointer) {
      this.updateHoverButton();
      if (this.hoverButton != this.pressedButton && this.hoverButton != -1) {
         this.pressedButton = this.hoverButton;
         if (GameContext.isSoundOn()) {
            this.soundSelect.play();
         }
      }

      if (this.hoverButton == -1) {
         this.pressedButton = -1;
      }

      return false;
   }

   @Override
   public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
      // Only the left button, which libGDX reports for touches, starts a hit test.
      if (button == Buttons.LEFT) {
         this.updateHoverButton();
         if (this.hoverButton != this.pressedButton && this.hoverButton != -1) {
            this.pressedButton = this.hoverButton;
            if (GameContext.isSoundOn()) {
               this.soundSelect.play();
            }
         }
      }

      return false;
   }

   /**
    * Acts on whatever hoverButton holds after the last hit test, then clears the hover. A release
    * during play ends the chain and scores it.
    */
   @Override
   public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
      if (button == Buttons.LEFT) {
         // Skipped on the map, where hoverButton holds a stage index and values 7 to 9 would be
         // stage cards.
         if (this.state != State.SceneSelect) {
            if (this.hoverButton == 7) {
               GameContext.setMusicOn(!GameContext.isMusicOn());
               if (GameContext.isMusicOn()) {
                  this.bgMusic.setLooping(true);
                  this.bgMusic.play();
               } else {
                  this.bgMusic.stop();
               }
            } else if (this.hoverButton == 8) {
               GameContext.setSoundOn(!GameContext.isSoundOn());
            } else if (this.hoverButton == 9 && (this.state == State.Wait || this.state == State.DisappearingGems || this.state == State.FallingGems)) {
               this.pressedButton = -1;
               this.phaseTimer.life = 0.3D;
               this.phaseTimer.param = 1;
               this.state = State.Pause;
            }
         }

         if (this.state == State.ShowingScoreTable) {
            switch (this.hoverButton) {
               case 1:
                  this.state = State.SceneSelect;
                  break;
               // Button 2 replays the stage: a new board, zero score and stars, and the stage
               // dialog again.
               case 2:
                  this.startLevel();
                  this.score = 0;
                  this.starStates[0] = 0;
                  this.starStates[1] = 0;
                  this.starStates[2] = 0;
                  this.state = State.NextStage;
                  break;
               // Button 3 moves on only when there is a next stage and this one has at least one
               // star, matching the greyed button in render.
               case 3: {
                  int mode = GameContext.getMode() % 3;
                  if (this.currentLevel < 29 && this.stageStars[mode][this.currentLevel] > 0) {
                     ++this.currentLevel;
                     this.score = 0;
                     this.starStates[0] = 0;
                     this.starStates[1] = 0;
                     this.starStates[2] = 0;
                     this.phaseTimer.life = 0.3D;
                     this.state = State.NextStage;
                     this.startLevel();
                     if (GameContext.isSoundOn()) {
                        this.soundDash.play();
                     }
                  }
                  break;
               }
               case 4:
                  GameContext.switchState("StateQuit");
                  break;
               default:
                  break;
            }

            this.pressedButton = -1;
            this.hoverButton = -1;
         } else if (this.state == State.SceneSelect) {
            // Picking an unlocked card opens its dialog, which drops in over 0.3 s with a landing
            // sound.
            if (this.hoverButton >= 0 && this.hoverButton < 30) {
               this.currentLevel = this.hoverButton;
               this.phaseTimer.life = 0.3D;
               this.phaseTimer.param = 1;
               this.state = State.SpecialShow;
            }

            this.pressedButton = -1;
            this.hoverButton = -1;
         } else if (this.state == State.SpecialShow) {
            // Play in the picked stage's dialog starts a fresh game on it.
            if (this.hoverButton == 1) {
               this.startLevel();
               this.score = 0;
               this.starStates[0] = 0;
               this.starStates[1] = 0;
               this.starStates[2] = 0;
               this.state = State.InitialGems;
            }

            this.pressedButton = -1;
            this.hoverButton = -1;
         } else if (this.state == State.NextStage) {
            // The score and stars were reset when this dialog was opened, so play just builds the
            // board and starts the drop.
            if (this.hoverButton == 1) {
               this.startLevel();
               this.state = State.InitialGems;
            }

            this.pressedButton = -1;
            this.hoverButton = -1;
         } else if (this.state == State.Pause) {
            // Pause buttons: 1 leaves (to the menu in sequence modes, to the map otherwise), 2
            // resumes, 3 quits.
            if (this.hoverButton == 1) {
               if (GameContext.getMode() <= 2) {
                  GameContext.switchState("StateMenu");
               } else {
                  this.state = State.SceneSelect;
               }
            } else if (this.hoverButton == 2) {
               this.state = State.Wait;
            } else if (this.hoverButton == 3) {
               GameContext.switchState("StateQuit");
            }

            this.pressedButton = -1;
            this.hoverButton = -1;
         } else if (this.state != State.ShowStage) {
            if (this.state == State.GameOver) {
               // Game-over buttons: 1 menu, 2 ranking screen, 3 restart from the first level with
               // zero score, 4 quit.
               switch (this.hoverButton) {
                  case 1:
                     GameContext.switchState("StateMenu");
                     break;
                  case 2:
                     GameContext.switchState("StateRank");
                     break;
                  case 3:
                     this.score = 0;
                     this.currentLevel = 0;
                     this.startLevel();
                     this.starStates[0] = 0;
                     this.starStates[1] = 0;
                     this.starStates[2] = 0;
                     this.state = State.InitialGems;
                     break;
                  case 4:
                     GameContext.switchState("StateQuit");
                     break;
                  default:
                     break;
               }

               this.pressedButton = -1;
               this.hoverButton = -1;
            } else {
               // Any other release scores the chain if it is long enough, then clears every
               // selection flag.
               this.resolveSelection();
               this.clearSelection();
               this.pressedButton = -1;
               this.hoverButton = -1;
            }
         }
      }

      return false;
   }

   /**
    * Turns the current pointer position into hoverButton for the active phase; during play it
    * extends or trims the gem chain instead. Dialog buttons are tested only after their drop-in
    * has finished, when phaseTimer.life is 0.
    */
   private void updateHoverButton() {
      this.touchPoint.x = Gdx.input.getX();
      this.touchPoint.y = Gdx.input.getY();
      // Converts screen pixels to layout coordinates, so hit tests use the same numbers as render.
      GameContext.getCamera().unproject(this.touchPoint);
      int touchX = (int) this.touchPoint.x;
      int touchY = (int) this.touchPoint.y;
      if (this.state == State.ShowingScoreTable) {
         if (!(this.phaseTimer.life > 0.0D)) {
            int startX = this.screenWidth / 2 - this.buttonHome.getRegionWidth() * 5 / 2;
            int buttonY = this.boardTop + this.dialogBg.getRegionHeight() * 3 / 4;
            int step = this.buttonNext.getRegionWidth() * 3 / 2;
            int buttonWidth = this.buttonNext.getRegionWidth();
            // A button counts as hit within half its width of its centre on both axes. E.g. at 720
            // wide the four centres are x 220, 325, 430 and 535, each catching ±34 px.
            if (Math.abs(touchY - (buttonY + buttonWidth / 2)) < buttonWidth / 2) {
               this.hoverButton = -1;

               for (int n = 0; n < 4; ++n) {
                  if (Math.abs(touchX - (buttonWidth / 2 + startX + n * step)) < buttonWidth / 2) {
                     this.hoverButton = n + 1;
                  }
               }
            } else {
               this.hoverButton = -1;
            }
         }
      } else if (this.state == State.GameOver) {
         if (!(this.phaseTimer.life > 0.0D)) {
            // Game-over buttons start 2.75 widths left of centre, as drawGameOver places them,
            // e.g. centres at 203, 308, 413 and 518 on 720.
            int startX = this.screenWidth / 2 - this.buttonRank.getRegionWidth() * 2 - this.buttonRank.getRegionWidth() * 3 / 4;
            int buttonY = this.boardTop + this.dialogBg.getRegionHeight() * 3 / 4;
            int step = this.buttonRank.getRegionWidth() * 3 / 2;
            int buttonWidth = this.buttonNext.getRegionWidth();
            if (Math.abs(touchY - (buttonY + buttonWidth / 2)) < buttonWidth / 2) {
               this.hoverButton = -1;

               for (int n = 0; n < 4; ++n) {
                  if (Math.abs(touchX - (buttonWidth / 2 + startX + n * step)) < buttonWidth / 2) {
                     this.hoverButton = n + 1;
                  }
               }
            } else {
               this.hoverButton = -1;
            }
         }
      } else if (this.state != State.ShowStage) {
         if (this.state == State.SceneSelect) {
            int mode = GameContext.getMode() % 3;
            // The card grid fills part of the stage panel given as fractions of a 678 by 945
            // reference: 617 by 775, starting at 30, 141, with equal gaps around 5 columns and 6
            // rows.
            int gapX = (this.stageContentBg.getRegionWidth() * 617 / 678 - this.stageCardBg.getRegionWidth() * 5) / 6;
            int gapY = (this.stageContentBg.getRegionHeight() * 775 / 945 - this.stageCardBg.getRegionHeight() * 6) / 7;
            int gridX = this.screenWidth / 2 - this.stageContentBg.getRegionWidth() / 2 + this.stageContentBg.getRegionWidth() * 30 / 678 + gapX;
            int gridY = this.screenHeight / 2 - this.stageContentBg.getRegionHeight() / 2 + this.stageContentBg.getRegionHeight() * 141 / 945 + gapY;
            if (touchX >= gridX && touchX <= this.stageCardBg.getRegionWidth() * 5 + gridX + gapX * 5 && touchY >= gridY
                  && touchY <= (this.stageCardBg.getRegionHeight() + gapY) * 6 + gridY) {
               // Card index is the column plus 5 per row, e.g. the third card of the second row is
               // 2 + 5 = 7. % 30 keeps a touch on the bottom edge in range.
               this.hoverButton = ((touchX - gridX) / (gapX + this.stageCardBg.getRegionWidth()) + (touchY - gridY) / (this.stageCardBg.getRegionHeight() + gapY) * 5) % 30;
               // locked stages cannot be picked
               if (this.hoverButton > 0 && this.hoverButton < 30 && this.stageStars[mode][this.hoverButton - 1] == 0) {
                  this.hoverButton = -1;
               }
            } else {
               this.hoverButton = -1;
            }
         } else if (this.state != State.SpecialShow && this.state != State.NextStage) {
            if (this.state == State.Pause) {
               if (!(this.phaseTimer.life > 0.0D)) {
                  int centerX = this.screenWidth / 2;
                  int centerY = this.boardTop + this.gamePauseBG.getRegionHeight() / 2;
                  int buttonWidth = this.buttonQuit.getRegionWidth();
                  if (Math.abs(touchY - centerY) < buttonWidth / 2) {
                     // Pause buttons are centred at -1.5, 0 and +1.5 widths from the screen centre
                     // and map to 2 minus, resume and quit as 1, 2, 3 from left to right.
                     if (Math.abs(touchX - centerX - buttonWidth * 3 / 2) < buttonWidth / 2) {
                        this.hoverButton = 3;
                     } else if (Math.abs(touchX - centerX) < buttonWidth / 2) {
                        this.hoverButton = 2;
                     } else if (Math.abs(touchX - centerX + buttonWidth * 3 / 2) < buttonWidth / 2) {
                        this.hoverButton = 1;
                     } else {
                        this.hoverButton = -1;
                     }
                  } else {
                     this.hoverButton = -1;
                  }
               }
            } else if (touchY > this.boardTop && touchY < this.boardTop + this.screenWidth) {
               this.hoverButton = -1;
               // Cell under the finger, e.g. touchX 400 on 720 gives 2800 / 720 = 3; % 7 keeps an
               // edge pixel on the board.
               int column = touchX * 7 / this.screenWidth % 7;
               int row = (touchY - this.boardTop) * 7 / this.screenWidth % 7;
               int size = this.selectionPath.size();
               if (this.board.getCell(column, row).isSelected()) {
                  // moving back onto the previous gem undoes the last step
                  if (size >= 2 && this.selectionPath.get(size - 2).x == column && this.selectionPath.get(size - 2).y == row) {
                     this.board.getCell(this.selectionPath.get(size - 1).x, this.selectionPath.get(size - 1).y).setSelected(false);
                     this.selectionPath.remove(size - 1);
                     this.wildUsed = false;

                     for (int n = 0; n < this.selectionPath.size(); ++n) {
                        int pathX = this.selectionPath.get(n).x;
                        int pathY = this.selectionPath.get(n).y;
                        if (this.board.getCell(pathX, pathY).getColor() == 6 && this.selectionPath.size() > 1) {
                           this.wildUsed = true;
                           return;
                        }
                     }

                     return;
                  }
               } else if (this.selectionPath.size() == 0) {
                  this.board.getCell(column, row).setSelected(true);
                  this.selectionPath.add(new Particle(column, row));
                  if (GameContext.isSoundOn()) {
                     this.soundSelect.play();
                  }
               } else if (Math.abs(this.selectionPath.get(size - 1).x - column) <= 1
                     && Math.abs(this.selectionPath.get(size - 1).y - row) <= 1 && !this.wildUsed) {
                  // A chain begun on a wild gem accepts any neighbour as its second cell and is
                  // then closed.
                  if (this.board.getCell(this.selectionPath.get(0).x, this.selectionPath.get(0).y).getColor() == 6) {
                     this.wildUsed = true;
                     this.board.getCell(column, row).setSelected(true);
                     this.selectionPath.add(new Particle(column, row));
                     if (GameContext.isSoundOn()) {
                        this.soundSelect.play();
                     }
                  } else if (this.board.getCell(column, row).getColor() == 6) {
                     this.board.getCell(column, row).setSelected(true);
                     this.selectionPath.add(new Particle(column, row));
                     if (GameContext.isSoundOn()) {
                        this.soundSelect.play();
                     }

                     this.wildUsed = true;
                  } else if (this.board.getCell(column, row).getColor() == this.board.getCell(this.selectionPath.get(0).x, this.selectionPath.get(0).y).getColor()) {
                     this.board.getCell(column, row).setSelected(true);
                     this.selectionPath.add(new Particle(column, row));
                     if (GameContext.isSoundOn()) {
                        this.soundSelect.play();
                     }
                  }
               }
            } else {
               // Off the board, the three top-bar buttons share a band below the top bar, each
               // buttonSpan wide, counting from the right edge: sound, then music, then pause.
               int buttonSpan = this.speaker_on.getRegionWidth() * 6 / 5;
               if (touchY > this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight() && touchY < this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight() + buttonSpan) {
                  if (touchX > this.screenWidth - buttonSpan) {
                     if (this.hoverButton != 8) {
                        this.hoverButton = 8;
                     }
                  } else if (touchX < this.screenWidth - buttonSpan && touchX > this.screenWidth - buttonSpan * 2) {
                     if (this.hoverButton != 7) {
                        this.hoverButton = 7;
                     }
                  } else if (touchX < this.screenWidth - buttonSpan * 2 && touchX > this.screenWidth - buttonSpan * 3) {
                     if (this.hoverButton != 9) {
                        this.hoverButton = 9;
                     }
                  } else {
                     this.hoverButton = -1;
                  }
               } else {
                  this.hoverButton = -1;
               }
            }
         } else if (!(this.phaseTimer.life > 0.0D)) {
            int centerX = this.screenWidth / 2;
            // Same centre at which drawNextStage puts the play button once its dialog rests at
            // boardTop.
            int centerY = this.boardTop + this.dialogBg.getRegionHeight() - this.playButton.getRegionHeight() * 7 / 4 + this.playButton.getRegionHeight() / 2;
            int buttonWidth = this.playButton.getRegionWidth();
            int buttonHeight = this.playButton.getRegionHeight();
            if (Math.abs(touchY - centerY) < buttonHeight / 2 && Math.abs(touchX - centerX) < buttonWidth / 2) {
               this.hoverButton = 1;
            } else {
               this.hoverButton = -1;
            }
         }
      }
   }

   /**
    * Called every frame during play, so one new chip is spawned per frame. update also trims the
    * list by age.
    */
   private void drawFlyingChips() {
      // Chips start mid-screen just above the board's centre bar, with random drift and image.
      int startX = this.screenWidth / 2 - this.chipSprites[0].getRegionWidth() / 2;
      int startY = this.boardTop - this.gameCenterBar.getRegionHeight() * 2 / 3;
      int dx = MathUtils.random(-20, 20);
      int dy = MathUtils.random(-25, 5);
      int frame = MathUtils.random(0, 5);
      this.flyingChips.add(new Particle(startX, startY, dx, dy, frame, 0, 25.0D));

      for (int i = this.flyingChips.size() - 1; i >= 0; --i) {
         int chip = this.flyingChips.get(i).type;
         float width = this.chipSprites[0].getRegionWidth();
         // Size shrinks from the chip width at life 25 to 0.375 of it at life 0, and alpha from 1
         // to 0.5.
         float scale = (float) (this.flyingChips.get(i).life + 15.0D) * width / 40.0F;
         this.batch.setColor(1.0F, 1.0F, 1.0F, (float) (this.flyingChips.get(i).life + 25.0D) / 50.0F);
         double elapsed = 25.0D - this.flyingChips.get(i).life;
         if (elapsed < 0.0D) {
            elapsed = 0.0D;
         }

         int x = (int) (this.flyingChips.get(i).x + this.flyingChips.get(i).dx * elapsed);
         // elapsed grows as life falls. Sideways drift is linear, and 2 * elapsed² is added
         // upward, e.g. at elapsed 10 a chip with dy 0 has risen 200 px.
         int y = (int) (this.flyingChips.get(i).y - this.flyingChips.get(i).dy * elapsed - elapsed * elapsed * 2.0D);
         this.batch.draw(this.chipSprites[chip], x, y, scale, scale);
         // Chips that leave the top are removed before update's age limit would.
         if (y < -100) {
            this.flyingChips.remove(i);
         }
      }

      this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, 1.0F));
   }

   /**
    * Six star particles at the cell centre with random velocity, frame and size step, each with 25
    * life units (2.5 s). E.g. column 3 on 720 gives x = 7 * 102.86 / 2 = 360.
    */
   private void spawnBurst(int column, int row) {
      int startX = (int) ((column * 2 + 1) * this.cellSize / 2.0F);
      int startY = (int) (this.boardTop + (row * 2 + 1) * this.cellSize / 2.0F);

      for (int n = 0; n < 6; ++n) {
         int dx = MathUtils.random(-50, 50);
         int dy = MathUtils.random(-50, 50);
         int frame = MathUtils.random(0, 5);
         int size = MathUtils.random(1, 5);
         this.burstParticles.add(new Particle(startX, startY, dx, dy, frame, size, 25.0D));
      }
   }

   /**
    * The points value, stored in the particle's type, rises from the cell centre for 1 s (10 units
    * at 10 per second).
    */
   private void spawnFloatingNumber(int column, int row, int value) {
      int x = (int) ((column * 2 + 1) * this.cellSize / 2.0F);
      int y = (int) (this.boardTop + (row * 2 + 1) * this.cellSize / 2.0F);
      this.floatingNumbers.add(new Particle(x, y, 0, 0, value, 0, 10.0D));
   }

   /**
    * A beam over a column (direction 0) or a row (1) for 0.3 s; column and row stay cell indices,
    * and drawLightFlashes turns them into pixels.
    */
   private void spawnLightFlash(int column, int row, int direction) {
      this.lightFlashes.add(new Particle(column, row, 0, 0, direction, 0, 3.0D));
   }

   /**
    * Adds effect particles by type: 0 to 2 chain-size banners, 3 the pass image, 4 to 6 a large
    * star flying to top-bar slot type - 4, 7 to 9 sparkles at that slot, 10 to 12 sparkles over
    * the result dialog's big star type - 10, and 13 a time bonus. Only type 13 reads x and y, as a
    * cell.
    */
   private void spawnEffect(int x, int y, int type) {
      if (type <= 2 && type >= 0) {
         this.effects.add(new Particle(0, 0, 0, 0, type, 0, 18.0D));
      } else if (type == 3) {
         this.effects.add(new Particle(0, 0, 0, 0, type, 0, 18.0D));
      } else if (type >= 4 && type <= 6) {
         // In sequence modes the first star's flight lasts 18 units (1.8 s), otherwise 30. The
         // slot, stored in dx and dy, is 1.5 star widths per step, e.g. type 5 aims 2.5 star
         // widths from the left.
         int life = GameContext.getMode() <= 2 && type == 4 ? 18 : 30;
         int targetX = this.starEmpty.getRegionWidth() + this.starEmpty.getRegionWidth() * (type - 4) * 3 / 2;
         int targetY = this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight();
         this.effects.add(new Particle(0, 0, targetX, targetY, type, 0, life));
      } else if (type >= 7 && type <= 9) {
         // Twenty sparkles spread up to a thirtieth of the width around the slot, each living 0.4
         // to 2 s.
         int spread = this.screenWidth / 30;
         int starWidth = this.starEmpty.getRegionWidth();
         int originX = this.starEmpty.getRegionWidth() * (type - 7) * 3 / 2 + starWidth;
         int top = this.screenHeight * 30 / 1280;
         int originY = this.topBar.getRegionHeight() + top;

         for (int n = 0; n < 20; ++n) {
            int life = MathUtils.random(4, 20);
            int frame = MathUtils.random(0, 3);
            int dx = MathUtils.random(-spread, spread);
            int dy = MathUtils.random(-spread, spread);
            this.effects.add(new Particle(originX, originY, dx, dy, 7, frame, life));
         }
      } else if (type >= 10 && type <= 12) {
         int starsX = this.screenWidth / 2 - this.bigStarEmpty.getRegionWidth() * 2;
         // Uses boardTop, where the dialog rests, with each sparkle placed somewhere over the
         // star's own square.
         int originY = this.dialogBg.getRegionHeight() / 5 + this.boardTop;
         int originX = (type - 10) * 3 * this.bigStarEmpty.getRegionWidth() / 2 + starsX;
         int starWidth = this.bigStarEmpty.getRegionWidth();

         for (int n = 0; n < 15; ++n) {
            int life = MathUtils.random(4, 10);
            int frame = MathUtils.random(0, 3);
            int dx = MathUtils.random(0, starWidth);
            int dy = MathUtils.random(0, starWidth);
            this.effects.add(new Particle(originX, originY, dx, dy, 8, frame, life));
         }
      } else if (type == 13) {
         // Two particles: type 9 draws the rising icon at the cell, and type 10 is the 0.5 s timer
         // that feeds bonusPending.
         this.effects.add(new Particle(x, y, 0, 0, 9, 0, 20.0D));
         this.effects.add(new Particle(0, 0, 0, 0, 10, 0, 5.0D));
         int spread = this.screenWidth / 60;
         // Sparkles mark where the bar will end after ten more seconds, e.g. with 50 s left they
         // sit at 60/90 of the fill width from the bar's left edge.
         int seconds = (int) (this.countdown + 10.0D);
         int clamped = seconds > 90 ? 90 : seconds;
         int barX = this.screenWidth / 2 - this.progressBg.getRegionWidth() / 2;
         int originX = clamped * this.progressFill.getWidth() / 90 + barX - 5;
         int originY = this.boardTop - this.progressBg.getRegionHeight() / 2 - 5;

         for (int n = 0; n < 20; ++n) {
            int life = MathUtils.random(6, 20);
            int frame = MathUtils.random(0, 3);
            int dx = MathUtils.random(-spread, spread);
            int dy = MathUtils.random(-spread, spread);
            this.effects.add(new Particle(originX, originY, dx, dy, 7, frame, life));
         }
      }
   }

   /**
    * Draws every effect by type and applies pending bonus time. Type 4 to 6 stars are drawn only
    * on stage maps, and sparkles (types 7 and 8) appear only in their last 4 life units.
    */
   private void drawEffects() {
      for (int i = this.effects.size() - 1; i >= 0; --i) {
         if (this.effects.get(i).type <= 2 && this.effects.get(i).type >= 0) {
            // Banners fade out over their last 6 units (0.6 s).
            float alpha = (float) this.effects.get(i).life / 6.0F;
            if (alpha > 1.0F) {
               alpha = 1.0F;
            }

            this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, alpha));
            float scale;
            // Scale pulses twice, peaking at 1.25 at life 15 and 9, then grows to 1.5 as life
            // reaches 0. E.g. life 13 gives (3 - 2) / 12 + 1 ≈ 1.08.
            if (this.effects.get(i).life >= 12.0D) {
               scale = (3.0F - Math.abs((float) this.effects.get(i).life - 15.0F)) / 12.0F + 1.0F;
            } else if (this.effects.get(i).life >= 6.0D) {
               scale = (3.0F - Math.abs((float) this.effects.get(i).life - 9.0F)) / 12.0F + 1.0F;
            } else {
               scale = (6.0F - (float) this.effects.get(i).life) / 12.0F + 1.0F;
            }

            float x = this.screenWidth / 2 - this.effectFrames[this.effects.get(i).type].getRegionWidth() * scale / 2.0F;
            // Centred two cells above the board top.
            float y = this.boardTop - this.screenWidth / 7 * 2 - this.effectFrames[this.effects.get(i).type].getRegionHeight() * scale / 2.0F;
            this.batch.draw(this.effectFrames[this.effects.get(i).type], (int) x, (int) y,
                  (int) (this.effectFrames[this.effects.get(i).type].getRegionWidth() * scale),
                  (int) (this.effectFrames[this.effects.get(i).type].getRegionHeight() * scale));
         } else if (this.effects.get(i).type == 3) {
            float x;
            float scale;
            float y;
            // In sequence modes the pass image slides from the board centre to the top-left star
            // slot, halving in size as progress goes from 1 to 0. On stage maps it rises 20 px per
            // unit and fades over its last 9 units.
            if (GameContext.getMode() <= 2) {
               float progress = (float) this.effects.get(i).life / 18.0F;
               x = (int) ((this.screenWidth / 2 - this.effectFrames[this.effects.get(i).type].getRegionWidth() / 2) * progress);
               y = (int) ((this.boardTop + this.screenWidth / 7 * 3) * progress + (1.0F - progress) * (this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight()));
               this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, 1.0F));
               scale = progress / 2.0F + 0.5F;
            } else {
               x = this.screenWidth / 2 - this.effectFrames[this.effects.get(i).type].getRegionWidth() / 2;
               y = this.boardTop + this.screenWidth / 7 * 3 - (float) (18.0D - this.effects.get(i).life) * 20.0F;
               float alpha = (float) (this.effects.get(i).life / 9.0D);
               if (alpha >= 1.0F) {
                  alpha = 1.0F;
               }

               this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, alpha));
               scale = 1.0F;
            }

            this.batch.draw(this.effectFrames[this.effects.get(i).type], (int) x, (int) y,
                  this.effectFrames[this.effects.get(i).type].getRegionWidth() * scale,
                  this.effectFrames[this.effects.get(i).type].getRegionHeight() * scale);
         } else if (this.effects.get(i).type <= 6 && this.effects.get(i).type >= 4 && GameContext.getMode() > 2) {
            float x;
            float scale;
            float y;
            // From 30 down to 15 units the star sits at the board centre, shrinking from 2x to 1x
            // while alpha rises from 0 to 1.
            if (this.effects.get(i).life >= 15.0D) {
               scale = (float) this.effects.get(i).life / 15.0F;
               this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, 2.0F - scale));
               x = this.screenWidth / 2 - this.effectFrames[4].getRegionWidth() * scale / 2.0F;
               y = this.boardTop + this.screenWidth / 7 * 3 - this.effectFrames[4].getRegionHeight() * scale / 2.0F;
            } else {
               // the big star flies to its slot in the top bar
               float starWidth = this.starEmpty.getRegionWidth();
               float superWidth = this.effectFrames[4].getRegionWidth();
               float progress = (float) this.effects.get(i).life / 15.0F;
               this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, 1.0F));
               // Below 15 units it moves and shrinks linearly toward the slot, ending at the small
               // star's size. E.g. at life 7.5 the scale is 0.5 + 0.5 * starWidth / superWidth.
               scale = progress + starWidth / superWidth * (1.0F - progress);
               x = (this.screenWidth / 2 - this.effectFrames[4].getRegionWidth() * scale / 2.0F) * progress
                     + (this.effects.get(i).dx - starWidth / 2.0F) * (1.0F - progress);
               float startY = (this.boardTop + this.screenWidth / 7 * 3 - this.effectFrames[4].getRegionHeight() * scale / 2.0F) * progress;
               y = (this.effects.get(i).dy - starWidth / 2.0F) * (1.0F - progress) + startY;
            }

            // Spins 30 degrees per life unit about its own centre.
            float rotation = (float) (this.effects.get(i).life * 30.0D);
            this.batch.draw(this.effectFrames[4], (int) x, (int) y, (int) (this.effectFrames[4].getRegionWidth() * scale) / 2,
                  (int) (this.effectFrames[4].getRegionHeight() * scale) / 2, (int) (this.effectFrames[4].getRegionWidth() * scale),
                  (int) (scale * this.effectFrames[4].getRegionHeight()), 1.0F, 1.0F, rotation);
         } else if (this.effects.get(i).type != 7 && this.effects.get(i).type != 8) {
            if (this.effects.get(i).type == 9) {
               int iconWidth = this.addTimeIcon.getRegionWidth();
               int iconHeight = this.addTimeIcon.getRegionHeight();
               int cell = this.screenWidth / 7;
               float x = this.effects.get(i).x * cell + cell / 2 - iconWidth / 2;
               // The icon rises 10 px per life unit from its cell centre and fades over its last 9
               // units.
               float y = (int) ((float) (this.effects.get(i).y * cell + this.boardTop + cell / 2 - iconHeight / 2)
                     - (20.0D - this.effects.get(i).life) * 10.0D);
               float alpha = (float) (this.effects.get(i).life / 9.0D);
               if (alpha >= 1.0F) {
                  alpha = 1.0F;
               }

               this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, alpha));
               this.batch.draw(this.addTimeIcon, (int) x, (int) y);
            } else if (this.effects.get(i).type == 10) {
               // Moves the time accrued in update into the clock each frame, capped at 90 s.
               this.countdown += this.bonusPending;
               if (this.countdown > 90.0D) {
                  this.countdown = 90.0D;
               }

               this.bonusPending = 0.0D;
            }
         } else if (this.effects.get(i).life <= 4.0D) {
            // Sparkles fade in from life 4 to 2, then shrink to nothing by 0, drawn centred on
            // origin plus offset.
            float alpha = this.effects.get(i).life > 2.0D ? (float) (Math.abs(4.0D - this.effects.get(i).life) / 2.0D) : 1.0F;
            this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, alpha));
            float scale;
            if (this.effects.get(i).life <= 2.0D) {
               scale = (float) (this.effects.get(i).life / 2.0D);
            } else {
               scale = 1.0F;
            }

            int frameWidth = this.effectFrames[this.effects.get(i).param + 5].getRegionWidth();
            int originX = this.effects.get(i).x;
            float x = this.effects.get(i).dx + originX - frameWidth * scale / 2.0F;
            int originY = this.effects.get(i).y;
            float y = this.effects.get(i).dy + originY - frameWidth * scale / 2.0F;
            this.batch.draw(this.effectFrames[this.effects.get(i).param + 5], (int) x, (int) y, (int) (frameWidth * scale),
                  (int) (scale * frameWidth));
         }
      }

      this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, 1.0F));
   }

   /**
    * Draws each live beam. Length and thickness peak at life 1.5, midway through the 3-unit life.
    */
   private void drawLightFlashes() {
      int lightWidth = this.light0Region.getRegionWidth();
      int cell = this.screenWidth / 7;
      this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, 1.0F));

      for (int i = this.lightFlashes.size() - 1; i >= 0; --i) {
         if (!(this.lightFlashes.get(i).life <= 0.0D)) {
            // E.g. at 720 wide a beam is 720 * 4 / 2.5 = 1152 px long at the peak and 720 px at
            // either end, while thickness goes from 2 to 4 light widths.
            int length = (int) (this.screenWidth * (4.0D - Math.abs(1.5D - this.lightFlashes.get(i).life)) / 2.5D);
            int centerX = this.lightFlashes.get(i).x * cell + cell / 2;
            int centerY = this.lightFlashes.get(i).y * cell + this.boardTop + cell / 2;
            int thickness = (int) ((6.0D - Math.abs(1.5D - this.lightFlashes.get(i).life) * 2.0D) * lightWidth / 1.5D);
            if (this.lightFlashes.get(i).type == 0) {
               // Vertical beams are centred on the board's middle and on the cell's column.
               int top = this.boardTop + this.screenWidth / 2 - length / 2;
               this.batch.draw(this.light0Region, centerX - thickness / 2, top, thickness, length);
            } else {
               // Horizontal beams are centred across the screen, with their top edge on the cell's
               // centre line.
               int left = this.screenWidth / 2 - length / 2;
               this.batch.draw(this.light1Region, left, centerY, length, thickness);
            }
         }
      }
   }

   /**
    * Draws the play screen: header bars, progress bar, top-bar numbers and stars, the 7 by 7 cells
    * with their gems and animations, then bursts, floating points, effects and beams on top. It
    * also advances animTick and each cell's shake, so it is meant to run once per frame.
    */
   private void drawBoard() {
      int target = 0;
      if (GameContext.getMode() <= 2) {
         // Keeps the level within the 90 that targetScores covers in sequence modes.
         if (this.currentLevel >= 90) {
            this.currentLevel = 89;
         }

         for (int level = 0; level <= this.currentLevel; ++level) {
            if (level >= 90) {
               break;
            }

            target += DiamondLink.targetScores[level / 30][level % 30] * (level / 30 + 1);
         }
      } else {
         int set = GameContext.getMode() - 3;
         // On stage maps the target is the one stage's own value.
         target = DiamondLink.targetScores[set % 3][this.currentLevel % 30];
      }

      this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, 1.0F));
      this.batch.draw(this.gameCenterBar, 0.0F, this.boardTop - this.gameCenterBar.getRegionHeight());
      this.batch.draw(this.progressBg, this.screenWidth / 2 - this.progressBg.getRegionWidth() / 2,
            this.boardTop - this.progressBg.getRegionHeight() / 2 - this.gameCenterBar.getRegionHeight() * 22 / 162);
      // Draws only the left part of the fill texture, scaled by the time left, e.g. 45 s shows
      // half.
      this.batch.draw(this.progressFill, this.screenWidth / 2 - this.progressBg.getRegionWidth() / 2,
            this.boardTop - this.progressBg.getRegionHeight() / 2 - this.gameCenterBar.getRegionHeight() * 22 / 162, 0, 0,
            (int) (this.progressFill.getWidth() * this.countdown / 90.0D), this.progressFill.getHeight());
      this.batch.draw(this.adBanner, 0.0F, this.boardTop + this.screenWidth, this.screenWidth, this.adBanner.getRegionHeight());
      this.batch.draw(this.topBar, 0.0F, this.screenHeight * 20 / 1280);
      // Level, target and score are centred at 140, 380 and 620 of a 720-wide reference.
      int numberY = this.screenHeight * 20 / 1280 + this.topBar.getRegionHeight() * 72 / 110;
      this.drawNumber(this.currentLevel + 1, this.screenWidth * 140 / 720, numberY);
      this.drawNumber(target, this.screenWidth * 380 / 720, numberY);
      this.drawNumber(this.score, this.screenWidth * 620 / 720, numberY);
      // Sequence modes show one star image once the first star has landed; stage maps show three
      // slots.
      if (GameContext.getMode() <= 2) {
         if (this.starStates[0] == 2) {
            this.batch.draw(this.effectFrames[3], 0.0F, this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight(),
                  this.effectFrames[3].getRegionWidth() / 2, this.effectFrames[3].getRegionHeight() / 2);
         }
      } else {
         for (int n = 0; n < 3; ++n) {
            int starX = this.starEmpty.getRegionWidth() / 2 + this.starEmpty.getRegionWidth() * n * 3 / 2;
            if (this.starStates[n] == 2) {
               this.batch.draw(this.starFilled, starX, this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight());
            } else {
               this.batch.draw(this.starEmpty, starX, this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight());
            }
         }
      }

      // Wraps at 360 so it also serves as degrees for the halo rotation.
      this.animTick = (this.animTick + 1) % 360;
      // Counting every cell, empty ones too, alternates the two backgrounds. With 7 cells per
      // column (an odd number) the parity shifts from column to column, giving a checkerboard.
      int cellIndex = 0;

      for (int column = 0; column < 7; ++column) {
         for (int row = 0; row < 7; ++row) {
            // A cell emptied by a chain stays empty until the fall; the gems below it are drawn.
            if (this.board.getCell(column, row) == null) {
               ++cellIndex;
               continue;
            }

            int color = this.board.getCell(column, row).getColor();
            int special = this.board.getCell(column, row).special;
            float x = this.screenWidth * column / 7;
            float y = this.boardTop + this.screenWidth * row / 7;
            ++cellIndex;
            this.batch.draw(this.cellBackgrounds[cellIndex % 2], x, y, this.screenWidth / 7, this.screenWidth / 7);
            // During the opening drop each gem moves from fromRow down dropRows cells over 1.6 s;
            // during Wait, and for falling gems in FallingGems, the same is done over 0.3 s.
            if (this.state == State.InitialGems) {
               y = Animation.interpolate(this.phaseTime, this.boardTop + this.board.getCells()[column][row].fromRow * this.screenWidth / 7,
                     this.board.getCells()[column][row].dropRows * this.screenWidth / 7, this.initialDuration);
            } else if (this.state != State.Wait && (this.state != State.FallingGems || !this.board.getCell(column, row).falling)) {
               if (this.state == State.DisappearingGems) {
                  this.matcher.add(new Particle(column, row));
               }
            } else {
               y = Animation.interpolate(this.phaseTime, this.boardTop + this.board.getCells()[column][row].fromRow * this.screenWidth / 7,
                     this.board.getCells()[column][row].dropRows * this.screenWidth / 7, this.duration);
            }

            TextureRegion gem;
            TextureRegion overlay;
            if (special != 0) {
               // Specials 1 and 8 keep the plain gem and add an overlay: the first breaking frame
               // for 1, the time icon for 8.
               if (special == 1 || special == 8) {
                  gem = this.gemSprites[0][color - 1];
                  if (special == 1) {
                     overlay = this.freezeFrames[0];
                  } else {
                     overlay = this.timeIcon;
                  }
               } else if (special == 32) {
                  gem = this.magicIcon;
                  overlay = null;
               } else if ((special & 0x16) != 0) {
                  // line clearing gems pulse with a rotating halo
                  int kind = special == 2 ? 1 : special == 4 ? 2 : special == 16 ? 3 : 0;
                  gem = this.gemSprites[kind][color - 1];
                  if (this.animTick < 0) {
                     this.animTick = 0;
                  }

                  float rotation = this.animTick % 360;
                  // The halo grows from 1 to 1.25 icon widths and back every 60 ticks: tick 30
                  // gives 1, tick 0 or 60 gives 1.25.
                  int haloSize = (int) ((1.0F + Math.abs(this.animTick % 60 - 30) / 120.0F) * this.actionIcon.getRegionWidth());
                  this.batch.draw(this.actionIcon, this.cellSize / 2.0F + x - haloSize / 2, this.cellSize / 2.0F + y - haloSize / 2, haloSize / 2,
                        haloSize / 2, haloSize, haloSize, 1.0F, 1.0F, rotation);
                  overlay = null;
               } else {
                  gem = this.gemSprites[0][color - 1];
                  overlay = null;
               }
            } else {
               gem = this.gemSprites[0][color - 1];
               overlay = null;
            }

            // Shake is set to 30 when a chain hits a special-1 cell. The cell shows breaking
            // frames by the shake left and jitters by shake % 6 - 3 px; losing 3 per frame, it
            // lasts 10 frames.
            if (this.board.getCells()[column][row].shake > 0) {
               if (this.board.getCells()[column][row].shake > 20) {
                  this.batch.draw(this.freezeFrames[0], this.cellSize / 2.0F + x - this.freezeFrames[0].getRegionWidth() / 2,
                        this.cellSize / 2.0F + y - this.freezeFrames[0].getRegionHeight() / 2);
               } else if (this.board.getCells()[column][row].shake > 10) {
                  this.batch.draw(this.freezeFrames[1], this.cellSize / 2.0F + x - this.freezeFrames[0].getRegionWidth() / 2,
                        this.cellSize / 2.0F + y - this.freezeFrames[0].getRegionHeight() / 2);
               } else {
                  this.batch.draw(this.freezeFrames[2], this.cellSize / 2.0F + x - this.freezeFrames[0].getRegionWidth() / 2,
                        this.cellSize / 2.0F + y - this.freezeFrames[0].getRegionHeight() / 2);
               }

               y = this.board.getCells()[column][row].shake % 6 + y - 3.0F;
               x = this.board.getCells()[column][row].shake % 6 + x - 3.0F;
               if (this.board.getCells()[column][row].shake > 3) {
                  this.board.getCells()[column][row].shake -= 3;
               } else {
                  this.board.getCells()[column][row].shake = 0;
               }
            }

            if (gem != null) {
               this.batch.draw(gem, this.cellSize / 2.0F + x - gem.getRegionWidth() / 2, this.cellSize / 2.0F + y - gem.getRegionHeight() / 2);
            }

            if (overlay != null) {
               this.batch.draw(overlay, this.cellSize / 2.0F + x - overlay.getRegionWidth() / 2, this.cellSize / 2.0F + y - overlay.getRegionHeight() / 2);
            }

            // Selected cells get the ring, centred on the cell.
            if (this.board.getCell(column, row).isSelected()) {
               this.batch.draw(this.selectionRing, x + this.cellSize / 2.0F - this.selectionRing.getRegionWidth() / 2,
                     this.cellSize / 2.0F + y - this.selectionRing.getRegionWidth() / 2);
            }
         }
      }

      for (int i = this.burstParticles.size() - 1; i >= 0; --i) {
         int frame = this.burstParticles.get(i).type;
         float width = this.starBurstFrames[0].getRegionWidth();
         // Bursts shrink with life like the chips, and param from 1 to 5 scales them between 0.6
         // and 1.0 of that size.
         float base = (float) (this.burstParticles.get(i).life + 15.0D) * width / 40.0F;
         float size = (this.burstParticles.get(i).param + 5) * base / 10.0F;
         this.batch.setColor(1.0F, 1.0F, 1.0F, (float) (this.burstParticles.get(i).life + 5.0D) / 30.0F);
         double elapsed = (25.0D - this.burstParticles.get(i).life) / 2.0D;
         if (elapsed < 0.0D) {
            elapsed = 0.0D;
         }

         // Displacement is elapsed * (1 + elapsed) times the velocity, so bursts speed up as they
         // spread. elapsed runs at half the life rate, e.g. life 15 gives elapsed 5 and an offset
         // of 30 * dx.
         int x = (int) (this.burstParticles.get(i).x + (1.0D + elapsed) * elapsed * this.burstParticles.get(i).dx);
         double startY = this.burstParticles.get(i).y;
         int y = (int) (elapsed * (1.0D + elapsed) * this.burstParticles.get(i).dy + startY);
         this.batch.draw(this.starBurstFrames[frame % 5], x, y, size, size);
         if (this.burstParticles.get(i).life <= 0.0D) {
            this.burstParticles.remove(i);
         }
      }

      this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, 1.0F));
      if (this.floatingNumbers.size() != 0) {
         // All floating numbers share the first one's fade, over its last 5 units.
         float alpha = (float) this.floatingNumbers.get(0).life / 5.0F;
         float clamped = alpha > 1.0F ? 1.0F : alpha;
         this.batch.setColor(new Color(1.0F, 1.0F, 1.0F, clamped));

         for (int i = this.floatingNumbers.size() - 1; i >= 0; --i) {
            int centerX = this.floatingNumbers.get(i).x;
            // Rises 15 px per life unit above the cell centre.
            int centerY = (int) (this.floatingNumbers.get(i).y - 15.0D * (10.0D - this.floatingNumbers.get(i).life));
            String text = "" + this.floatingNumbers.get(i).type;
            int y = centerY - this.digitsSmall[0].getRegionHeight() / 2;
            // The width includes glyph 10, drawn before the digits, so the whole string is
            // centred.
            int x = centerX - this.digitsSmall[0].getRegionWidth() / 2 * (text.length() + 1);
            this.batch.draw(this.digitsSmall[10], x, y);
            int digitX = this.digitsSmall[10].getRegionWidth() + x;

            for (int n = 0; n < text.length(); ++n) {
               int digit = text.charAt(n) - '0';
               if (digit > 9) {
                  digit = 0;
               }

               this.batch.draw(this.digitsSmall[digit], digitX, y);
               digitX += this.digitsSmall[digit].getRegionWidth();
            }
         }
      }

      this.drawEffects();
      this.drawLightFlashes();
   }

   /**
    * Clears per-game counters, stars, the scratch mask, twinkles and the chain, then builds a new
    * board. Sequence modes also go back to the first level; stage maps keep the chosen stage.
    */
   private void resetLevel() {
      this.phaseTime = 0.0D;
      this.bonusPending = 0.0D;
      this.score = 0;
      this.pressedButton = -1;
      this.hoverButton = -1;

      for (int n = 0; n < 3; ++n) {
         this.starStates[n] = 0;
      }

      for (int column = 0; column < 7; ++column) {
         for (int row = 0; row < 7; ++row) {
            this.clearMask[column][row] = 0;
         }
      }

      this.twinkles = new ArrayList<>();
      this.selectionPath.clear();
      if (GameContext.getMode() <= 2) {
         this.currentLevel = 0;
      }

      this.startLevel();
   }

   /**
    * Unflags every cell and empties the chain, skipping empty cells.
    */
   private void clearSelection() {
      for (int column = 0; column < 7; ++column) {
         for (int row = 0; row < 7; ++row) {
            if (this.board.getCell(column, row) != null) {
               this.board.getCell(column, row).setSelected(false);
            }
         }
      }

      this.selectionPath.clear();
   }

   /**
    * Scores the chain in selectionPath. A chain with a wild gem clears every gem of its colour;
    * any other chain clears its own cells plus the rows and columns its line-clearing gems cover.
    * Each removed gem scores the same amount, chosen from the total count. Stars are then checked
    * and play moves to DisappearingGems. In every case the chain and the wild flag are cleared.
    */
   private void resolveSelection() {
      boolean timeAdded;
      boolean iceBroken;
      // a chain needs three gems, or two when one of them is a magic gem
      if (this.selectionPath.size() > 1 && (this.selectionPath.size() != 2
            || this.board.getCell(this.selectionPath.get(0).x, this.selectionPath.get(0).y).special == 32
            || this.board.getCell(this.selectionPath.get(1).x, this.selectionPath.get(1).y).special == 32)) {
         if (GameContext.isSoundOn()) {
            this.soundClear.play();
         }

         if (this.wildUsed) {
            // a wild gem clears every gem of the chain's colour
            int firstX = this.selectionPath.get(0).x;
            int firstY = this.selectionPath.get(0).y;
            // The chain's colour is the first gem's, or the second's when the first is the wild
            // gem.
            int color = this.board.getCell(firstX, firstY).getColor();
            if (color == 6) {
               int secondX = this.selectionPath.get(1).x;
               int secondY = this.selectionPath.get(1).y;
               color = this.board.getCell(secondX, secondY).getColor();
            }

            int count = 0;

            for (int column = 0; column < 7; ++column) {
               for (int row = 0; row < 7; ++row) {
                  // The count skips special-1 cells, which are not removed.
                  if (this.board.getCell(column, row).special != 1 && (color == this.board.getCell(column, row).getColor() || this.board.getCell(column, row).isSelected())) {
                     ++count;
                  }
               }
            }

            // Banners for large clears: 10 to 13 cells show banner 0, 14 to 17 banner 1, 18 or
            // more banner 2. Fewer than 10 show none, because integer division makes (count - 6) /
            // 4 zero or below.
            int praise = (count - 6) / 4;
            if (praise > 0) {
               if (praise > 3) {
                  praise = 3;
               }

               --praise;
               this.spawnEffect(0, 0, praise);
               if (GameContext.isSoundOn()) {
                  this.soundGood.play();
               }
            }

            int points;
            // Points per removed gem: 18 or more cells 100, 14 to 17 50, 10 to 13 30, 6 to 9 20,
            // otherwise 10. E.g. 12 removed gems score 12 * 30 = 360.
            if (count >= 18) {
               points = 100;
            } else if (count >= 14) {
               points = 50;
            } else if (count >= 10) {
               points = 30;
            } else if (count >= 6) {
               points = 20;
            } else {
               points = 10;
            }

            timeAdded = false;
            iceBroken = false;

            for (int column = 0; column < 7; ++column) {
               for (int row = 0; row < 7; ++row) {
                  // Special-1 cells lose their special and start shaking but stay on the board for
                  // a later chain; special-8 cells also start a time bonus.
                  if (color == this.board.getCell(column, row).getColor() || this.board.getCell(column, row).isSelected()) {
                     this.board.getCell(column, row).setSelected(false);
                     this.board.getCell(column, row).setTimer(0.0F);
                     if (this.board.getCell(column, row).special == 8) {
                        this.spawnEffect(column, row, 13);
                        timeAdded = true;
                     }

                     if (this.board.getCell(column, row).special == 1) {
                        this.board.getCells()[column][row].shake = 30;
                        this.board.getCell(column, row).special = 0;
                        iceBroken = true;
                     } else {
                        this.board.removeGem(column, row);
                        this.spawnBurst(column, row);
                        this.spawnFloatingNumber(column, row, points);
                        this.score += points;
                     }
                  }
               }
            }
         } else {
            for (int column = 0; column < 7; ++column) {
               for (int row = 0; row < 7; ++row) {
                  this.clearMask[column][row] = 0;
               }
            }

            boolean lineCleared = false;

            for (int n = 0; n < this.selectionPath.size(); ++n) {
               int pathX = this.selectionPath.get(n).x;
               int pathY = this.selectionPath.get(n).y;
               this.clearMask[pathX][pathY] = 1;
               // Special 2 adds the gem's column to the mask, 4 its row and 16 both, with a beam
               // for each line.
               if (this.board.getCell(pathX, pathY).special == 2 || this.board.getCell(pathX, pathY).special == 16) {
                  for (int k = 0; k < 7; ++k) {
                     this.clearMask[pathX][k] = 1;
                  }

                  this.spawnLightFlash(pathX, pathY, 0);
                  lineCleared = true;
               }

               if (this.board.getCell(pathX, pathY).special == 4 || this.board.getCell(pathX, pathY).special == 16) {
                  for (int k = 0; k < 7; ++k) {
                     this.clearMask[k][pathY] = 1;
                  }

                  this.spawnLightFlash(pathX, pathY, 1);
                  lineCleared = true;
               }

               if (lineCleared && GameContext.isSoundOn()) {
                  this.soundPop.play();
               }
            }

            int count = 0;

            // The count includes every masked cell, special-1 cells too, so it sets both the
            // banner and the points per gem.
            for (int column = 0; column < 7; ++column) {
               for (int row = 0; row < 7; ++row) {
                  if (this.clearMask[column][row] == 1) {
                     ++count;
                  }
               }
            }

            int praise = (count - 6) / 4;
            if (praise > 0) {
               if (praise > 3) {
                  praise = 3;
               }

               --praise;
               this.spawnEffect(0, 0, praise);
               if (GameContext.isSoundOn()) {
                  this.soundGood.play();
               }
            }

            int points;
            if (count >= 18) {
               points = 100;
            } else if (count >= 14) {
               points = 50;
            } else if (count >= 10) {
               points = 30;
            } else if (count >= 6) {
               points = 20;
            } else {
               points = 10;
            }

            timeAdded = false;
            iceBroken = false;

            for (int column = 0; column < 7; ++column) {
               for (int row = 0; row < 7; ++row) {
                  if (this.clearMask[column][row] == 1) {
                     if (this.board.getCell(column, row).special == 8) {
                        this.spawnEffect(column, row, 13);
                        timeAdded = true;
                     }

                     if (this.board.getCell(column, row).special == 1) {
                        this.board.getCells()[column][row].shake = 30;
                        this.board.getCell(column, row).special = 0;
                        iceBroken = true;
                     } else {
                        // The flag is cleared before removal so no selected state is left on the
                        // cell.
                        this.board.getCell(column, row).setSelected(false);
                        this.board.removeGem(column, row);
                        this.score += points;
                        this.spawnBurst(column, row);
                        this.spawnFloatingNumber(column, row, points);
                     }
                  }
               }
            }
         }

         // Sequence modes award only the first star, against the cumulative target (reaching it is
         // enough here). The star flight and the pass image start together.
         if (GameContext.getMode() <= 2) {
            int target = 0;

            for (int level = 0; level <= this.currentLevel && level < 90; ++level) {
               target += DiamondLink.targetScores[level / 30][level % 30] * (level / 30 + 1);
            }

            if (this.score >= target && this.starStates[0] == 0) {
               this.starStates[0] = 1;
               this.spawnEffect(0, 0, 3);
               this.spawnEffect(0, 0, 4);
               if (GameContext.isSoundOn()) {
                  this.soundWin.play();
               }
            }
         } else {
            // Stage maps give one star for each multiple of the stage target: 1x, 2x and 3x. Each
            // is awarded once per game and only ever raises the saved best, e.g. target 1000 and
            // score 2100 give two stars.
            int set = GameContext.getMode() - 3;
            int index = (set < 0 ? 0 : set) % 3;
            if (this.score >= DiamondLink.targetScores[index][this.currentLevel] && this.starStates[0] == 0) {
               this.starStates[0] = 1;
               this.spawnEffect(0, 0, 3);
               this.spawnEffect(0, 0, 4);
               if (GameContext.isSoundOn()) {
                  this.soundWin.play();
               }

               if (this.stageStars[index][this.currentLevel] <= 0) {
                  this.stageStars[index][this.currentLevel] = 1;
               }
            }

            if (this.score >= DiamondLink.targetScores[index][this.currentLevel] * 2 && this.starStates[1] == 0) {
               if (GameContext.isSoundOn()) {
                  this.soundWin.play();
               }

               this.starStates[1] = 1;
               this.spawnEffect(0, 0, 5);
               if (this.stageStars[index][this.currentLevel] < 2) {
                  this.stageStars[index][this.currentLevel] = 2;
               }
            }

            if (this.score >= DiamondLink.targetScores[index][this.currentLevel] * 3 && this.starStates[2] == 0) {
               if (GameContext.isSoundOn()) {
                  this.soundWin.play();
               }

               this.starStates[2] = 1;
               this.spawnEffect(0, 0, 6);
               if (this.stageStars[index][this.currentLevel] < 3) {
                  this.stageStars[index][this.currentLevel] = 3;
               }
            }
         }

         // update now waits 0.3 s before dropping the remaining gems.
         this.pressedButton = -1;
         this.phaseTime = 0.0D;
         this.state = State.DisappearingGems;
      } else {
         timeAdded = false;
         iceBroken = false;
      }

      // Each sound plays once, however many cells set its flag.
      if (GameContext.isSoundOn() && iceBroken) {
         this.soundBroken.play();
      }

      if (GameContext.isSoundOn() && timeAdded) {
         this.soundAddTime.play();
      }

      this.wildUsed = false;
      this.selectionPath.clear();
   }

   /**
    * Draws the stage map: two spinning sun images, the panel, and 30 cards in 5 columns by 6 rows,
    * each showing its number and up to three lit stars, or a lock. Under a stage dialog the map is
    * dimmed and the suns stop turning.
    */
   private void drawSceneSelect() {
      int set = GameContext.getMode() - 3;
      if (set < 0) {
         set = 0;
      }

      int sunSize = this.turnSun.getRegionWidth();
      if (this.state != State.SpecialShow) {
         // Frozen in SpecialShow so the background holds still under the dialog.
         ++this.animTick;
      }

      float angle = this.animTick % 360;
      // One sun hangs over the top-left and one under the bottom-right edge, both turning by
      // animTick degrees.
      this.batch.draw(this.turnSun, this.screenWidth / 5 - sunSize / 2, -sunSize * 2 / 5, sunSize / 2, sunSize / 2, sunSize, sunSize, 1.0F, 1.0F, angle);
      this.batch.draw(this.turnSun, this.screenWidth * 4 / 5 - sunSize / 2, this.screenHeight - sunSize * 3 / 5, sunSize / 2, sunSize / 2, sunSize, sunSize, 1.0F,
            1.0F, angle);
      this.batch.draw(this.stageContentBg, this.screenWidth / 2 - this.stageContentBg.getRegionWidth() / 2, this.screenHeight / 2 - this.stageContentBg.getRegionHeight() / 2);
      int gapX = (this.stageContentBg.getRegionWidth() * 617 / 678 - this.stageCardBg.getRegionWidth() * 5) / 6;
      int gapY = (this.stageContentBg.getRegionHeight() * 775 / 945 - this.stageCardBg.getRegionHeight() * 6) / 7;
      int cardX = this.screenWidth / 2 - this.stageContentBg.getRegionWidth() / 2 + this.stageContentBg.getRegionWidth() * 30 / 678 + gapX;
      int cardY = this.screenHeight / 2 - this.stageContentBg.getRegionHeight() / 2 + this.stageContentBg.getRegionHeight() * 141 / 945 + gapY;

      for (int row = 0; row < 6; ++row) {
         for (int col = 0; col < 5; ++col) {
            // The first card is always unlocked and always shows 1.
            if (row == 0 && col == 0) {
               if (this.hoverButton == 0) {
                  this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
               } else {
                  this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
               }

               this.batch.draw(this.stageCardBg, cardX, cardY);
               int digitX = this.stageCardBg.getRegionWidth() / 2 + cardX - this.digitsGold[1].getRegionWidth() / 2;
               int digitY = cardY + (this.stageCardBg.getRegionHeight() - this.digitsGold[1].getRegionHeight() - this.starSmallDim.getRegionHeight()) / 3;
               this.batch.draw(this.digitsGold[1], digitX, digitY);
               int starX = this.stageCardBg.getRegionWidth() / 2 + cardX - this.starSmallDim.getRegionWidth() * 3 / 2;
               int belowDigits = this.digitsGold[0].getRegionHeight() + digitY;
               int starY = (this.stageCardBg.getRegionHeight() - this.digitsGold[1].getRegionHeight() - this.starSmallDim.getRegionHeight()) / 3 + belowDigits;

               for (int n = 0; n < 3; ++n) {
                  if (this.stageStars[set][0] > n) {
                     this.batch.draw(this.starSmallLit, starX, starY);
                  } else {
                     this.batch.draw(this.starSmallDim, starX, starY);
                  }

                  starX += this.starSmallDim.getRegionWidth();
               }

               this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            } else if (this.stageStars[set][row * 5 + col - 1] > 0) {
               // a stage unlocks once the previous one has a star
               int level = row * 5 + col + 1;
               // Hovered cards are drawn at 0.7 alpha.
               if (this.hoverButton == row * 5 + col) {
                  this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
               } else {
                  this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
               }

               this.batch.draw(this.stageCardBg, cardX, cardY);
               int digitX = this.stageCardBg.getRegionWidth() / 2 + cardX - this.digitsGold[1].getRegionWidth() / 2;
               int digitY = cardY + (this.stageCardBg.getRegionHeight() - this.digitsGold[1].getRegionHeight() - this.starSmallDim.getRegionHeight()) / 3;
               if (level >= 10) {
                  int tensX = digitX - this.digitsGold[1].getRegionWidth() / 2;
                  this.batch.draw(this.digitsGold[level / 10], tensX, digitY);
                  digitX = tensX + this.digitsGold[1].getRegionWidth();
               }

               this.batch.draw(this.digitsGold[level % 10], digitX, digitY);
               int starX = this.stageCardBg.getRegionWidth() / 2 + cardX - this.starSmallDim.getRegionWidth() * 3 / 2;
               int belowDigits = this.digitsGold[0].getRegionHeight() + digitY;
               int starY = (this.stageCardBg.getRegionHeight() - this.digitsGold[1].getRegionHeight() - this.starSmallDim.getRegionHeight()) / 3 + belowDigits;

               for (int n = 0; n < 3; ++n) {
                  // (level - 1) % 30 is this card's own index.
                  if (this.stageStars[set][(level - 1) % 30] > n) {
                     this.batch.draw(this.starSmallLit, starX, starY);
                  } else {
                     this.batch.draw(this.starSmallDim, starX, starY);
                  }

                  starX += this.starSmallDim.getRegionWidth();
               }

               this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            } else {
               this.batch.draw(this.stageCardBg, cardX, cardY);
               this.batch.draw(this.stageCardLock, this.stageCardBg.getRegionWidth() / 2 + cardX - this.stageCardLock.getRegionWidth() / 2,
                     this.stageCardBg.getRegionHeight() / 2 + cardY - this.stageCardLock.getRegionHeight() / 2);
            }

            cardX += this.stageCardBg.getRegionWidth() + gapX;
         }

         cardY += this.stageCardBg.getRegionHeight() + gapY;
         // Each row starts again at the grid's left edge.
         cardX = this.screenWidth / 2 - this.stageContentBg.getRegionWidth() / 2 + this.stageContentBg.getRegionWidth() * 30 / 678 + gapX;
      }

      if (this.state == State.SpecialShow) {
         this.batch.draw(this.disableOverlay, 0.0F, 0.0F, this.screenWidth, this.screenHeight);
      }
   }

   /**
    * Draws the pause, music and sound buttons at 3, 2 and 1 buttonSpan from the right edge,
    * matching the hit bands in updateHoverButton. A hovered button is dimmed to 0.7.
    */
   private void drawTopButtons() {
      int buttonSpan = this.speaker_on.getRegionWidth() * 6 / 5;
      if (this.hoverButton == 7) {
         this.batch.setColor(0.7F, 0.7F, 0.7F, 0.7F);
      } else {
         this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }

      if (GameContext.isMusicOn()) {
         this.batch.draw(this.music_on, this.screenWidth - buttonSpan * 2, this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight());
      } else {
         this.batch.draw(this.music_off, this.screenWidth - buttonSpan * 2, this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight());
      }

      if (this.hoverButton == 8) {
         this.batch.setColor(0.7F, 0.7F, 0.7F, 0.7F);
      } else {
         this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }

      if (GameContext.isSoundOn()) {
         this.batch.draw(this.speaker_on, this.screenWidth - buttonSpan, this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight());
      } else {
         this.batch.draw(this.speaker_off, this.screenWidth - buttonSpan, this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight());
      }

      if (this.hoverButton == 9) {
         this.batch.setColor(0.7F, 0.7F, 0.7F, 0.7F);
      } else {
         this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }

      this.batch.draw(this.pause, this.screenWidth - buttonSpan * 3, this.screenHeight * 30 / 1280 + this.topBar.getRegionHeight());
      this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Keeps up to 15 drifting chip sprites, spawned from two fixed points, and moves and draws them
    * on each call. Lifetime, 200 to 1000 calls, is kept in param.
    */
   private void updateTwinkles() {
      if (this.twinkles.size() < 15) {
         // MathUtils.random(0, 100) includes both ends, so about 5 in 101 calls spawn at the left
         // point and, failing that, about 2 in 101 at the right one.
         if (MathUtils.random(0, 100) > 95) {
            int x = this.screenWidth * 58 / 480;
            int y = this.screenHeight * 520 / 800;
            int dx = MathUtils.random(-20, 20);
            int dy = MathUtils.random(-30, 30);
            int frame = MathUtils.random(0, 5);
            int lifetime = MathUtils.random(200, 1000);
            this.twinkles.add(new Particle(x, y, dx, dy, frame, lifetime, 0.0D));
         } else if (MathUtils.random(0, 100) > 98) {
            int x = this.screenWidth * 8 / 10;
            int y = this.screenHeight * 2 / 10;
            int dx = MathUtils.random(-30, 30);
            int dy = MathUtils.random(-20, 20);
            int frame = MathUtils.random(0, 5);
            int lifetime = MathUtils.random(200, 1000);
            this.twinkles.add(new Particle(x, y, dx, dy, frame, lifetime, 0.0D));
         }
      }

      for (int i = this.twinkles.size() - 1; i >= 0; --i) {
         // Velocity follows a random walk, and the position moves against it by a tenth of it each
         // call.
         this.twinkles.get(i).dx -= MathUtils.random(-5, 5);
         this.twinkles.get(i).dy -= MathUtils.random(-3, 3);
         this.twinkles.get(i).x -= this.twinkles.get(i).dx / 10;
         this.twinkles.get(i).y -= this.twinkles.get(i).dy / 10;
         this.twinkles.get(i).param--;
         if (this.twinkles.get(i).param <= 0) {
            this.twinkles.remove(i);
         } else {
            int frame = this.twinkles.get(i).type;
            // Frames outside the six chip images fall back to 0.
            if (frame >= 6 || frame < 0) {
               frame = 0;
            }

            this.batch.draw(this.chipSprites[frame], this.twinkles.get(i).x, this.twinkles.get(i).y);
         }
      }
   }

   /**
    * Draws value centred on (centerX, centerY) with the gold digits, e.g. three 30 px digits start
    * 45 px left of centre. Characters above '9' are drawn as 0.
    */
   private void drawNumber(int value, int centerX, int centerY) {
      String text = "" + value;
      int y = centerY - this.digitsGold[0].getRegionHeight() / 2;
      int x = centerX - this.digitsGold[0].getRegionWidth() / 2 * text.length();

      for (int n = 0; n < text.length(); ++n) {
         int digit = text.charAt(n) - '0';
         if (digit > 9) {
            digit = 0;
         }

         this.batch.draw(this.digitsGold[digit], x, y);
         x += this.digitsGold[digit].getRegionWidth();
      }
   }

   /**
    * Drops the pause dialog from above during its first 0.2 s, shakes it for the last 0.1 s, then
    * draws home, play and quit buttons 1.5 widths apart, the hovered one at 0.7 alpha.
    */
   private void drawPauseMenu() {
      double slide = this.phaseTimer.life;
      if (slide < 0.0D) {
         slide = 0.0D;
      }

      int dialogX = this.screenWidth / 2 - this.gamePauseBG.getRegionWidth() / 2;
      int dialogY;
      if (slide >= 0.1D) {
         // Cubic fall: slide 0.3 starts 0.008 / 0.002 = 4 screen heights up, slide 0.2 half a
         // screen height, landing at 0.1.
         dialogY = (int) (this.boardTop - (slide - 0.1D) * ((slide - 0.1D) * (slide - 0.1D)) / 0.002D * this.screenHeight);
      } else if (slide > 0.0D) {
         // The last 0.1 s steps the dialog through -3, 0 and +3 px.
         dialogY = ((int) (slide * 150.0D) % 3 - 1) * 3 + this.boardTop;
      } else {
         dialogY = this.boardTop;
      }

      this.batch.draw(this.gamePauseBG, dialogX, dialogY);
      int labelX = this.screenWidth / 2 - this.labelBg.getRegionWidth() / 2;
      int labelY = dialogY - this.labelBg.getRegionHeight() / 4;
      this.batch.draw(this.labelBg, labelX, labelY);
      int titleX = this.screenWidth / 2 - this.labelPause.getRegionWidth() / 2;
      int titleY = labelY - this.labelBg.getRegionHeight() / 20;
      this.batch.draw(this.labelPause, titleX, titleY);
      int buttonY = dialogY + this.gamePauseBG.getRegionHeight() / 2 - this.buttonQuit.getRegionHeight() / 2;
      int buttonX = this.screenWidth / 2 - this.buttonQuit.getRegionWidth() * 2;

      for (int n = 0; n < 3; ++n) {
         if (this.hoverButton == n + 1) {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
         } else {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         }

         TextureRegion button = n == 0 ? this.buttonHome : n == 1 ? this.buttonPlay : this.buttonQuit;
         this.batch.draw(button, buttonX, buttonY);
         buttonX += this.buttonQuit.getRegionWidth() * 3 / 2;
      }

      this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Draws the stage dialog: the title with the stage number, saved best stars, the target, the
    * stage's items and a play button, using the same drop-in as the pause menu.
    */
   private void drawNextStage() {
      // Star records are read from set mode % 3 on stage maps and from set 0 otherwise.
      int set = GameContext.getMode() > 2 ? GameContext.getMode() % 3 : 0;
      double slide = this.phaseTimer.life;
      if (slide < 0.0D) {
         slide = 0.0D;
      }

      int dialogX = this.screenWidth / 2 - this.dialogBg.getRegionWidth() / 2;
      int dialogY;
      if (slide >= 0.1D) {
         dialogY = (int) (this.boardTop - (slide - 0.1D) * ((slide - 0.1D) * (slide - 0.1D)) / 0.002D * this.screenHeight);
      } else if (slide > 0.0D) {
         dialogY = (int) ((slide * 150.0D % 3.0D - 1.0D) * 3.0D + this.boardTop);
      } else {
         dialogY = this.boardTop;
      }

      this.batch.draw(this.dialogBg, dialogX, dialogY);
      int labelY = dialogY - this.labelBg.getRegionHeight() / 8;
      int labelX = this.screenWidth / 2 - this.labelBg.getRegionWidth() / 2;
      this.batch.draw(this.labelBg, labelX, labelY);
      int titleX = this.screenWidth / 2 - this.labelStage.getRegionWidth() / 2;
      int titleY = labelY - this.labelBg.getRegionHeight() / 20;
      this.batch.draw(this.labelStage, titleX, titleY);
      String levelText = "" + (this.currentLevel + 1);
      int digitX = this.screenWidth / 2 - levelText.length() * this.digitsGold[0].getRegionWidth() / 2;
      int digitY = this.labelStage.getRegionHeight() / 2 - this.digitsGold[0].getRegionHeight() / 2 + titleY;

      for (int n = 0; n < levelText.length(); ++n) {
         this.batch.draw(this.digitsGold[levelText.charAt(n) - '0'], digitX, digitY);
         digitX += this.digitsGold[0].getRegionWidth();
      }

      int starsX = this.screenWidth / 2 - this.bigStarEmpty.getRegionWidth() * 2;
      int starsY = dialogY + this.dialogBg.getRegionHeight() / 5;

      for (int n = 0; n < 3; ++n) {
         TextureRegion star = this.stageStars[set][this.currentLevel] > n ? this.bigStarFilled : this.bigStarEmpty;
         this.batch.draw(star, n * 3 * this.bigStarEmpty.getRegionWidth() / 2 + starsX, starsY, this.bigStarEmpty.getRegionWidth(), this.bigStarEmpty.getRegionHeight());
      }

      int targetY = starsY + this.bigStarEmpty.getRegionHeight() * 5 / 4;
      int targetX = this.screenWidth / 2 - this.targetLabel.getRegionWidth() / 2;
      this.batch.draw(this.targetLabel, targetX, targetY);
      int targetSet = GameContext.getMode() - 3;
      String targetText = "" + DiamondLink.targetScores[targetSet % 3][this.currentLevel % 30];
      int textX = this.screenWidth / 2;

      for (int n = 0; n < targetText.length(); ++n) {
         this.batch.draw(this.digitsGold[targetText.charAt(n) - '0'], textX, this.targetLabel.getRegionHeight() / 2 + targetY - this.digitsGold[0].getRegionHeight() / 2);
         textX += this.digitsGold[1].getRegionWidth();
      }

      int itemsLabelX = this.screenWidth / 2 - this.stagesLabelRow3.getRegionWidth() / 2;
      int itemsLabelY = this.targetLabel.getRegionHeight() + targetY;
      this.batch.draw(this.stagesLabelRow3, itemsLabelX, itemsLabelY);
      // Five slots 1.2 icon widths apart span 4 * 1.2 + 1 = 5.8 widths, so starting 2.9 widths
      // left of centre centres the row.
      int itemX = (int) (this.screenWidth / 2 - this.itemIcons[0].getRegionWidth() * 5.8F / 2.0F);
      int itemY = itemsLabelY + this.stagesLabelRow3.getRegionHeight();
      int bit = 0;

      // five slots showing the items enabled by the stage's bit mask
      for (int slot = 0; slot < 5; ++slot) {
         int mask = DiamondLink.levelItems[this.currentLevel % 30];
         TextureRegion icon = this.itemIcons[0];

         // bit carries over between slots, so each slot takes the next set bit. The extra ++bit is
         // needed because break skips the loop increment; without it every slot would repeat the
         // same item. E.g. mask 5 (bits 0 and 2) shows icons 1 and 3, then three of icon 0.
         for (; bit < 6; ++bit) {
            if ((mask >> bit & 1) == 1) {
               icon = this.itemIcons[bit + 1];
               ++bit;
               break;
            }
         }

         this.batch.draw(icon, itemX, itemY);
         itemX += (int) (this.itemIcons[0].getRegionWidth() * 1.2F);
      }

      // The play button sits 7/4 of its height above the dialog's bottom edge.
      int playY = this.dialogBg.getRegionHeight() + dialogY - this.playButton.getRegionHeight() * 7 / 4;
      int playX = this.screenWidth / 2 - this.playButton.getRegionWidth() / 2;
      if (this.hoverButton == 1) {
         this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
      } else {
         this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }

      this.batch.draw(this.playButton, playX, playY);
      this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Covers the screen with a cell background, slides the cleared panel in from the right over 0.3
    * s, holds it, and slides it out to the left over the last 0.3 s. The panel shows the next
    * level and its cumulative target.
    */
   private void drawStageCleared() {
      this.batch.draw(this.cellBackgrounds[0], 0.0F, 0.0F, this.screenWidth, this.screenHeight);
      int labelOffset = this.gamePauseBG.getRegionWidth() / 2 - this.labelBg.getRegionWidth() / 2;
      int panelX;
      if (this.phaseTimer.life >= 2.2D) {
         // Offset is (life - 2.2)² / 0.09 screen widths, so life 2.5 puts the panel one full width
         // to the right.
         panelX = (int) (this.screenWidth / 2 - this.gamePauseBG.getRegionWidth() / 2 + (this.phaseTimer.life - 2.2D) * (this.phaseTimer.life - 2.2D) / 0.09D * this.screenWidth);
      } else if (this.phaseTimer.life >= 0.3D) {
         panelX = this.screenWidth / 2 - this.gamePauseBG.getRegionWidth() / 2;
      } else {
         panelX = (int) (this.screenWidth / 2 - this.gamePauseBG.getRegionWidth() / 2 - (0.3D - this.phaseTimer.life) * (0.3D - this.phaseTimer.life) / 0.09D * this.screenWidth);
      }

      this.batch.draw(this.gamePauseBG, panelX, this.boardTop);
      this.batch.draw(this.labelBg, panelX + labelOffset, this.boardTop);
      int titleY = this.boardTop - this.labelBg.getRegionHeight() / 20;
      this.batch.draw(this.labelWin, labelOffset + panelX + this.labelBg.getRegionWidth() / 2 - this.labelWin.getRegionWidth() / 2, titleY);
      int centerX = panelX + this.gamePauseBG.getRegionWidth() / 2;
      int rowY = this.boardTop + this.labelBg.getRegionHeight();
      this.batch.draw(this.stagesLabelRow2, centerX - this.stagesLabelRow2.getRegionWidth() / 2, rowY);
      // Plus 2: the level about to start, in one-based numbering.
      String levelText = "" + (this.currentLevel + 2);
      int offset = -this.digitsGold[0].getRegionWidth() * levelText.length() / 2;
      int digitY = this.digitsGold[0].getRegionHeight() * 3 / 4 + rowY;

      for (int n = 0; n < levelText.length(); ++n) {
         this.batch.draw(this.digitsGold[levelText.charAt(n) - '0'], centerX + offset, digitY);
         offset += this.digitsGold[0].getRegionWidth();
      }

      int targetOffset = -this.targetLabel.getRegionWidth() / 2;
      int targetY = this.boardTop + this.labelBg.getRegionHeight() + this.stagesLabelRow0.getRegionHeight();
      this.batch.draw(this.targetLabel, targetOffset + centerX, targetY);
      int digitOffsetY = this.labelScore.getRegionHeight() / 2 - this.digitsGold[0].getRegionHeight() / 2;
      int target = 0;

      // Target through the next level, weighted as in update.
      for (int level = 0; level <= this.currentLevel + 1 && level < 90; ++level) {
         target += DiamondLink.targetScores[level / 30][level % 30] * (level / 30 + 1);
      }

      String targetText = "" + target;
      int textOffset = 0;

      for (int n = 0; n < targetText.length(); ++n) {
         this.batch.draw(this.digitsGold[targetText.charAt(n) - '0'], centerX + textOffset, targetY + digitOffsetY);
         textOffset += this.digitsGold[1].getRegionWidth();
      }
   }

   /**
    * Drops the lose dialog during its first 0.3 s, then jitters it until life reaches 0. It shows
    * the level, the score and four buttons placed where updateHoverButton tests for them.
    */
   private void drawGameOver() {
      int dialogX = this.screenWidth / 2 - this.dialogBg.getRegionWidth() / 2;
      int dialogY;
      if (this.phaseTimer.life >= 0.3D) {
         dialogY = (int) (this.boardTop - (this.phaseTimer.life - 0.3D) * (this.phaseTimer.life - 0.3D) / 0.09D * this.screenHeight);
      } else {
         dialogY = this.boardTop + ((int) (this.phaseTimer.life * 20.0D) % 3 - 1) * 3;
      }

      int labelOffset = this.dialogBg.getRegionWidth() / 2 - this.labelBg.getRegionWidth() / 2;
      this.batch.draw(this.dialogBg, dialogX, dialogY);
      this.batch.draw(this.labelBg, dialogX + labelOffset, dialogY);
      int titleY = dialogY - this.labelBg.getRegionHeight() / 20;
      this.batch.draw(this.labelLose, dialogX + labelOffset + this.labelBg.getRegionWidth() / 2 - this.labelLose.getRegionWidth() / 2, titleY);
      int rowX = this.screenWidth / 2 - this.stagesLabelRow1.getRegionWidth() / 2;
      int rowY = this.labelBg.getRegionHeight() + dialogY;
      this.batch.draw(this.stagesLabelRow1, rowX, rowY);
      int centerX = this.screenWidth / 2;
      String levelText = "" + (this.currentLevel + 1);
      // One digit starts one digit width right of centre, two digits half a width right.
      int digitX = centerX - this.digitsGold[0].getRegionWidth() * (levelText.length() - 3) / 2;
      int digitY = this.digitsGold[0].getRegionHeight() * 3 / 4 + rowY;

      for (int n = 0; n < levelText.length(); ++n) {
         this.batch.draw(this.digitsGold[levelText.charAt(n) - '0'], digitX, digitY);
         digitX += this.digitsGold[0].getRegionWidth();
      }

      int scoreLabelX = this.screenWidth / 2 - this.labelScore.getRegionWidth() / 2;
      int belowLabel = this.labelBg.getRegionHeight() + dialogY;
      int scoreLabelY = this.stagesLabelRow0.getRegionHeight() + belowLabel;
      this.batch.draw(this.labelScore, scoreLabelX, scoreLabelY);
      int scoreX = this.screenWidth / 2;
      int digitOffsetY = this.labelScore.getRegionHeight() / 2 - this.digitsGold[0].getRegionHeight() / 2;
      String scoreText = "" + this.score;

      for (int n = 0; n < scoreText.length(); ++n) {
         this.batch.draw(this.digitsGold[scoreText.charAt(n) - '0'], scoreX, scoreLabelY + digitOffsetY);
         scoreX += this.digitsGold[1].getRegionWidth();
      }

      int buttonY = dialogY + this.dialogBg.getRegionHeight() * 3 / 4;
      int halfScreen = this.screenWidth / 2;
      int buttonWidth = this.buttonRank.getRegionWidth();
      int buttonX = halfScreen - buttonWidth * 2 - buttonWidth * 3 / 4;

      for (int n = 0; n < 4; ++n) {
         TextureRegion button = n == 0 ? this.buttonHome : n == 1 ? this.buttonRetry : n == 2 ? this.buttonRank : this.buttonQuit;
         if (this.hoverButton == n + 1) {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
         } else {
            this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         }

         this.batch.draw(button, buttonX, buttonY);
         buttonX = buttonWidth * 3 / 2 + buttonX;
      }

      this.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Loads or saves the resume point: the level index and total score in one score element of
    * global_score.xml. Loading prefers the local file, falls back to external storage and reads
    * only the first score element. Any error is printed, and the fields keep whatever was already
    * set.
    */
   private void syncGlobalScore(boolean save) {
      if (!save) {
         XmlReader reader = new XmlReader();

         try {
            if (Gdx.files.external("data/sys/diamondlink/global_score.xml").exists()
                  || Gdx.files.local("data/sys/diamondlink/global_score.xml").exists()) {
               Array<XmlReader.Element> scores = (Gdx.files.local("data/sys/diamondlink/global_score.xml").exists()
                     ? reader.parse(Gdx.files.local("data/sys/diamondlink/global_score.xml"))
                     : reader.parse(Gdx.files.external("data/sys/diamondlink/global_score.xml"))).getChildrenByNameRecursively("score");
               if (scores.size > 0) {
                  XmlReader.Element element = scores.get(0);
                  this.currentLevel = Integer.parseInt(element.getAttribute("level"));
                  this.score = Integer.parseInt(element.getAttribute("tscore"));
               }
            }
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      } else {
         try {
            StringWriter writer = new StringWriter();
            // Writes a scores element holding one score element with level and tscore attributes,
            // replacing the local file.
            XmlWriter xmlWriter = new XmlWriter(writer).element("scores").element("score").attribute("level", this.currentLevel)
                  .attribute("tscore", this.score).pop().pop();
            Gdx.files.local("data/sys/diamondlink/global_score.xml").writeString(writer.toString(), false);
            System.out.println(writer.toString());
            xmlWriter.close();
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      }
   }

   /**
    * Loads the ranking list from r_scores.xml into highScores, or inserts the current score and
    * writes the list back to local storage. Nothing is saved for a zero score.
    */
   private void syncRankings(boolean save) {
      if (!save) {
         this.highScores.clear();

         try {
            XmlReader reader = new XmlReader();
            if (Gdx.files.external("data/sys/diamondlink/r_scores.xml").exists()
                  || Gdx.files.local("data/sys/diamondlink/r_scores.xml").exists()) {
               Array<XmlReader.Element> scores = (Gdx.files.local("data/sys/diamondlink/r_scores.xml").exists()
                     ? reader.parse(Gdx.files.local("data/sys/diamondlink/r_scores.xml"))
                     : reader.parse(Gdx.files.external("data/sys/diamondlink/r_scores.xml"))).getChildrenByNameRecursively("score");

               for (int n = 0; n < scores.size; ++n) {
                  XmlReader.Element element = scores.get(n);
                  this.highScores.add(new ScoreEntry(element.getAttribute("name"), element.getAttribute("points")));
               }

               return;
            }
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      } else if (this.score != 0) {
         try {
            // Entries are named by the current month, day and 12-hour time, 11 characters in all.
            String scoreName = new SimpleDateFormat("MM/dd hh:mm").format(new Date());
            int entryCount = this.highScores.size();
            int index = 0;

            // insert the new score before the first lower one
            while (index < 20 && index < entryCount) {
               // The list is kept highest first, and equal scores stay ahead of the new one. E.g.
               // with [500, 300, 300] a new 400 goes in at index 1, and a new 300 goes after both
               // 300s.
               if (Integer.parseInt(this.highScores.get(index).getPoints()) >= this.score) {
                  ++index;
                  continue;
               }

               if (scoreName.length() > 15) {
                  scoreName = scoreName.substring(0, 15);
               }

               this.highScores.add(index, new ScoreEntry(scoreName, "" + this.score));
               break;
            }

            // A score below every entry, the first one included, goes last while fewer than 20 stand
            // above it.
            if (index == entryCount && index < 20) {
               String entryName = scoreName.length() > 15 ? scoreName.substring(0, 15) : scoreName;
               this.highScores.add(new ScoreEntry(entryName, "" + this.score));
            }

            StringWriter writer = new StringWriter();
            XmlWriter xmlWriter = new XmlWriter(writer).element("scores");
            int total = this.highScores.size();

            for (int n = 0; n < total; ++n) {
               String entryName = this.highScores.get(n).getName();
               if (entryName.length() > 15) {
                  entryName = entryName.substring(0, 14);
               }

               // Each entry is written as a score element with name and points attributes, in list
               // order.
               xmlWriter = xmlWriter.element("score").attribute("name", entryName).attribute("points", this.highScores.get(n).getPoints()).pop();
            }

            xmlWriter.pop().close();
            Gdx.files.local("data/sys/diamondlink/r_scores.xml").writeString(writer.toString(), false);
            System.out.println(writer.toString());
            return;
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      }
   }

   /**
    * Loads or saves best stars for all 90 stages as score elements in order, element n holding
    * stageStars[n / 30][n % 30], e.g. element 45 is set 1, stage 15. Loading stops at 90 elements,
    * and errors are printed and otherwise ignored.
    */
   private void syncDiamondProgress(boolean save) {
      if (!save) {
         XmlReader reader = new XmlReader();

         try {
            if (Gdx.files.external("data/sys/diamondlink/diamond.xml").exists()
                  || Gdx.files.local("data/sys/diamondlink/diamond.xml").exists()) {
               Array<XmlReader.Element> scores = (Gdx.files.local("data/sys/diamondlink/diamond.xml").exists()
                     ? reader.parse(Gdx.files.local("data/sys/diamondlink/diamond.xml"))
                     : reader.parse(Gdx.files.external("data/sys/diamondlink/diamond.xml"))).getChildrenByNameRecursively("score");

               for (int n = 0; n < scores.size && n < 90; ++n) {
                  XmlReader.Element element = scores.get(n);
                  this.stageStars[n / 30][n % 30] = Integer.parseInt(element.getAttribute("points"));
               }

               return;
            }
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      } else {
         try {
            StringWriter writer = new StringWriter();
            XmlWriter xmlWriter = new XmlWriter(writer).element("scores");

            for (int n = 0; n < 90; ++n) {
               xmlWriter = xmlWriter.element("score").attribute("points", this.stageStars[n / 30][n % 30]).pop();
            }

            xmlWriter.pop();
            Gdx.files.local("data/sys/diamondlink/diamond.xml").writeString(writer.toString(), false);
            System.out.println(writer.toString());
            return;
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      }
   }

   /**
    * Screen phases. The active one decides what update advances, what render draws and what
    * touches mean.
    */
   enum State {
      /**
       * Cleared-level panel in sequence modes, shown for 2.5 s before the next level starts.
       */
      ShowStage,
      /**
       * Opening drop of the gems with the ready and go banners.
       */
      InitialGems,
      /**
       * Waiting for the player to draw a chain; the clock runs.
       */
      Wait,
      /**
       * Removed gems vanish for 0.3 s before the drop.
       */
      DisappearingGems,
      /**
       * Gems fall into the gaps for 0.3 s.
       */
      FallingGems,
      /**
       * Stage map with the 30 stage cards.
       */
      SceneSelect,
      /**
       * Stage dialog shown before replaying or moving to the next stage.
       */
      NextStage,
      /**
       * Result dialog on stage maps, revealing stars one by one.
       */
      ShowingScoreTable,
      /**
       * Game-over dialog in sequence modes.
       */
      GameOver,
      /**
       * Stage dialog over the dimmed map after a card is picked.
       */
      SpecialShow,
      /**
       * Assets streaming in; only the loading animation is drawn.
       */
      Loading,
      /**
       * Pause dialog; the clock stands still.
       */
      Pause
   }
}

/*
 * Shows a high-score ranking screen. The constructor picks a layout resolution and blocks until
 * the loading-animation textures are ready. load queues the ranking assets, and update polls the
 * asset manager each frame until they finish; it then binds them, reads name and points entries
 * from an XML score file and switches to Active. render draws either the animated loading screen
 * or a table of up to 7 or 10 rows, each with a level derived from its points. Touch input tracks
 * presses on the menu button, and release or the back key returns to the menu.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader.BitmapFontParameter;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import java.util.ArrayList;

public final class StateRank extends GameState {
	/**
	 * update moves from Loading to Active once every queued asset is ready, and reset moves back
	 * to Loading.
	 */
	enum State {
		Loading,
		Active,
		BuyIn;
	}

	private State state;

	private TextureRegion sceneBg;
	private ArrayList<ScoreEntry> scores;
	private BitmapFont font;
	private TextureRegion menuButton;
	private TextureRegion scoreTitle;
	private TextureRegion rankFont;
	private Sound selectSound;

	/**
	 * Reused by handleTouch so no vector is allocated per touch event.
	 */
	private Vector3 touchPos = null;

	/**
	 * True while the pointer is over the menu button: render dims the button, and touchUp switches
	 * to the menu.
	 */
	private boolean menuPressed = false;

	// all titles
	private TextureRegion stageBg;
	private TextureRegion timeFont;
	private TextureRegion levelFont;
	private TextureRegion scoreFont;
	
	// loading..
	private TextureRegion[] spinnerFrames;
	private TextureRegion[] loadFrames;
	private TextureRegion menuBg;
	/**
	 * Counts 0 to 50 and is divided by 10 to pick the spinner phase.
	 */
	private int animFrame = 0;
	private int iconSize;
	private int iconY;
	
	// res
	private final int screenWidth;
	private final int screenHeight;
	private String assetPrefix;

	public StateRank(DiamondLink link) {
		super(link);
		GameContext.init();
		state = State.Loading;
	
		AssetManager a = GameContext.getAssetManager();
		
		// check screen resolution
		int sw = Gdx.graphics.getWidth();
		int sh = Gdx.graphics.getHeight();
		// Exact integer cross-multiplication catches any 3:4 display, e.g. 1536x2048: 1536*1024 =
		// 2048*768 = 1572864.
		if (sw*1024 == sh*768) {
			screenWidth = 768;
			screenHeight = 1024;
		} else if (sw == 320 || sw == 480 || sw == 540 || sw == 720) {
			screenWidth = sw;
			screenHeight = sh;
		} else {
			screenWidth = 720;
			screenHeight = 1280;
		}
		
		// For example "data/img_720/".
		assetPrefix = "data/img_" + screenWidth + "/";
		
		// Row height of each frame in load_font.png at this resolution; each frame is twice as
		// wide as it is tall.
		int loadCharHeight = 50;
		if (screenWidth == 320)
			loadCharHeight = 19;
		else if (screenWidth == 480 || screenWidth == 540)
			loadCharHeight = 38;
		
		// preload loading screen assets
		a.load(assetPrefix + "load_font.png", Texture.class);
		a.load(assetPrefix + "protectdart.png", Texture.class);
		a.load(assetPrefix + "menu_bg.jpg", Texture.class);

		// make sure they're loaded before they are used below
		a.finishLoading();

		menuBg = new TextureRegion(a.get(assetPrefix + "menu_bg.jpg", Texture.class));
		// Every region is flipped vertically, matching the flipped font, so that all drawing
		// shares one orientation.
		menuBg.flip(false, true);

		// create loading screen objects
		spinnerFrames = new TextureRegion[5];
		for (int i = 0; i < 5; i++) {
			// The spinner sheet holds five 122-pixel frames side by side.
			spinnerFrames[i] = new TextureRegion(a.get(assetPrefix + "protectdart.png", Texture.class), i * 122, 0, 122, 122);
			spinnerFrames[i].flip(false, true);
		}

		loadFrames = new TextureRegion[3];
		for (int i = 0; i < 3; i++) {
			// Frame i is row i of the sheet.
			loadFrames[i] = new TextureRegion(a.get(assetPrefix + "load_font.png", Texture.class), 0, loadCharHeight * i, loadCharHeight * 2, loadCharHeight);
			loadFrames[i].flip(false, true);
		}

		touchPos = new Vector3();
	}

	@Override
	public void load() {
		AssetManager a = GameContext.getAssetManager();

		BitmapFontParameter bm = new BitmapFontParameter();
		// Flipped to match the flipped texture regions.
		bm.flip = true;

		a.load(assetPrefix + "scene_bg.jpg", Texture.class);
		a.load(assetPrefix + "menu_2.png", Texture.class);
		a.load("data/img_normal/normalFont.fnt", BitmapFont.class, bm);
		a.load(assetPrefix + "Font_Score_Title.png", Texture.class);
		a.load(assetPrefix + "RankFont.png", Texture.class);
		a.load(assetPrefix + "stage_content_bg.png", Texture.class);
		a.load(assetPrefix + "Font_time.png", Texture.class);
		a.load(assetPrefix + "Font_score.png", Texture.class);
		a.load(assetPrefix + "Font_level.png", Texture.class);

		// unload must release exactly these paths, and bindAssets fetches them by the same names.
		a.load("data/sound/DLSelectStar.wav", Sound.class);
	}

	@Override
	public void unload() {
		// The reference is dropped before the asset manager may dispose of the sound.
		selectSound = null;
	    AssetManager a = GameContext.getAssetManager();
	    a.unload(assetPrefix + "scene_bg.jpg");
	    a.unload(assetPrefix + "menu_2.png");
	    a.unload("data/img_normal/normalFont.fnt");
	    a.unload(assetPrefix + "Font_Score_Title.png");
	    a.unload(assetPrefix + "RankFont.png");
	    a.unload(assetPrefix + "stage_content_bg.png");
	    a.unload(assetPrefix + "Font_time.png");
	    a.unload(assetPrefix + "Font_score.png");
	    a.unload(assetPrefix + "Font_level.png");
	    a.unload("data/sound/DLSelectStar.wav");
	}

	@Override
	public void bindAssets() {
		AssetManager a = GameContext.getAssetManager();
		// Requires every asset queued in load() to be finished; AssetManager.get throws for one
		// that isn't loaded.
		selectSound = a.get("data/sound/DLSelectStar.wav", Sound.class);
		
		font = a.get("data/img_normal/normalFont.fnt", BitmapFont.class);
		sceneBg = new TextureRegion(a.get(assetPrefix + "scene_bg.jpg", Texture.class));
		sceneBg.flip(false, true);

		menuButton = new TextureRegion(a.get(assetPrefix + "menu_2.png", Texture.class));
		menuButton.flip(false, true);

		stageBg = new TextureRegion(a.get(assetPrefix + "stage_content_bg.png", Texture.class));
		stageBg.flip(false, true);

		timeFont = new TextureRegion(a.get(assetPrefix + "Font_time.png", Texture.class));
		timeFont.flip(false, true);

		scoreFont = new TextureRegion(a.get(assetPrefix + "Font_score.png", Texture.class));
		scoreFont.flip(false, true);

		levelFont = new TextureRegion(a.get(assetPrefix + "Font_level.png", Texture.class));
		levelFont.flip(false, true);
		
		scoreTitle = new TextureRegion(a.get(assetPrefix + "Font_Score_Title.png", Texture.class));
		scoreTitle.flip(false, true);
		
		rankFont = new TextureRegion(a.get(assetPrefix + "RankFont.png", Texture.class));
		rankFont.flip(false, true);

		scores = new ArrayList<>();
		// The screen receives input only after its regions are bound, so touch handlers never read
		// unbound fields.
		Gdx.input.setInputProcessor(this);
	}

	@Override
	public void update(double delta) {
	    switch (state) {
	    case Loading:
	    	// Each call loads part of the queue and returns true once nothing is left.
	    	if (GameContext.getAssetManager().update()) {
	    		bindAssets();
	    		scores.clear();

				try {
					// load scores from an XML file
					XmlReader xml = new XmlReader();
					// The file may sit in either external or local storage; local wins when both
					// exist.
					if (Gdx.files.external("data/sys/diamondlink/r_scores.xml").exists()
							|| Gdx.files.local("data/sys/diamondlink/r_scores.xml").exists()) {
						Element root = null;
						if (Gdx.files.local("data/sys/diamondlink/r_scores.xml").exists())
							root = xml.parse(Gdx.files.local("data/sys/diamondlink/r_scores.xml"));
						else
							root = xml.parse(Gdx.files.external("data/sys/diamondlink/r_scores.xml"));
						// The search is recursive, so score elements may be nested at any depth
						// under the root.
						Array<Element> entries = root.getChildrenByNameRecursively("score");
						
						for (int i = 0; i < entries.size; i++) {
							Element entry = entries.get(i);

	        				// Both attributes are kept as text; points are parsed only when drawn.
	        				scores.add(new ScoreEntry(entry.getAttribute("name"), entry.getAttribute("points")));
						}
					}
				} catch (Exception e) {
					// Any failure, such as a parse error or a missing attribute, is only printed:
					// entries read before it stay, and the state still becomes Active.
					e.printStackTrace();
				}

	    		state = State.Active;
	    	}

	    	break;
	    case Active:
	    	break;
	    default:
	     	break;
	    }
	}

	@Override
	public void render() {

		SpriteBatch b = GameContext.getBatch();
		// Slight grey tint for the loading screen.
		b.setColor(0.95f, 0.95f, 0.95f, 1f);

		if (state == State.Loading) {
			// At these widths the background is drawn at its own size; other widths stretch it to
			// the layout size.
			if (screenWidth == 480 || screenWidth == 540 || screenWidth == 720)
				b.draw(menuBg, 0, 0);
			else
				b.draw(menuBg, 0, 0, screenWidth, screenHeight);

			iconSize = screenWidth/4;
			iconY = screenHeight*3/5;

			animFrame++;
			if (animFrame > 50)
				animFrame = 0;

			// fi runs from 0 to 5, and the % 5 below wraps phase 5 back to frame 0.
			int fi = animFrame / 10;
			for (int i = 0; i < 3; i++) {
				TextureRegion r = loadFrames[i];
				// Each icon's frame is offset by 2*i so the three spin out of phase; e.g. fi=1
				// gives frames 1, 3 and 0. At width 720 iconSize is 180, so the icons are centred
				// at x = 180, 360 and 540.
				b.draw(spinnerFrames[(i * 2 + fi) % 5], iconSize - iconSize / 2 + screenWidth * i / 4, iconY - iconSize / 2, iconSize, iconSize);
		        // The load word is centred on the same point as its spinner.
		        b.draw(r, iconSize + screenWidth * i / 4 - r.getRegionWidth() / 2, iconY - r.getRegionHeight() / 2);
			}
		} else {
			if (screenWidth == 480 || screenWidth == 540 || screenWidth == 720)
				b.draw(sceneBg, 0, 0);
			else
				b.draw(sceneBg, 0, 0, screenWidth, screenHeight);

			// 6/7 of the height, e.g. 1280*6/7 = 1097; handleTouch must use the same value for its
			// hit box.
			int menuY = screenHeight * 6/7;
			int menuWidth = menuButton.getRegionWidth();

			int menuX = screenWidth / 2 - menuWidth / 2;
			// A pressed button is drawn at 70% alpha.
			if (menuPressed)
				b.setColor(1f, 1f, 1f, 0.7f);
			else
				b.setColor(1f, 1f, 1f, 1f);
			b.draw(menuButton, menuX, menuY);
			b.setColor(1f, 1f, 1f, 1f);

			// Top margin, e.g. 1280/27 = 47.
			int rankY = screenHeight / 27;

			// Draw title
			b.setColor(1f, 1f, 1f, 1f);
			b.draw(scoreTitle, screenWidth / 2 - scoreTitle.getRegionWidth() / 2, rankY);
			
			// 320 and the remaining widths step past the title by 6/5 of its height; 480 and 540
			// step by exactly its height.
			if (screenWidth == 320)
				rankY += scoreTitle.getRegionHeight() * 6 / 5;
			else if (screenWidth == 480 || screenWidth == 540) {
				rankY += scoreTitle.getRegionHeight();
			} else
				rankY += scoreTitle.getRegionHeight() * 6 / 5;

			// The panel spans from 1/12 to 11/12 of the width and stops 10 pixels above the menu
			// button.
			b.draw(stageBg, screenWidth / 12, rankY, screenWidth * 10/12, menuY - rankY - 10);
			
			// Row limit: 10 at width 720, 7 at other widths.
			int max = 7;
			if (screenWidth == 720)
				max = 10;

			// Draw rank icon
			b.setColor(0f, 1f, 0f, 1f);
			b.draw(rankFont, screenWidth / 2 - rankFont.getRegionWidth() / 2, rankY);

			int nameX = screenWidth / 7;
			
			int infoY;
			// The header offset uses the stageBg region's own height, not the stretched height it
			// was drawn at.
			if (screenWidth == 480 || screenWidth == 540)
				infoY = rankY + stageBg.getRegionHeight() / 7;
			else if (screenWidth == 320)
				infoY = rankY + stageBg.getRegionHeight() / 9;
			else
				infoY = rankY + stageBg.getRegionHeight() / 6;
			
			// Row spacing, e.g. 720/11 = 65.
			int infoH = screenWidth/11;

			b.draw(timeFont, nameX, infoY);
			b.draw(levelFont, screenWidth / 2 - levelFont.getRegionWidth() / 2, infoY);
			// Right-aligned so it ends nameX pixels from the right edge.
			b.draw(scoreFont, screenWidth - nameX - scoreFont.getRegionWidth(), infoY);

			b.setColor(1f, 1f, 1f, 1f);
			// The first data row sits one row below the headers.
			infoY += infoH;
			
			int i;
			for (i = 0; i < scores.size() && i < max; i++) {
				String name = scores.get(i).getName();
				// Names are cut to 15 characters.
				if (name.length() > 15) {
					name = name.substring(0, 15);
				}

				// Points must parse as an int here.
				int score = Integer.parseInt(scores.get(i).getPoints());
				// A zero score ends the table; when it is the first entry, i stays 0 and "None" is
				// drawn.
				if (score == 0)
					break;

				// level is the first one whose cumulative weighted score exceeds the points, or 90
				// when the points pass them all
				int level = 0;
				int sum = 0;
				while (true) {
					if (level >= 3 * 30) {
						break;
					}
					// The tier number (level/30 + 1) weights each target: level 0 adds
					// targetScores[0][0]*1 and level 30 adds targetScores[1][0]*2. Points below
					// targetScores[0][0] give level 0.
					sum += DiamondLink.targetScores[level / 30][level % 30] * (level / 30 + 1);
					if (sum > score)
						break;
					level++;
				}

				font.setColor(1f, 1f, 1f, 0.8f);
				font.draw(b, name, nameX, i * infoH + infoY);
				font.draw(b, "" + level, screenWidth / 2 - levelFont.getRegionWidth() / 2, i * infoH + infoY);
				// Right-aligns the points assuming about 18.4 pixels per glyph, so "1200" starts
				// 73.6 pixels left of the edge.
				font.draw(b, scores.get(i).getPoints(), screenWidth - nameX - scores.get(i).getPoints().length()*18.4f, i * infoH + infoY);
			}
			
			// i is 0 when there are no entries or the first score is zero.
			if (i==0) {
				font.setColor(1f, 1f, 1f, 1f);
				// Rough centring that assumes each glyph is about 18 pixels wide.
				font.draw(b, "None", screenWidth / 2 - "None".length()*9, infoY);
			}
		}
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Only the left button starts a press.
		if (button == Buttons.LEFT)
			handleTouch();
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		// Dragging off the button clears menuPressed, so a release elsewhere cancels the switch.
		handleTouch();
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		// The switch happens only if the pointer is still over the button when it is released.
		if (button == Buttons.LEFT && menuPressed)
			GameContext.switchState("StateMenu");
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		// The sound plays when the key goes down; the switch happens on key up.
		if (keycode == Keys.BACK && GameContext.isSoundOn()) {
			selectSound.play();
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		if (keycode == Keys.BACK) 
			GameContext.switchState("StateMenu");
		return false;
	}

	@Override
	public void reset() {
		// Going back to Loading makes update rebind the assets and reread the scores.
		menuPressed = false;
		state = State.Loading; 
	}

	private void handleTouch() {
		touchPos.x = Gdx.input.getX();
		touchPos.y = Gdx.input.getY();
		// Converts window pixels to camera coordinates so they can be compared with the layout
		// positions used in render.
		GameContext.getCamera().unproject(touchPos);

		int menuY = screenHeight * 6/7;
		// The hit box is the button as drawn, at the region's own size.
		int menuH = menuButton.getRegionHeight();
		int menuWidth = menuButton.getRegionWidth();

		// The vertical range includes its edges; the horizontal test below excludes them.
		if (touchPos.y >= menuY && touchPos.y <= menuY + menuH) {
			if (touchPos.x > screenWidth / 2 - menuWidth / 2 && touchPos.x < screenWidth / 2 + menuWidth / 2) {
				// The sound plays once on entering the button, not on every drag event.
				if (!menuPressed) {
					if (GameContext.isSoundOn())
						selectSound.play();
					menuPressed = true;
				}
			} else
				menuPressed = false;
		} else
			menuPressed = false;
	}
}

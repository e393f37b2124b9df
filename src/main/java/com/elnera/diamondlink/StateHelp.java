/*
 * Runs the help screen as a game state. The constructor maps the display to one of a fixed set of
 * layout sizes and loads the loading-screen art at once. load queues the help assets, update polls
 * the asset manager while in Loading and then calls bindAssets and moves to Active. render draws
 * either the animated loading screen or a grid of seven stage tiles with labels, two rotating suns
 * and a menu button. Touching the button, or pressing the back key, returns to StateMenu, and
 * reset sends the state back to Loading for the next entry.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

public final class StateHelp extends GameState {
	private TextureRegion fonthelpRegion;
	private TextureRegion sceneBgRegion;
	private TextureRegion[] itemBgRegions;
	private TextureRegion turnSunRegion;
	private TextureRegion menuRegion;
	private TextureRegion[] stageRegions;
	private TextureRegion[] stageLabelRegions;
	private Sound selectSound;
	
	private int drawX;
	private int drawY;

	private Vector3 touchPoint = null;
	private boolean buttonHeld = false;

	
	private int animTick = 0;
	
	// The state of this state.
	private HelpState state;
	
	private final int screenWidth;
	private final int screenHeight;
	
	private String imageDir;
	
	private TextureRegion loadingBgRegion;
	private TextureRegion[] loadingDartRegions;
	private TextureRegion[] loadingFontRegions;
	
	public StateHelp(DiamondLink game) {
		super(game);
		
		GameContext.init();
		state = HelpState.Loading;
		
		AssetManager am = GameContext.getAssetManager();
		
		//check screen size
		int w = Gdx.graphics.getWidth();
		int h = Gdx.graphics.getHeight();
		// True only for a 3:4 portrait display, e.g. 1536x2048 (1536*1024 == 2048*768), which uses
		// the 768x1024 layout; any other width outside 320, 480, 540 and 720 falls back to
		// 720x1280.
		if((w * 1024) == (h * 768))		//768*1024,4:3
		{
			screenWidth = 768;
			screenHeight = 1024;
		}else{
			if (w == 320 || w == 480 || w == 540 || w == 720) {
				screenWidth = w;
				screenHeight = h;
			} else{
				screenWidth = 720;
				screenHeight = 1280;
			}
		}
		// Each layout width has its own image folder, e.g. "data/img_720/".
		imageDir = "data/img_" + screenWidth + "/";

		//load resources
		int loadCharHeight = 38;
		if (screenWidth == 320) {
			loadCharHeight = 19;
		} else if (screenWidth == 480 || screenWidth == 540) {
			loadCharHeight = 38;
		} else {
			loadCharHeight = 50;
		}
		
		am.load(imageDir + "load_font.png", Texture.class);
		am.load(imageDir + "protectdart.png", Texture.class);
		am.load(imageDir + "menu_bg.jpg", Texture.class);
		//wait to load.
		am.finishLoading();
		
		loadingBgRegion = new TextureRegion(am.get(imageDir + "menu_bg.jpg", Texture.class));
		// Every region here is flipped vertically so images stand upright in the y-down layout
		// render uses, with the title near y=0 and the button near the bottom.
		loadingBgRegion.flip(false, true);
		
		loadingDartRegions = new TextureRegion[5];
		for(int i=0; i<5; i++)
		{
			// The dart sheet holds five 122x122 animation frames side by side.
			loadingDartRegions[i] = new TextureRegion(am.get(imageDir + "protectdart.png", Texture.class),i*122,0,122,122);
			loadingDartRegions[i].flip(false, true);
		}
		
		loadingFontRegions = new TextureRegion[3];
		for(int i=0; i<3; i++)
		{
			// Frame i is the row at i*loadCharHeight, twice as wide as it is tall.
			loadingFontRegions[i] = new TextureRegion(am.get(imageDir + "load_font.png", Texture.class),0,i*loadCharHeight,loadCharHeight*2,loadCharHeight);
			loadingFontRegions[i].flip(false, true);
		}

		touchPoint = new Vector3();
	}
	
	@Override
	public void load() {
		
		AssetManager am = GameContext.getAssetManager();
		
		am.load(imageDir + "scene_bg.jpg", Texture.class);
		am.load(imageDir + "Fonthelp.png", Texture.class);
		am.load(imageDir + "menu_2.png", Texture.class);
		// These two backgrounds are shared by all layouts, because render stretches them to the
		// cell size.
		am.load("data/img_normal/item_bg_2.png", Texture.class);
		am.load("data/img_normal/item_bg_1.png", Texture.class);
		am.load(imageDir + "turn_sun.png", Texture.class);
		am.load(imageDir + "guid_stages.jpg", Texture.class);
		am.load(imageDir + "guid_stage_s.png", Texture.class);

		am.load("data/sound/DLSelectStar.wav", Sound.class);
		
	}
	
	@Override
	public void unload() {
		
		// The sound is released below; bindAssets fetches it again after the next load.
		selectSound = null;
		
		AssetManager am = GameContext.getAssetManager();
		am.unload(imageDir + "scene_bg.jpg");
		am.unload(imageDir + "Fonthelp.png");
		am.unload(imageDir + "menu_2.png");
		am.unload("data/img_normal/item_bg_2.png");
		am.unload("data/img_normal/item_bg_1.png");
		am.unload(imageDir + "turn_sun.png");
		am.unload(imageDir + "guid_stages.jpg");
		am.unload(imageDir + "guid_stage_s.png");

		am.unload("data/sound/DLSelectStar.wav");
		
	}
	
	@Override
	public void bindAssets() {
		AssetManager am = GameContext.getAssetManager();
		// Valid only after the queue from load has finished; update ensures this.
		selectSound = am.get("data/sound/DLSelectStar.wav", Sound.class);
		
		sceneBgRegion = new TextureRegion(am.get(imageDir + "scene_bg.jpg", Texture.class));
		sceneBgRegion.flip(false, true);
		fonthelpRegion = new TextureRegion(am.get(imageDir + "Fonthelp.png", Texture.class));
		fonthelpRegion.flip(false, true);
		menuRegion = new TextureRegion(am.get(imageDir + "menu_2.png", Texture.class));
		menuRegion.flip(false, true);
		itemBgRegions = new TextureRegion[2];
		itemBgRegions[0] = new TextureRegion(am.get("data/img_normal/item_bg_1.png", Texture.class));
		itemBgRegions[0].flip(false, true);
		itemBgRegions[1] = new TextureRegion(am.get("data/img_normal/item_bg_2.png", Texture.class));
		itemBgRegions[1].flip(false, true);
		turnSunRegion = new TextureRegion(am.get(imageDir + "turn_sun.png", Texture.class));
		turnSunRegion.flip(false, true);
		
		// Side of each square stage tile in guid_stages: 80 at 320, 175 at 720 and 768, 120 at 480
		// and 540.
		int tileSize = 175;
		if (screenWidth == 320) {
			tileSize = 80;
		} else if (screenWidth == 720 || screenWidth == 768) {
			tileSize = 175;
		} else {
			tileSize = 120;
		}
			
		stageRegions = new TextureRegion[7];

		for(int i = 0; i < 7; i++)
		{
			stageRegions[i] = new TextureRegion(am.get(imageDir + "guid_stages.jpg", Texture.class), i*tileSize, 0, tileSize, tileSize);
			stageRegions[i].flip(false, true);
		}
	

		// Labels are stacked rows of the same fixed width, 200, with this height.
		int labelHeight = 40;
		if (screenWidth == 320) {
			labelHeight = 24;
		} else if (screenWidth == 720  || screenWidth == 768) {
			labelHeight = 40;
		} else {
			labelHeight = 30;
		}
		
	
		stageLabelRegions = new TextureRegion[7];
		for(int i = 0; i < 7; i++)
		{
			stageLabelRegions[i] = new TextureRegion(am.get(imageDir + "guid_stage_s.png", Texture.class), 0, i*labelHeight, 200, labelHeight);
			stageLabelRegions[i].flip(false, true);
		}
		
		// The handlers use selectSound and menuRegion, so input is routed here only after they are
		// bound.
		Gdx.input.setInputProcessor(this);
	}
	


	@Override
	public void update(double deltaTime) {
		// Only Loading needs per-frame work; Active is driven by render and input.
		switch (state) {
		case Loading:
			if (GameContext.getAssetManager().update()) {
				bindAssets();
				state = HelpState.Active;
			}
			break; 
		}
	}
	
		
	@Override
	public void render() {
		SpriteBatch spriteBatch = GameContext.getBatch();
		if(state == HelpState.Loading)
		{
			//Show current state of loading assets.
			if (screenWidth == 480 || screenWidth == 540 || screenWidth == 720) {
				spriteBatch.draw(loadingBgRegion,0, 0);
			} else{
				spriteBatch.draw(loadingBgRegion,0,0,screenWidth,screenHeight);
			}
			drawX = screenWidth/4;
			drawY = screenHeight*3/5;
			
			animTick++;
			// animTick runs 0..50, so frame runs 0..5; at animTick 23, frame 2 makes the three
			// darts show frames 2, 4 and 1.
			if(animTick > 50)animTick = 0;
			int frame = animTick/10;
			for(int i=0; i<3; i++)
			{
				TextureRegion r = loadingFontRegions[i];
				// Slot centres sit at 1/4, 1/2 and 3/4 of the width; at 720 wide, drawX is 180, so
				// each 180-pixel dart spans 90..270, 270..450 and 450..630, centred on y 768.
				spriteBatch.draw(loadingDartRegions[(i*2+frame)%5],drawX - drawX/2 + screenWidth*i/4,drawY - drawX/2,drawX,drawX);			
				spriteBatch.draw(r, drawX + screenWidth*i/4 - r.getRegionWidth()/2, drawY - r.getRegionHeight()/2);	
			
			}
			return;
		}
	
		
		
		// Three rows of 5/21 height starting at gridTop (1/7) end at 6/7 of the screen, just above
		// the button.
		int cellHeight = screenHeight * 5 / 21;
		int cellWidth = screenWidth / 3;
		// Leaves four equal gaps around three tiles in a row; at 720 wide with 175-pixel tiles,
		// (720-525)/4 = 48.
		int tileGap = (screenWidth - stageRegions[0].getRegionWidth() * 3) / 4;  
		int turnSunWidth = turnSunRegion.getRegionWidth();
		int gridTop = screenHeight / 7 ;


		// Unlike the loading screen, this counter is not wrapped; rot keeps it within 0..359
		// degrees.
		animTick ++;
		// Render scene background.
		if (screenWidth == 480 || screenWidth == 540 || screenWidth == 720) {
			spriteBatch.draw(sceneBgRegion, 0, 0);
		} else {
			spriteBatch.draw(sceneBgRegion, 0, 0, screenWidth, screenHeight);
		}
		
		// Centred, with its bottom edge one title height above the grid.
		spriteBatch.draw(fonthelpRegion,(screenWidth - fonthelpRegion.getRegionWidth()) / 2, gridTop - fonthelpRegion.getRegionHeight() * 2);
		
		float rot = animTick % 360;					
		// The origin at the region centre makes the sun spin in place; the upper one sits partly
		// above the screen and turns twice as fast as the lower one.
		spriteBatch.draw(turnSunRegion,   screenWidth / 5 - turnSunWidth / 2, -turnSunWidth * 2 / 5, turnSunWidth / 2, turnSunWidth / 2, turnSunWidth, turnSunWidth, 1, 1, rot * 2);      
		spriteBatch.draw(turnSunRegion,  screenWidth * 4/ 5 - turnSunWidth / 2, screenHeight - turnSunWidth * 3 / 5, turnSunWidth / 2, turnSunWidth / 2, turnSunWidth, turnSunWidth, 1, 1, rot);           
			
		// A 3x3 grid whose backgrounds alternate by cell parity; cells 7 and 8 get no tile because
		// there are only seven stages.
		for (int cell = 0; cell < 9; cell++) {
			//item background tile
			spriteBatch.draw(itemBgRegions[cell % 2], cellWidth * (cell % 3), (cell / 3) * cellHeight + gridTop, cellWidth, cellHeight);  
			//show game images
			if (cell < stageRegions.length) {

				drawX = (stageRegions[0].getRegionWidth() + tileGap)
						* (cell % 3) + tileGap;
				drawY = (cell / 3) * cellHeight + gridTop
						+ tileGap / 2;
	
				spriteBatch.draw(stageRegions[cell], drawX, drawY);
				// Centres the label under the tile, overlapping the tile's bottom by a fifth of
				// the label height.
				drawX = drawX + stageRegions[cell].getRegionWidth() / 2
						- stageLabelRegions[cell].getRegionWidth() / 2;
				drawY = drawY + stageRegions[cell].getRegionHeight()	-stageLabelRegions[cell].getRegionHeight() / 5;
				
				spriteBatch.draw(stageLabelRegions[cell],drawX, drawY);  
			}
		}
		
		spriteBatch.setColor(1.0f, 1.0f, 1.0f, 1.0f);

		// Must match the same expression in handleTouch so the drawn button and its hit area
		// agree.
		int buttonY = (screenHeight * 6/7 + 10);
				
		int buttonWidth = menuRegion.getRegionWidth();					
		int buttonX  = screenWidth / 2 - buttonWidth / 2;
		if (buttonHeld) {
			// Dimmed while held as pressed feedback.
			spriteBatch.setColor(1.0f, 1.0f, 1.0f, 0.7f);
		} else {
			spriteBatch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					
		}
		spriteBatch.draw(menuRegion, buttonX,  buttonY);
		// Restored so later drawing with the shared batch is not tinted.
		spriteBatch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		
	}
			

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if(button == Buttons.LEFT)
			handleTouch();
		// Returning false leaves the event unconsumed.
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		// Runs for any button, so sliding off the button clears the hold.
		handleTouch();
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
	
		if (button == Buttons.LEFT) {
			// Leaves only if the release comes while the pointer is still on the button; reset
			// clears the flag on the next entry.
			if (buttonHeld) {
				GameContext.switchState("StateMenu");
				return false;
			}
		}
		return false;
	}
	
	@Override
	public boolean keyDown(int keyCode) {
		// The sound plays on press, while keyUp performs the switch on release.
		if(keyCode == Keys.BACK && GameContext.isSoundOn())
		{
			selectSound.play();
		}
		return false;
	}
	
	@Override
	public boolean keyUp(int keyCode) {
		if(keyCode == Keys.BACK)
		{
			GameContext.switchState("StateMenu");
		}
		return false;
	}
	
	
	@Override
	public void reset() {
		buttonHeld = false;
		// The next entry polls the asset manager again and rebinds the assets.
		state = HelpState.Loading;
	}
	
	
	private void handleTouch() {
	
		// Unproject the touch position.
		touchPoint.x = Gdx.input.getX();
		touchPoint.y = Gdx.input.getY();
		// Converts window pixels into the camera coordinates the layout is drawn in.
		GameContext.getCamera().unproject(touchPoint);
		int buttonY = (screenHeight * 6/7 + 10);

		int buttonHeight = menuRegion.getRegionHeight();
		int buttonWidth = menuRegion.getRegionWidth();

		
		
		// Button
		if (touchPoint.y < buttonY || touchPoint.y > (buttonY + buttonHeight)) {
			buttonHeld = false;
		} else {

			if (touchPoint.x > (screenWidth / 2 - buttonWidth / 2)
					&& touchPoint.x < (screenWidth / 2 +  buttonWidth / 2)) {

				// Plays the sound only when the hold starts, so dragging within the button stays
				// silent.
				if (!buttonHeld) {
					// If sound effects enabled, play button press sound.
					if(GameContext.isSoundOn())
						selectSound.play();
					buttonHeld = true;
				}

			} else {
				buttonHeld = false;
			}
		}
	} 
	
}

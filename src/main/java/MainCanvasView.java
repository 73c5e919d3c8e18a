/*
 * Runs a ring puzzle of eight switches drawn over a looping animation: paint draws the framed
 * screen, steps the current sequence and reads keys, while update picks the next animation state
 * from mode and direction. A direction key plays a transition sequence with finished set, and when
 * it ends the switch at the end of paint moves mode one position forward (1 to 8, wrapping) or
 * back. The action key toggles three flags chosen by mode and recomputes
 * Game.instance.puzzleSolved, which leads to mode 25 and then clears puzzleActive. loadResources
 * must run before paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvasView { // 八卦机关界面
	private Animation sprites = null;
	private Image[] images = null;

	/**
	 * Loads the sprite table and frames only when sprites is null, so repeated calls reuse them
	 * and a call after releaseResources reloads them.
	 */
	public final void loadResources() {
		if (this.sprites == null) {
			this.sprites = Animation.load("/bagua.ct");
			this.images = Animation.loadFrames(this.sprites, "/bagua_1.mpng",0);
		}
	}

	/**
	 * Drops only the animation data; the static hint images stay cached.
	 */
	public final void releaseResources() {
		this.sprites = null;
		this.images = null;
	}
	private short stateIndex = 0;
	private short frameCounter = 0;
	private short frameIndex = 0;
	private boolean frameEnded = false;

	/**
	 * Every state change restarts the sequence at frame 0 with a zero counter, so a stale
	 * frameEnded from the previous sequence cannot fire the end-of-sequence switch in paint.
	 */
	private void setStateIndex(short newState) {
		this.stateIndex = newState;
		this.frameIndex = 0;
		this.frameCounter = 0;
		this.frameEnded = false;
	}

	/**
	 * Direction 0 replays the current position's sequence (states 1 to 8); direction 1 sends mode
	 * 1 to state 9 and mode m from 2 to 8 to state 18 minus m, which the end switch in paint turns
	 * into the position before, e.g. mode 3 goes to 15 and then to 2. Setting finished starts
	 * frame stepping and blocks key input until the sequence ends.
	 */
	public final void update() {
		switch (this.mode) {
			case 0: 
			{
				// Direction -1 means no key read yet, and finished false lets paint accept input
				// on position 1 at once.
				this.mode =1;
				this.direction=-1;//键盘为无效值
				this.finished =false;
				this.setStateIndex((short) 1);
				return;
			}
			
			//八卦组，总控
			case 1:
				if (this.direction == 0) {
					this.mode =1;
					this.setStateIndex((short) 1);
					this.finished =true;
				}
				if (this.direction == 1) {
					this.mode =9;
					this.setStateIndex((short) 9);
					this.finished =true;
				}
				// With no direction chosen, position 1 only restarts its sequence and does not set
				// finished.
				if (this.direction==-1){
					this.mode=1; 
					this.setStateIndex((short) 1);
					return;
				}
				break;
			case 2:
				if (this.direction == 0) {
					this.mode =2;
					this.setStateIndex((short) 2);
					this.finished =true;
				}
				if (this.direction == 1) {
					this.mode =16;
					this.setStateIndex((short) 16);
					this.finished =true;
				}
				if (this.direction==-1){
					this.mode=2; 
					this.setStateIndex((short) 2);
					return;
				}
				break;
				
			case 3:
				if (this.direction == 0) {
					this.mode =3;
					this.setStateIndex((short) 3);
					this.finished =true;
				}
				if (this.direction == 1) {
					this.mode =15;
					this.setStateIndex((short) 15);
					this.finished =true;
					return;
				}
				break;
				
			case 4:
				if (this.direction == 0) {
					this.mode =4;
					this.setStateIndex((short) 4);
					this.finished =true;
				}
				if (this.direction == 1) {
					this.mode =14;
					this.setStateIndex((short) 14);
					this.finished =true;
					return;
				}
				break;
				
			case 5:
				if (this.direction == 0) {
					this.mode =5;
					this.setStateIndex((short) 5);
					this.finished =true;
				}
				if (this.direction == 1) {
					this.mode =13;
					this.setStateIndex((short) 13);
					this.finished =true;
					return;
				}
				break;
				
			case 6:
				if (this.direction == 0) {
					this.mode =6;
					this.setStateIndex((short) 6);
					this.finished =true;
				}
				if (this.direction == 1) {
					this.mode =12;
					this.setStateIndex((short) 12);
					this.finished =true;
					return;
				}
				break;
				
			case 7:
				if (this.direction == 0) {
					this.mode =7;
					this.setStateIndex((short) 7);
					this.finished =true;
				}
				if (this.direction == 1) {
					this.mode =11;
					this.setStateIndex((short) 11);
					this.finished =true;
					return;
				}
				break;
				
			case 8:
				if (this.direction == 0) {
					this.mode =8;
					this.setStateIndex((short) 8);
					this.finished =true;
				}
				if (this.direction == 1) {
					this.mode =10;
					this.setStateIndex((short) 10);
					this.finished =true;
				}
				break;			

				// Reached from paint once the puzzle is solved; the end switch in paint clears
				// puzzleActive when this sequence finishes.
				case 25: {
					this.setStateIndex((short) 25);
					this.finished = true;
					return;
				}
		}
	}

	/**
	 * Ignored while BattleCanvas.isBusy() returns true, so that mode change is dropped, not
	 * queued.
	 */
	public final void setMode(byte mode) {
		if (BattleCanvas.isBusy()) {
			return;
		}
		this.mode = mode;
	}

	public static MainCanvasView instance = null;
	/**
	 * Stays -1 until a key is read; paint sets 1 or 0 just before calling update.
	 */
	private byte direction=-1;
	
	public static MainCanvasView getInstance() {
		if (instance == null) {
			instance = new MainCanvasView();
		}

		return instance;
	}

	/**
	 * Holds positions 1 to 8, reverse transition states 9 to 16 and 25 for the solved sequence;
	 * the initial -1 matches no case, so update does nothing until mode is set to 0.
	 */
	private byte mode=-1;
	public boolean finished=false;

	/**
	 * One entry per ring slot, 1 when lit; paint toggles them and draws frame 16 plus the slot
	 * index for each lit one.
	 */
	private byte[] flags=new byte[8];
	
	/**
	 * Leaves puzzleSolved alone; paint recomputes it only after the next toggle.
	 */
	public final void clearFlags(){
	for(byte b=0;b<flags.length;b++){
		flags[b]=0;
	}
	}
	public final void paint(Graphics graphics) {
		//画边框
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		
		graphics.setColor(27, 5, 50);//底色
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		
		// Three nested one-pixel rectangles, each inset by one more pixel, form the border.
		graphics.setColor(0x000100);
		graphics.drawRect(0, 0, Game.screenWidth - 1, Game.screenHeight - 1);
		
		graphics.setColor(0xFEB650);
	    graphics.drawRect(1, 1, Game.screenWidth - 3, Game.screenHeight - 3);
		
		graphics.setColor(0x000100);
		graphics.drawRect(2, 2, Game.screenWidth - 5, Game.screenHeight - 5);
		
		graphics.drawImage(GameMenu.checkImage,3, Game.screenHeight -2 , Graphics.BOTTOM | Graphics.LEFT);
	    graphics.drawImage(GameMenu.backImage,Game.screenWidth-3, Game.screenHeight -2 , Graphics.BOTTOM | Graphics.RIGHT);
	    
		// The same corner image goes in all four corners, mirrored or rotated per corner.
		graphics.drawImage(GameMenu.cornerImage, 0, 0, 0);
		DrawUtil.drawTransformed(graphics, GameMenu.cornerImage, Game.screenWidth - GameMenu.cornerImage.getWidth(), 0, 0, Sprite.TRANS_MIRROR);
		DrawUtil.drawTransformed(graphics, GameMenu.cornerImage, 0, Game.screenHeight - GameMenu.cornerImage.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
		DrawUtil.drawTransformed(graphics, GameMenu.cornerImage, Game.screenWidth - GameMenu.cornerImage.getWidth(), Game.screenHeight - GameMenu.cornerImage.getHeight(), 0, Sprite.TRANS_ROT180);
	
	
		graphics.setColor(0xA77838);
		// The bar spans between the two bottom-corner images: with screen width 176 and image
		// width 20 it starts at x 24, is 127 wide and ends at 176 - 20 - 5; the fill sits one
		// pixel inside.
		graphics.drawRect(4+GameMenu.checkImage.getWidth(), Game.screenHeight-19,Game.screenWidth-(GameMenu.checkImage.getWidth()<<1) -9, 15);
		graphics.setColor(0xFFDD87);
		graphics.fillRect(5+GameMenu.checkImage.getWidth(), Game.screenHeight-18, Game.screenWidth-(GameMenu.checkImage.getWidth()<<1)-10, 14);
	    
	
		//底部按键提示
		if (sideImage == null) {
			// Loaded on first paint into static fields, so they outlive releaseResources and are
			// shared by every instance.
			sideImage = ImageLoader.loadImage("/LR_1.mpng");
		}
		if (textImage == null) {
			textImage = ImageLoader.loadImage("/wenzi_2_1.mpng");
		}
		   
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		
		DrawUtil.drawRegion(graphics, sideImage, 0, 0, 7, 9, (Game.screenWidth>>1)-45,Game.screenHeight - 15, 0);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, 4, (Game.screenWidth>>1)-31,Game.screenHeight - 13);
		DrawUtil.drawRegion(graphics, sideImage, 7, 0, 7, 9, (Game.screenWidth>>1), Game.screenHeight - 15, 0);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, 6, (Game.screenWidth>>1)+13,Game.screenHeight - 13);
				graphics.drawImage(textImage, (Game.screenWidth>>1)+35,Game.screenHeight - 16, 0);
				GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, 5, (Game.screenWidth>>1)+35+25+6,Game.screenHeight - 13);
		
		//八卦动画
		Animation.draw(graphics, this.images, this.sprites, this.sprites.sequences[this.stateIndex][this.frameIndex], Game.screenWidth / 2, Game.screenHeight / 2, false, false);
		// Frames advance only while a sequence is playing; otherwise the current frame is drawn
		// still.
		if (finished) {
			this.frameCounter = (short) (this.frameCounter + 1);

			// A frame is shown for its duration plus one paints: with duration 2 the counter
			// reaches 3 on the third paint and only then moves on.
			if (this.frameCounter > this.sprites.durations[this.stateIndex][this.frameIndex]) {
				this.frameIndex = (short) (this.frameIndex + 1);

				this.frameCounter = 0;

				// frameEnded is true only on the paint where the sequence wraps to frame 0, and
				// the switch at the end of this method consumes it in the same call.
				if (this.frameIndex >= this.sprites.sequences[this.stateIndex].length) {
					this.frameIndex = 0;
					this.frameEnded = true;
				} else {
					this.frameEnded = false;
				}
			} else {
				this.frameEnded = false;
			}
		}
		
		//画八卦
		for(byte b=0;b<flags.length;b++){
			// Lit slots are hidden while the solved sequence plays.
			if(flags[b]==1){
				if(this.mode!=25){
        Animation.draw(graphics, this.images, this.sprites, b+16, Game.screenWidth / 2, Game.screenHeight / 2, false, false);}
			}
		}
		
		//全部点亮后切换到结束动画
		if (Game.instance.puzzleSolved&&mode!=25) {
			mode=25;
			this.update();
		}

		// Keys are read only when no sequence is playing; each handled key calls Game.clearKeys so
		// it acts once.
		if(!finished){
		if (Game.isKeyDown(10)||Game.isKeyDown(4)) {
			direction =1;
			this.update();
			Game.clearKeys();
			
		}
		if (Game.isKeyDown(12)||Game.isKeyDown(6)) {
			direction =0;
			this.update();
			Game.clearKeys();
		}


				if (Game.isKeyDown(14)||Game.isKeyDown(5) || Game.isKeyDown(17)) {
				//切换当前位置对应的三格
				switch (this.mode){
				case 1:
					if(flags[6]==0){
						flags[6]=1;}
						else{
							flags[6]=0;}
					    if(flags[0]==0){
						flags[0]=1;}
						else{
							flags[0]=0;}
					    if(flags[2]==0){
						flags[2]=1;}
						else{
							flags[2]=0;}
						break;
							
					case 2:
						if(flags[7]==0){
							flags[7]=1;}
							else{
								flags[7]=0;}
						    if(flags[1]==0){
							flags[1]=1;}
							else{
								flags[1]=0;}
						    if(flags[3]==0){
							flags[3]=1;}
							else{
								flags[3]=0;}
						
						break;
						
					case 3:
						if(flags[0]==0){
							flags[0]=1;}
							else{
								flags[0]=0;}
						    if(flags[2]==0){
							flags[2]=1;}
							else{
								flags[2]=0;}
						    if(flags[4]==0){
							flags[4]=1;}
							else{
								flags[4]=0;}
						break;
						
					case 4:
						if(flags[1]==0){
							flags[1]=1;}
							else{
								flags[1]=0;}
						    if(flags[3]==0){
							flags[3]=1;}
							else{
								flags[3]=0;}
						    if(flags[5]==0){
							flags[5]=1;}
							else{
								flags[5]=0;}
						break;
						
					case 5:
						if(flags[2]==0){
							flags[2]=1;}
							else{
								flags[2]=0;}
						    if(flags[4]==0){
							flags[4]=1;}
							else{
								flags[4]=0;}
						    if(flags[6]==0){
							flags[6]=1;}
							else{
								flags[6]=0;}
						break;
						
					case 6:
						if(flags[3]==0){
							flags[3]=1;}
							else{
								flags[3]=0;}
						    if(flags[5]==0){
							flags[5]=1;
						}
							else{
								flags[5]=0;}
						    if(flags[7]==0){
							flags[7]=1;}
							else{
								flags[7]=0;}
						break;
						
					case 7:
						if(flags[4]==0){
							flags[4]=1;}
							else{
								flags[4]=0;}
						    if(flags[6]==0){
							flags[6]=1;}
							else{
								flags[6]=0;}
						    if(flags[0]==0){
							flags[0]=1;}
							else{
								flags[0]=0;}
						break;
					case 8:
						if(flags[5]==0){
							flags[5]=1;
						}
							else{
								flags[5]=0;}
						    if(flags[7]==0){
							flags[7]=1;
						}
							else{
								flags[7]=0;}
						    if(flags[1]==0){
							flags[1]=1;}
							else{
								flags[1]=0;}
						break;
			
				}
				// puzzleSolved is recomputed after every toggle and is true only if all eight flags are
				// 1.
				Game.instance.puzzleSolved = true;
				for(byte b=0;b<flags.length;b++){
				    if(flags[b]==0){
					Game.instance.puzzleSolved = false;
					break;
				} 
				}
				Game.clearKeys();
			}
			
		//重选
		if(Game.isKeyDown(18)){
			getInstance().finished = false;
			Game.instance.puzzleSolved = false;
			Game.instance.puzzleActive=false;
		}
			}
		
	    // When a transition sequence ends, moves to its target position: states 1 to 8 step
	    // forward in a cycle and reverse states 9 to 16 land one position back. Clearing finished
	    // reopens key input.
	    switch (this.mode) {
		case 1:
		case 15:
			if (this.frameEnded) {
				this.mode =2;
                this.setStateIndex((short) 2);
				this.frameEnded = false;
				this.finished = false;
			}
			break;

		case 2:
		case 14:
			if (this.frameEnded) {
				this.mode =3;
                this.setStateIndex((short) 3);
				this.frameEnded = false;
				this.finished = false;
			}
			break;

		case 3:
		case 13:
			if (this.frameEnded) {
				this.mode =4;
                this.setStateIndex((short) 4);
				this.frameEnded = false;
				this.finished = false;
			}
			break;

case 4:
case 12:
	if (this.frameEnded) {
		this.mode =5;
        this.setStateIndex((short) 5);
		this.frameEnded = false;
		this.finished = false;
	}
			break;

		case 5:
		case 11:
			if (this.frameEnded) {
				this.mode =6;
                this.setStateIndex((short) 6);
				this.frameEnded = false;
				this.finished = false;
			}
			break;
			
		case 6:
		case 10:
			if (this.frameEnded) {
				this.mode =7;
                this.setStateIndex((short) 7);
				this.frameEnded = false;
				this.finished = false;
			}
			break;
		case 7:
		case 9:
			if (this.frameEnded) {
				this.mode =8;
                this.setStateIndex((short) 8);
				this.frameEnded = false;
				this.finished = false;
			}
			break;

		case 8:
		case 16:
			if (this.frameEnded) {
				this.mode =1;
                this.setStateIndex((short) 1);
				this.frameEnded = false;
				this.finished = false;
			}
			break;

// Sets no new state at the end of the solved sequence; it only clears finished and puzzleActive.
case 25: {
	if (this.frameEnded) {
		this.finished = false;
		Game.instance.puzzleActive=false;
		return;
	}
	break;
}
	}}

	private static Image sideImage = null;
	private static Image textImage = null;

	public MainCanvasView() {
	}
}

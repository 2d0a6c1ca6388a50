package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import spaceship.Application;

/*
 * Gameplay screen: runs and draws the levels, keeps the score and
 * saves / loads the game state.
 */
public final class GameplayScreen extends GameScreen {

	//FOR SAVE GAME: state at the start of the current level
	private int s_live;
	private int s_score;
	private int s_friends;
	//time a ship takes to cross one cell: the player, the enemies, the enemies in alarm, ms
	public long player_timeout	= 0;
	public long enemy_timeout	= 0;
	public long alarm_timeout	= 0;
	//length of one game tick, ms
	public long tick_timeout	= 0;
	
	private boolean restart		= false;

	// GLOBAL VARIABLES ---------------------------------------------------------------------------
	public	Random			random; 		//random number generator
	public	int				screen_w; 		//screens' width
	public	int				screen_h; 		//screens' height
	public	int				scroll_x; 		//window's position toward game map: x
	public	int				scroll_y; 		//window's position toward game map: y
	public  Ship			player;
	public	int				key;			//player's direction
	public	boolean[]		itemActive; 	//picked-up items
	public	int[]			itemTimer; 		//items' remaining ticks
	public	boolean			alarm; 		 	//alarm is on
	public	int				alarmBlink; 	//blinking phase of the alarm frame
	public	int				alarmDelay;		//ticks until the alarm goes on
	public	boolean			doorOpen; 		//exit door is open
	public	Image[]			playerImages;
	public Image			i_arrow;
	public Image			i_endgame;
	public Image			i_menuicon;
	public Image			i_arrexit;
	public	Map				map;		 	//map
	public	Vector			object = null;
	public int				m_score 		= 0;
	private boolean			scroll_smooth 		= false; 	// smooth scrolling is running
	private int				scroll_target_x;
	private int				scroll_target_y;
	public	int				m_state 		= 0;
	private int				m_counter 		= 0; // counts how many times action occurs
	private int				m_countdown;
	public	int				m_looping;
	public	int				m_level 			= -1; 		// current level
	private Image			i_items;
	public	boolean			update_map;
	private int				maxScore 		= 0;
	private int				msgLen	 		= 0;
	public	long 			millis;
	private long			state_accumulator = 0;
	private long			common_accumulator = 0;

	/**
	 * 
	 * @param ch
	 */
	public GameplayScreen(GameCanvas ch)
	{
		super(ch);
		player_timeout 	= 450;
		enemy_timeout 	= 700;
		alarm_timeout 	= 450;
		tick_timeout 	= 210; 		//ms
		itemActive		= new boolean[8];
		itemTimer 		= new int[8];
		for(int i = 0; i < 8; i++)
		{
			itemActive[i] 	= false;
			itemTimer[i]	= 0;
		}
		random 			= new Random(System.currentTimeMillis());
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		screen_w 		= Application.screen_width;
		screen_h 		= Application.screen_height;
		playerImages	= new Image[3];
		// Load Images ----------------------------------------------------------------------------
		try
		{
			i_arrow = Image.createImage("/spaceship/res/arrows.png");
			i_items			= Image.createImage("/spaceship/res/items.png");
			playerImages[0]	= Image.createImage("/spaceship/pics_15/player0.png");
			playerImages[1]	= Image.createImage("/spaceship/pics_15/player1.png");
			playerImages[2]	= Image.createImage("/spaceship/pics_15/player2.png");
			i_menuicon		= Image.createImage("/spaceship/res/menuicon.png");
			i_arrexit		= Image.createImage("/spaceship/res/exitarr.png");
		}
		catch(IOException ioe) { System.out.println(ioe.getMessage()); }
		//Read the high score ---------------------------------------------------------------------
		try
		{
			RecordStore RS;
			// The best score is an int in record 1. If the store is empty, maxScore stays 0.
			if((RS = RecordStore.openRecordStore("highscore", true)).getNumRecords() > 0)
				maxScore = new DataInputStream(
					new ByteArrayInputStream(RS.getRecord(1))).readInt();
			RS.closeRecordStore();
		}
		catch(javax.microedition.rms.RecordStoreException e) { }
		catch(java.io.IOException e) { }
 		// create game map and objects
		map				= new Map(this);
		object 			= new Vector();
		// The player must go in first, at index 0, before changeState(4) adds enemies and looks up
		// player.
		object.addElement(player = new Ship(0, this));
		// Loads level 0. m_level starts at -1, and case 4 increments it before loading, so the
		// first file is lev0.pad.
		changeState(4);
		msgLen 			= Application.myfont.getTextWidth(Texts.get(9)) + 5;
		millis 			= System.currentTimeMillis();
	}//ctor --------------------------------------------------------------------------------------
	
	// Draws the screen shown before the next level
	private void drawNextLevel(Graphics g)
	{
		for(int y = -18; y < screen_h; y += 18)
			for(int x = -18; x < screen_w; x += 18)
			{
				// The tile grid is shifted by m_countdown % 18, so the background slides one pixel
				// per tick while the countdown runs. It starts one tile before the screen edge at
				// -18 so no gap shows.
				g.setClip(x + m_countdown % 18, y + m_countdown % 18, 18, 18);
				g.drawImage(map.roadImages[Tables.tileOffsets[24]],
							x + m_countdown % 18 - Tables.tileOffsets[25],
							y + m_countdown % 18 - Tables.tileOffsets[26], Graphics.TOP | Graphics.LEFT);
			}
		// m_level still holds the level just finished, so the next level's number as shown is
		// m_level + 2.
		Application.myfont.drawAligned(0, 0, g, Texts.get(21) + " " + (m_level + 2),
												   screen_w, screen_h, 1, 1);
		active = false;
	}
	
	// End of game (state 5): end picture with the score and the best score
	private void drawGameOver(Graphics g)
	{
		g.setClip(0, 0, screen_w, screen_h);
		g.drawImage(i_endgame, 0, 0, Graphics.TOP | Graphics.LEFT);
		int dY = Application.myfont.lineHeight;
		Application.myfont.drawAligned(0, dY / 2, g, Texts.get(34),
												screen_w, screen_h, 1, 0);
		Application.myfont.drawAligned(0, 2 * dY, g, Texts.get(35),
												screen_w, screen_h, 1, 0);
		Application.myfont.drawAligned(0, 3 * dY, g, "" + m_score,
												screen_w, screen_h, 1, 0);
		Application.myfont.drawAligned(0, 5 * dY, g, Texts.get(36),
												screen_w, screen_h, 1, 0);
		Application.myfont.drawAligned(0, 6 * dY, g, "" + maxScore,
												screen_w, screen_h, 1, 0);
		active = false;
	}
	
	// After the last level (state 6): end picture with the score and the best score
	private void drawVictory(Graphics g) //victory
	{
		g.setClip(0, 0, screen_w, screen_h);
		g.drawImage(i_endgame, 0, 0, Graphics.TOP | Graphics.LEFT);
		int dY = Application.myfont.lineHeight;
		Application.myfont.drawAligned(0, dY / 2, g, Texts.get(37),
												screen_w, screen_h, 1, 0);
		Application.myfont.drawAligned(0, 2 * dY, g, Texts.get(35),
												screen_w, screen_h, 1, 0);
		Application.myfont.drawAligned(0, 3 * dY, g, "" + m_score,
												screen_w, screen_h, 1, 0);
		Application.myfont.drawAligned(0, 5 * dY, g, Texts.get(36),
												screen_w, screen_h, 1, 0);
		Application.myfont.drawAligned(0, 6 * dY, g, "" + maxScore,
												screen_w, screen_h, 1, 0);
		active = false;
	}

	// ---------------------------------------------------------------
	private void update()
	{
		// time passed since the last update
		long temp 		= millis;
		millis 			= System.currentTimeMillis();
		// Every timer below uses the real elapsed time. Whole ticks of tick_timeout are taken
		// from the two accumulators, so a slow frame runs several ticks at once.
		long millisDiff = (millis - temp);
		state_accumulator += millisDiff;
		common_accumulator += millisDiff;
		if(scroll_smooth)
		{
			// smooth scrolling toward the target position
			if(!(scroll_x == scroll_target_x && scroll_y == scroll_target_y))
			{
				// Each frame moves a quarter of the remaining distance: half of it, then halved
				// again. For example, a target at 100 from 0 gives dx = 50 and a step of 25. Once
				// the half-distance is under 3, the view snaps to the target so it cannot creep
				// forever.
				int dx = (scroll_target_x - scroll_x) / 2;
				int dy = (scroll_target_y - scroll_y) / 2;
				if(!(scroll_x == scroll_target_x) && Math.abs(dx) < 3) scroll_x = scroll_target_x; else scroll_x+= dx / 2;
				if(!(scroll_y == scroll_target_y) && Math.abs(dy) < 3) scroll_y = scroll_target_y; else scroll_y+= dy / 2;
			}
			else scroll_smooth = false;
			for(int i = 1; i < object.size(); i ++)
			{
				Ship temp0 = (Ship)object.elementAt(i);
				if(temp0.dying) temp0.update(millisDiff);
			}
		}
		else
		{
			// State 0 lasts exactly one frame. State 1 then shows the blinking start message for
			// 11 ticks, about 2.3 s at 210 ms, before play (state 2) begins.
			if(m_state == 0) changeState(1);
			if(m_state == 1)
			{
				if(state_accumulator > tick_timeout)
				{ m_counter++; state_accumulator 	= 0; }
				if(m_counter > 10) changeState(2);
				for(int i = 1; i < object.size(); i ++)
				{
					Ship temp0 = (Ship)object.elementAt(i);
					if(temp0.dying) temp0.update(millisDiff);
				}
			}
			else if(m_state == 3) // "Level x" msg is on screen
			{
				if(state_accumulator > tick_timeout)
				{ m_countdown--; state_accumulator 	= 0; }
				if(m_countdown <= 0) changeState(4); // TRANSITION: START NEW LEVEL
			}
			else if(m_state == 2) // normal state; running
			{
				// Run passed millis through Player
				player.update(millisDiff);
				// update() of the player may change m_state, so centerView(false) runs only while
				// the game is still running.
				if(m_state == 2) 	player.centerView(false);
				
				// Run passed millis through the other objects
				for(int i = 1; i < object.size(); i++)
				{ ((Ship)object.elementAt(i)).update(millisDiff); }
				
				// Count down the items (temporary effects)
				while(state_accumulator > tick_timeout)
				{
				    for(int i = 0; i < 8; i++)
				    {
				    	if(itemActive[i])
				    		if(itemTimer[i] > 0)
				    		{
				    			itemTimer[i]--;
				    			if(itemTimer[i] == 0)
				    			{
				    				switch(i)
				    				{
				    				// Items 1, 5 and 6 just expire. Item 2 also resets the timer
				    				// of every other ship it set to 10000, and items 0 and 4 stay
				    				// active at 0.
				    				case 1:
				    				case 5:
				    				case 6:
				    					itemActive[i] = false; break;
				    				case 2:
				    						for(int q = 1; q < object.size(); q++)
				    							((Ship)object.elementAt(q)).setFrozenSeconds(0);
				    						itemActive[i] = false;
				    						break;
				    				}
				    			} // time up
				    		}
				    } // for all items
				    state_accumulator -= tick_timeout;
				}
			}
		}
		// This occurs in every state
		while(common_accumulator > tick_timeout)
		{
			// Alarm IS ON ---------------
			if(alarm)
			{
				// alarmBlink stays in 1..100. paint() uses only its value mod 10.
				if(alarmBlink == 100) alarmBlink = 0;
				alarmBlink++;
			}
			// Alarm IS OFF --------------
			else
			{
				// alarmDelay starts at 1000 ticks per level, about 210 s. It counts only while the
				// alarm is off, then all ships switch to the short timeout of 450.
				alarmDelay--;
				// when the delay is over all ships get the short timeout
				if(alarmDelay <= 0) 
				{
					for(int i = 1; i < object.size(); i++)
						((Ship)object.elementAt(i)).speed = 450;
					alarm = true;
				}
			}
			
			if(m_state == 5 || m_state == 6)
			{
				// The end screens stay up for m_looping ticks, set to 100. A key press zeroes
				// m_looping to end them at once. State 7 then restarts the level that was reached.
				if(m_looping <= 0) { changeState(7); return; }
				m_looping--;
			}
	
			// animate the opened door
			if(doorOpen)
			{
				// While the door is open, animFrame cycles 0..6 once per tick as its animation
				// frame.
				if(map.animFrame == 6) map.animFrame = 0;
				else 					map.animFrame++;
			}
			common_accumulator -= tick_timeout;
		}
	}
	
	// -------------------------------------------------------------------------------------------
	private void drawOffscreenArrow(Graphics g1)
	{
		int offset = 0;
		boolean drawArrow = false;
		
		// The exit position is given in 18-pixel tiles. The result is its screen position relative
		// to the view centre, with x shifted 9 pixels to the tile's middle.
		int m_off_x = map.startX * 18 - scroll_x - 9 + screen_w / 2;
		int m_off_y = map.startY * 18 						 - scroll_y + screen_h / 2;
		int w = 0;
		int h = 0;
		if(doorOpen) // door is now opened.. we indicate with arrow
		{			
			if(m_off_x < 0) // left
			{
				w = 0;
				if(m_off_y < 0) // left; up
				{
					drawArrow = true;
					h = 0; 	offset = 0;
				}
				else if(m_off_y > screen_h) // left; down
				{
					drawArrow = true;
					h = 5; 	offset = screen_h - 14;
				}
				else
				{
					drawArrow = true;
					h = 3; 	offset = m_off_y;
				}
			}
			else if(m_off_x > screen_w) // right
			{
				w = screen_w - 14;
				if(m_off_y < 0) // right; up
				{
					drawArrow = true;
					h = 2; 	offset = 0;
				}
				else if(m_off_y > screen_h) // right; down
				{
					drawArrow = true;
					h = 7; 	offset = screen_h - 14;
				}
				else
				{
					drawArrow = true;
					h = 4; 	offset = m_off_y;
				}
			}
			else
			{
				w = m_off_x;
				drawArrow = true;
				
				if(m_off_y < 0) // middle; up
				{
					offset = 0; h = 1;
				}
				else if(m_off_y > screen_h) // middle; down
				{
					h = 6; 	offset = screen_h - 14;
				}
				else { drawArrow = false; }
			}
			
			if(drawArrow)
			{
				// i_arrexit is a strip of 14x14 frames. Frame h sits at x = h * 14, so the image
				// is shifted left by h * 14 under the clip.
				g1.setClip(w, offset, 14, 14);
				g1.drawImage(i_arrexit, w - h * 14, offset, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	// -------------------------------------------------------------------------------------------
	/**
	 * Paints everything
	 */
	public final synchronized void paint(Graphics g1)
	{
		active = true;
		// update() may set update_map, for example when a level loads. The frame is then skipped
		// instead of being drawn half-built.
		update_map = false; 	// when set during update() this frame is not drawn
		screen_w = Application.screen_width;
		screen_h = Application.screen_height;
		update();
		if(update_map) return;
		if(m_state == 5) { drawGameOver(g1);  return; }
		if(m_state == 6) { drawVictory(g1);  return; } // victory
		if(m_state == 3) { drawNextLevel(g1); return; } 	// intro next level
		// background
		map.render(g1);
		// other ships
		for(int i = 1; i < object.size(); i++)
		{ ((Ship)object.elementAt(i)).render(g1); }
		
		// Hero Ship ****************************************
		player.render(g1);
		// Hero Ship ****************************************
		
		// Draw an arrow on the border toward the open exit
		drawOffscreenArrow(g1);
		
		// This gives a triangle wave 0..5..0 over 10 ticks. Multiplied by 51, it spans 0..255 of
		// red.
		int cr2 = alarmBlink % 10;
		if(cr2 > 5) cr2 = 10 - cr2;
		
		if(alarm) // alert frame
		{
			g1.setClip(0,		 		0, screen_w, screen_h);
			g1.setColor(cr2 * 51, 		0, 0);
			g1.fillRect(0, 0, 2, screen_h);
			g1.fillRect(0, 0, screen_w, 2);
			g1.fillRect(0, screen_h - 2, screen_w, 2);
			g1.fillRect(screen_w - 2, 0, 2, screen_h);
		}
		
		if(itemActive[6]) // blinking yellow frame
		{
			int col = (itemTimer[6] % 2) * 255;
			g1.setClip(0, 0, screen_w, screen_h);
			g1.setColor(col, col, 0);
			g1.fillRect(0, 0, 2, screen_h);
			g1.fillRect(0, 0, screen_w, 2);
			g1.fillRect(0, screen_h - 2, screen_w, 2);
			g1.fillRect(screen_w - 2, 0, 2, screen_h);
		}
		// print amount of Players lives which are left (at most 10)
		int Nlives = player.lives > 10 ? 10 : player.lives;
		for(int i = 1; i <= Nlives; i++)
		{
			g1.setClip(screen_w - (9 * i) - 5	,5	,9 ,8);
			g1.drawImage(i_items, screen_w - (9 * i) - 5, 5, Graphics.TOP | Graphics.LEFT);
		}

		// score blinks for a while after it changes
		if(!(itemActive[5] && (itemTimer[5] % 4 >= 2)))
			Application.myfont.drawText(0, 0, g1, "" + m_score);
		// item icons
		if(itemActive[4] && (itemTimer[4] % 4 < 2))
		{
			g1.setClip(24 + msgLen, screen_h - 23, 9, 19);
			g1.drawImage(i_items, 24 + msgLen - 71, screen_h - 23, Graphics.TOP | Graphics.LEFT);
		}
		if(itemActive[0] && (itemTimer[0] % 4 < 2))
		{
			g1.setClip(10 + msgLen, screen_h - 23, 9, 19);
			g1.drawImage(i_items, 10 + msgLen - 52, screen_h - 23, Graphics.TOP | Graphics.LEFT);
		}
		// For items 1 and 2 (timer 300), the icon stays steady while the timer is between 101 and
		// 279. It blinks only at the start and near the end.
		if(itemActive[1] && ((itemTimer[1] % 4 < 2) || (itemTimer[1] > 100 && itemTimer[1] < 280)))
		{
			g1.setClip(38 + msgLen, screen_h - 23, 17, 19);
			g1.drawImage(i_items, 38 + msgLen - 29, screen_h - 23, Graphics.TOP | Graphics.LEFT);
		}
		if(itemActive[2] && ((itemTimer[2] % 4 < 2) || (itemTimer[2] > 100 && itemTimer[2] < 280)))
		{
			g1.setClip(60 + msgLen, screen_h - 23, 19, 19);
			g1.drawImage(i_items, 60 + msgLen - 9, screen_h - 23, Graphics.TOP | Graphics.LEFT);
		}
		if(itemActive[6] && (itemTimer[6] % 4 < 2))
		{
			g1.setClip(81 + msgLen, screen_h - 23, 12, 19);
			g1.drawImage(i_items, 81 + msgLen - 89, screen_h - 23, Graphics.TOP | Graphics.LEFT);
		}
									
		// Draw menu icon
		int height = screen_h - i_menuicon.getHeight() - 1;
		g1.setClip(0, 0, screen_w, screen_h);
		g1.drawImage(i_menuicon, 1, height, Graphics.TOP | Graphics.LEFT);
		if(m_state == 1 && (m_counter % 4 < 2))
			Application.myfont.drawAligned(0, 0, g1, Texts.get(23),
											screen_w, screen_h, 1, 1);
		active = false;
	} // -----------------------------------------------------------------------------------------

	public final void keyPressed(int k)
	{
		int action = super.game.mapKeyCode(k);
		switch(action)
		{
			case 0 :
				key = 0; 	break;
			case 1 :
				key = 3; 	break;
			case 2 :
				key = 2; 	break;
			case 3 :
				key = 1;		break;
			case 4 :
			case 5 :
			case 6 :
				// Fire-type actions skip the level message or the end screens. Otherwise, actions
				// 5 and 6 open screen 2. Action 4 does nothing here.
				if(m_state == 3) // skip the level message
				{
					changeState(4);
					return;
				}
				if(m_state == 5 || m_state == 6)
				{
					m_looping = 0;
					return;
				}
				if(action != 4)
				{
					Application.splayer.play("select");
					super.game.changeState(2);
				}
				break;
		}
	}
	
	public final void keyRepeated(int k)
	{	
	} //
	
	public final void scrollTo(int x, int y, boolean smooth)
	{
		if(smooth)
		{
			scroll_smooth = true;
			scroll_target_x = x;
			scroll_target_y = y;
		}
		else
		{
			scroll_smooth = false;
			scroll_x = x;
			scroll_y = y;
		}
	} //
	
	public final void loadGameSettings()
	{
		RecordStore RS = null;
		DataInputStream bf_in2 = null;
		try { RS = RecordStore.openRecordStore("gamestore", true); }
		catch (javax.microedition.rms.RecordStoreException e) { return; };
		
		try
		{
			// Nothing is restored unless record 1 exists.
			if(RS.getNumRecords() == 0) { RS.closeRecordStore(); return; }
			bf_in2 = new DataInputStream(new ByteArrayInputStream(RS.getRecord(1)));
		}
		catch(javax.microedition.rms.RecordStoreException e) { };
				
		try
		{
			// Fields are read in exactly the order saveGameSettings writes them. Any change to one
			// must be made to the other.
			for(int i = 0; i < 8;i++)
			{
				itemActive[i] = bf_in2.readBoolean();
				itemTimer[i] = bf_in2.readInt();
			}
			alarm = bf_in2.readBoolean();
			m_score    = bf_in2.readInt();
			alarmDelay = bf_in2.readInt();
			doorOpen = bf_in2.readBoolean();
			m_level  = bf_in2.readInt();
			s_live = bf_in2.readInt();
			s_score = bf_in2.readInt();
			s_friends = bf_in2.readInt();
			map.load(bf_in2);
			int objectCount = bf_in2.readInt();
			object.removeAllElements();
			for(int i = 0; i < objectCount; i++)
			{
				Ship temp = new Ship(this);
				object.addElement(temp);
				temp.load(bf_in2);
			}
			// Ships are rebuilt from the stored count. The first written is the player, so index 0
			// is again the player.
			player = (Ship)object.elementAt(0);
		}
		catch(IOException ie) { }
		
		try {RS.closeRecordStore();} catch (javax.microedition.rms.RecordStoreException e) {};
		key = player.dir;
		alarmBlink = 0;
		// A loaded game always resumes straight into play, without the start message.
		m_state = 2;
		scroll_smooth = false;
	} //
	
	public final void saveGameSettings()
	{
		RecordStore RS = null; // open or recreate the record store
		// Transient states are moved to a steady one before writing, so a load that sets state 2
		// fits. Case 3 advances into the next level before saving. End screens are never saved.
		switch(m_state)
		{
			case 0:
			case 1: changeState(2); break;
			case 3: changeState(4);		break;
			case 5:
			case 6: return;
		}
		ByteArrayOutputStream bf_out = null;
		DataOutputStream bf_out2      = null;
		try
		{
			bf_out = new ByteArrayOutputStream();
			bf_out2 = new DataOutputStream(bf_out);
			for(int i = 0; i < 8;i++)
			{
				bf_out2.writeBoolean(itemActive[i]);
				bf_out2.writeInt(itemTimer[i]);
			}
			bf_out2.writeBoolean(alarm);
			bf_out2.writeInt(m_score);
			bf_out2.writeInt(alarmDelay);
			bf_out2.writeBoolean(doorOpen);
			bf_out2.writeInt(m_level);
			bf_out2.writeInt(s_live);
			bf_out2.writeInt(s_score);
			bf_out2.writeInt(s_friends);
			map.save(bf_out2);
			bf_out2.writeInt(object.size());
			for(int i = 0;i < object.size(); i++)
				((Ship)object.elementAt(i)).save(bf_out2);
					
		}
		catch(IOException ie) { System.out.println(ie.getMessage()); }
		
		try {RS = RecordStore.openRecordStore("gamestore", true); } catch (javax.microedition.rms.RecordStoreException e) { return; };
		try
		{
			// The save always occupies record 1. It is added the first time and overwritten after
			// that.
			if(RS.getNumRecords() == 0)
				RS.addRecord(bf_out.toByteArray(), 0, bf_out.toByteArray().length);
			else
				RS.setRecord(1, bf_out.toByteArray(), 0, bf_out.toByteArray().length);
		}
		catch(javax.microedition.rms.RecordStoreException e) {};
		try {RS.closeRecordStore();}
		catch(javax.microedition.rms.RecordStoreException e) {}

	} //

	/**
	 * Add points to players' score
	 * @param score
	 */
	public final void addScore(int score)
	{
		itemActive[5] = true;itemTimer[5] = 20; // score blinking
		// an extra life for every 100 points
		if(m_score / 100 < (m_score + score) / 100)
		{
			player.lives++;
			Application.splayer.play("addlife");
		}
		m_score   += score;
	} //

	/**
	 * Applies a picked-up item
	 * @param n: a number of the item
	 */
	public final void applyPowerup(int n) 
	{
		switch(n)
		{
			case 0: 
				itemActive[n] = true;
				itemTimer[n] = 20;
				// The door opens only once both items 0 and 4 are active. Whichever is picked up
				// second triggers it.
				if(itemActive[4] && itemActive[0]) // both parts open the door
				{
					Application.splayer.play("opendoor");
					doorOpen = true;
				}
				break;
			case 1:
			case 2:
			
				Application.splayer.play("mitem");	
				itemActive[n] = true;
				// 300 ticks is about 63 s at 210 ms per tick.
				itemTimer[n] = 300;
				if(n == 2)
				{
					for(int i = 1; i < object.size(); i++)
						((Ship)object.elementAt(i)).setFrozenSeconds(10000);
				}	
				break; 
				
			case 4:
				itemActive[n] = true; itemTimer[n] = 20;
				if(itemActive[4] && itemActive[0])
				{
					Application.splayer.play("opendoor");
					doorOpen = true;
				}
				break;
			case 5: 		addScore(10); 			break;
			
			case 6:
				Application.splayer.play("mitem");	
				itemActive[n] = true; itemTimer[n] = 20;
				// destroys the ships near the player
				for(int i = 1; i < object.size(); i++)
				{
					Ship temp0 = (Ship)object.elementAt(i);
					// The distance is taken in whole tiles, so ships up to 9 tiles away on each
					// axis (up to 179 px) are destroyed.
					if(Math.abs(temp0.posX -player.posX) / 18 <= 9) 
						if(Math.abs(temp0.posY - player.posY) / 18 <= 9)
							temp0.die();
				}
				break;
			case 7: // a friendly ship joins
				Ship friend;
				object.addElement(friend = new Ship(1, this));
				friend.friendly = true;
				// A new friend takes the same timeout as the other ships for the current alarm
				// state.
				if(alarm)
					friend.speed = 450;
				else
					friend.speed = 700;
				break;
		}//
	} //

	// ---------------------------------------------------------------------------------------------
	/**
	 * Called when GameScreen state is changed
	 */
	public final void changeState(int nstate)
	{
		switch(nstate) 
		{
			case 0:	player.centerView(true);				break;
			case 1: m_counter = 0;				break;
			case 2:													break;
			// A passed level is checked against 19. After it, the victory screen replaces the
			// next-level message.
			case 3: if(m_level == 19) // last level passed
					{ 		changeState(6); 				return; 	}
					m_countdown = 30; 																break;
			case 5:
			// A new best score is written to record 1 of "highscore", the record the constructor
			// reads.
			case 6: Application.splayer.play("endgame");				m_looping = 100;
					if(m_score > maxScore)
					{
						RecordStore RS; maxScore = m_score;
							try
							{
									RS = RecordStore.openRecordStore("highscore", true);
									ByteArrayOutputStream bf_out = new ByteArrayOutputStream();
									DataOutputStream bf_out2 = new DataOutputStream(bf_out);
									bf_out2.writeInt(m_score);
									if(RS.getNumRecords() == 0)
										RS.addRecord(bf_out.toByteArray(), 0, bf_out.toByteArray().length);
									else
										RS.setRecord(1, bf_out.toByteArray(), 0, bf_out.toByteArray().length);
									RS.closeRecordStore();
							}
							catch (javax.microedition.rms.RecordStoreException e) {}
							catch (IOException e2) {}
					} //
					try { i_endgame = Image.createImage("/spaceship/endgame/end132x176.png"); }
					catch(IOException e) { System.out.println(e.getMessage()); }
													break;
			case 7: // restart the current level
				// Restart keeps only the player, then re-adds as many friends as the level began
				// with.
				while(object.size() > 1)
					object.removeElementAt(1);			
				for(int i = 0; i < s_friends; i++)
				{
					Ship temp = new Ship(1, this);
					object.addElement(temp);
					temp.friendly = true;
				}
				// This is decremented because case 4 increments m_level again, so the same level
				// reloads. The restart flag stops that reload from giving the 50-point level
				// bonus.
				m_level--;
				player.lives = s_live;
				m_score = s_score;
				restart = true;
				changeState(4); //NEW LEVEL STARTS HERE!!
				restart = false;
				return;
			case 4: m_level++;
					// Each level after the first adds 50 points, unless the level is being
					// restarted.
					if(m_level > 0 && !restart) addScore(50);
					map.loadLevel("/spaceship/res/lev" + m_level + ".pad");
					// Remove all ships except the friendly ones
					int i = 1;
					while(i < object.size())
					{
						Ship temp = (Ship)object.elementAt(i);
						if(temp.friendly) i++; 
						else object.removeElementAt(i);
					}

					// Add enemies for the next level
					for(i = 0; i < Tables.enemyCounts[m_level]; i++)
					{
						object.addElement(new Ship(1, this));
					}
					for(i = 0; i < object.size(); i++)
						((Ship)object.elementAt(i)).reset();
					key = player.dir;
					for(i = 0; i < 8; i++)
					{
						itemActive[i] = false;
						itemTimer[i] = 0;
					}
					alarmBlink 		= 0;
					alarmDelay 		= 1000;
					alarm 		= false;
					Ship enemy0;
					for(i = 1; i < object.size(); i++)
					{
						enemy0 			= (Ship)object.elementAt(i);
						enemy0.speed	= 700;
						enemy0.setFrozenSeconds(5);
					}
					this.scrollTo(map.width * 18 / 2, map.height * 18 / 2, false); // centering
					// The nested call sets m_state to 0. nstate is set to 0 too, so the assignment
					// at the end does not overwrite it with 4.
					changeState(0); nstate = 0;
					doorOpen 	= false;
					
					// remember the state for restarting the level
					s_live = player.lives;
					s_score = m_score;
					s_friends = 0;
					for(i = 1; i < object.size(); i++)
						if(((Ship)object.elementAt(i)).friendly) 
							s_friends++;
														break;

		}
		m_state = nstate;
	} // -----------------------------------------------------------------------------------------

}

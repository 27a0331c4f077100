/*
 * Holds the current level as a grid of cell codes, loads it from a packed resource, animates
 * moving arrows, warps and a disband effect, and repaints only the cells marked dirty. LoadLevel
 * fills actlevel, builds the arrow and warp lists and marks everything dirty. AnimLevel and
 * rundisband advance state each tick and mark changed cells through SetInvalidxy. PaintLevel then
 * draws the dirty cells and border strips, clears their flags, and draws warps, arrows and the
 * disband overlay on top. A cell changed outside these methods is not redrawn unless it is marked.
 */
package pack;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class levels  {

	SoundPlayer sound;
	
	public levels(SoundPlayer s){
		sound=s;
	}
	
	/**
	 * One dirty flag per grid cell, indexed y*BLOCK_X+x; PaintLevel redraws a flagged cell and
	 * then clears its flag.
	 */
	protected boolean[] invalid=new boolean[game.BLOCK_X*game.BLOCK_Y];
	
	/**
	 * Dirty flags for the border strips around the grid: 0 top, 1 right, 2 bottom, 3 left,
	 * matching the fillRect cases in PaintLevel.
	 */
	protected boolean[] invalidborder=new boolean[4];
	/**
	 * A coordinate off the grid only flags the border strip on that side and returns. A cell on
	 * the grid's edge flags both the cell and its adjacent strip, so that the frame next to it is
	 * repainted too.
	 */
	protected void SetInvalidxy(int x,int y){
		int maxx=game.BLOCK_X,maxy=game.BLOCK_Y;
		if (x<0) {invalidborder[3]=true;return;}
		if (x>=maxx) {invalidborder[1]=true;return;}
		if (y<0) {invalidborder[0]=true;return;}
		if (y>=maxy) {invalidborder[2]=true;return;}
		invalid[y*maxx+x]=true;
		if (x==maxx-1) invalidborder[1]=true;
		if (y==maxy-1) invalidborder[2]=true;
		if (y==0) invalidborder[0]=true;
		if (x==0) invalidborder[3]=true; 
	}
	/**
	 * Off-grid neighbours of an edge cell become border flags rather than array writes, so this
	 * never indexes outside invalid.
	 */
	protected void SetInvalid3x3(int x,int y){
		for (int xx=x-1;xx<=x+1;xx++)
			for (int yy=y-1;yy<=y+1;yy++)
				SetInvalidxy(xx, yy);
	}
	protected void ClearInvalid(){
		for (int x=0;x<game.BLOCK_X*game.BLOCK_Y;x++) invalid[x]=false;
	}
	
	
	private boolean clearScreen=true;
	/**
	 * Also requests a full-screen clear, which PaintLevel performs once the menu is closed.
	 */
	protected void SetInvalid(){
		clearScreen=true;
		for (int x=0;x<game.BLOCK_X*game.BLOCK_Y;x++) invalid[x]=true;
	}
	
	
	public int[] actlevel=new int[game.BLOCK_X*game.BLOCK_Y]; //actlevel (boxpos)
	public static final int BLOCK_COUNT=42;
	protected int disbandanim;
	
	private int warpanim=0,warpanimspeed=2;
	protected boolean disbandit=false;
	private boolean doubledisband=false;
	private int disbandanimspeed=3,disbandtype;
	public static final int disband_anim_count=5;
	
	/**
	 * Pixels an arrow moves per tick, and also the most cells one move may chain through mirror
	 * and turn blocks.
	 */
	private int arrowstep=2*2;
	private int arrowcount=0,arrowblock[],arrowpos[];
	private int warpcount=0,warppos[];
	/**
	 * Arrow codes are spaced by 2 (162, 164, 166, 168), so (code-ALEFT)*12/2 gives a 12-pixel step
	 * per direction in the arrow strip.
	 */
	private final int ALEFT=162;
	private final int ARIGHT=ALEFT+2;
	private final int AUP=ARIGHT+2;
	private final int ADOWN=AUP+2;
	private int disbandDir=Canvas.UP;
	
	
	public void LoadLevel(int level){
		arrowcount=0; arrowblock=null; arrowpos=null;
		warpcount=0; warppos=null;
		
		InputStream blockdata;
		if ((blockdata= getClass().getResourceAsStream("/levelsbin.png"))==null)
			System.err.println("Leveldata in: '"+ "levelsbin.png"+
							"' could not be opened");
		
		try {
			// Levels up to 55 are full grids stored back to back. Later levels use 40 bytes each
			// after those 55. For example, level 57 skips 55*BLOCK_X*BLOCK_Y+40 bytes.
			if (level<=55) blockdata.skip((level-1)*(game.BLOCK_X*game.BLOCK_Y));
			else blockdata.skip(game.BLOCK_X*game.BLOCK_Y*55+(level-56)*40);
		} catch (IOException e)	{}
		
		// Short levels fill only the first 40 cells (rows 0 to 3); the rest stay blank from the fill
		// below.
		int countlevels=(level<=55)?game.BLOCK_X*game.BLOCK_Y:40;
		// Every cell starts as BLANK so cells a short level does not supply are drawn as blank.
		for (int x=0;x<game.BLOCK_X*game.BLOCK_Y;x++) actlevel[x]=game.BLANK;
		for (int x=0;x<countlevels;x++){
			try {
				actlevel[x]=blockdata.read();
			} catch (IOException e) {System.err.println("levelsbin.png could not be read");}
		}
		
		try {
			blockdata.close();
		} catch (IOException e) {System.err.println("levelsbin.png could not be closed");}
		
		// Counts are needed first so that the position arrays can be allocated at their exact
		// size.
		for (int x=0;x<game.BLOCK_X*game.BLOCK_Y;x++){
			if (actlevel[x]>=ALEFT & actlevel[x]<=ADOWN)
				arrowcount++; //count arrows for the array allocation
			if (actlevel[x]==game.WARP)
				warpcount++;
		}
		// With no arrows and no warps the arrays stay null; the loops in PaintLevel and RunArrows
		// are bounded by the zero counts, so they never touch them.
		if (arrowcount>0 | warpcount>0){
			int acountpos=0,wcountpos=0;
			// arrowblock holds triples (cell x, cell y, direction code) and arrowpos holds pairs
			// of pixel coordinates. The same index s selects the same arrow in both arrays.
			arrowblock=new int[arrowcount*3];
			arrowpos  =new int[arrowcount*2];
			warppos   =new int[warpcount*2];
			for (int x=0;x<game.BLOCK_X;x++)
				for (int y=0;y<game.BLOCK_Y;y++){
					if (actlevel[y*game.BLOCK_X+x]>=ALEFT & actlevel[y*game.BLOCK_X+x]<=ADOWN){
						arrowblock[acountpos*3+0]=x;
						arrowblock[acountpos*3+1]=y;
						arrowblock[acountpos*3+2]=actlevel[y*game.BLOCK_X+x];
						arrowpos  [acountpos*2+0]=game.START_X+x*game.TILE_X;
						arrowpos  [acountpos*2+1]=game.START_Y+y*game.TILE_Y;
						acountpos++;
					}
					if (actlevel[y*game.BLOCK_X+x]==game.WARP){
						warppos   [wcountpos*2+0]=game.START_X+x*game.TILE_X;
						warppos   [wcountpos*2+1]=game.START_Y+y*game.TILE_Y;
						wcountpos++;
					}
				}
		}
		
		SetInvalid();
	}
	
	/**
	 * Drawing uses one sprite sheet, game.all. Each tile is drawn by clipping to the cell and
	 * shifting the sheet so that the wanted tile lands in the clip.
	 */
	protected void PaintLevel(Graphics g,game gg){
		int d=0,x=0,y=0;
		// While a menu is showing, clearScreen stays set and the clear is deferred.
		if (clearScreen && gg.menu.menustate==0){
			g.setClip(0, 0, gg.getWidth(), gg.getHeight());
			g.fillRect(0, 0, gg.getWidth() , gg.getHeight());
			clearScreen=false;
		}
		
		for (int i=0;i<4;i++){
			if (invalidborder[i]){
				if (!game.demo) g.setClip(0, 0, gg.getWidth() , gg.getHeight());
				else g.setClip(0, 0, gg.getWidth() , 49);
				invalidborder[i]=false;
				switch (i) {
				case 0:g.fillRect( 0           ,0         ,128,1); break;
				case 1:g.fillRect( 124         ,0         , 4,110); break;
				case 2:g.fillRect( 0           ,109       ,128,2); break;
				case 3:g.fillRect( 0           ,0         , 4,110); break; }
			}
		}
		
		int ii=0,xx=0,yy=0;
		for (xx=0;xx<game.BLOCK_X;xx++){
			for (yy=0;yy<game.BLOCK_Y;yy++){
				ii=yy*game.BLOCK_X+xx;
				if (invalid[ii]){
					invalid[ii]=false;
					// In demo mode the clip is 49 pixels high, so the rest of a column below row 3
					// is skipped.
					if (game.demo && yy>3) break;
					d=actlevel[ii];
					x=game.START_X+xx*game.TILE_X;
					y=game.START_Y+yy*game.TILE_Y;
					g.setClip(x, y, game.TILE_X, game.TILE_Y);
					
					// Any odd cell value is drawn with the question mark tile.
					if (d%2==1) d=game.QUESTIONMARK;
					//arrows and warps are drawn separately
					if (d>=ALEFT & d<=ADOWN | d==game.WARP){
						continue;
					}
					// Codes 80 to 118 are drawn with the same tile as codes 0 to 38.
					if (d>=80 & d<=118) d-=80;
					if (d>=0 & d<=38){
						// Even codes 0 to 38 step 6 pixels per code, so one tile per 12 pixels;
						// for example d=4 uses sheet offset 24.
						g.drawImage(game.all, x-d*12/2, y-0, 0);
					}else{
					if (d==game.BLANK){
						g.drawImage(game.all, x-game.IMBLANK[0], y-game.IMBLANK[1], 0);
					}else{
					if (d>=170 & d<=178){
						g.drawImage(game.all, x-((d-170)*12/2+game.IMBAL[0]), y-game.IMBAL[1], 0);
					}else{
					if (d>=game.DISBAND & d<=game.VERTMIRROR){
						g.drawImage(game.all, x-((d-game.DISBAND)*12/2+game.IMDIS[0]), y-game.IMDIS[1], 0);
					}else{
					if (d == game.HORIZMIRROR){
						g.drawImage(game.all, x-game.IMVER[1][0], y-game.IMVER[1][1], 0);
					}else{
					if (d >= game.QUESTIONMARK & d <= game.EXCLAMATIONMARK){
						g.drawImage(game.all, x-((d-game.QUESTIONMARK)*12/2+game.IMQUEST[0]), y-game.IMQUEST[1], 0);
					}
					}}}}}
				}
			}
		}
		
		//draw warps
		for (int s=0;s<warpcount;s++){
			xx=warppos[s*2  ];
			yy=warppos[s*2+1];
			g.setClip(xx,yy,game.TILE_X,game.TILE_Y);
			g.drawImage(game.all, xx-warpanim*12-game.IMWARP[0], yy-game.IMWARP[1], 0);
		}
		
		//draw movingarrows
		for (int s=0;s<arrowcount;s++){
			d=arrowblock[s*3+2]; //dir
			x=(d-ALEFT)*12/2+game.IMARROW[0];
			int tx=arrowpos[s*2  ];
			int ty=arrowpos[s*2+1];
			g.setClip(tx,ty,game.TILE_X,game.TILE_Y);
			g.drawImage(game.all, tx-x, ty-game.IMARROW[1], 0 );
		}
		
		
		if (disbandit){
			int off=0;
			
			// Disband frames step 12 pixels per frame; up and left use the second frame row.
			x=disbandanim*12+game.IMDISBAND[0][0];
			y=game.IMDISBAND[0][1];
			if (disbandDir==Canvas.UP || disbandDir==Canvas.LEFT){
				x=disbandanim*12+game.IMDISBAND[1][0];
				y=game.IMDISBAND[1][1];
			}
			xx=game.START_X+game.splitblock[0]*game.TILE_X;
			yy=game.START_Y+game.splitblock[1]*game.TILE_Y;
			
			g.setClip(xx,yy,game.TILE_X,game.TILE_Y);
			// The tile that was in the cell is redrawn first, then the disband frame is drawn over
			// it.
			if (disbandtype>=0 && disbandtype<=38){
				off=disbandtype*12/2;
				g.drawImage(game.all, xx-off, yy-0, 0);
			}
			if (disbandtype==game.DISBAND){
				off=(disbandtype-game.DISBAND)*12/2+game.IMDIS[0];
				g.drawImage(game.all, xx-off, yy-game.IMDIS[1], 0);
			}
			g.drawImage(game.all, xx-x, yy-y, Graphics.TOP|Graphics.LEFT);
			
			if (doubledisband){
				xx=game.START_X+game.splitblock[2]*game.TILE_X;
				yy=game.START_Y+game.splitblock[3]*game.TILE_Y;
				
				g.setClip(xx,yy,game.TILE_X,game.TILE_Y);
				if (disbandtype>=0 && disbandtype<=38){
					off=disbandtype*12/2;
					g.drawImage(game.all, xx-off, yy-0, 0);
				}
				if (disbandtype==game.DISBAND){
					off=(disbandtype-game.DISBAND)*12/2+game.IMDIS[0];
					g.drawImage(game.all, xx-off, yy-game.IMDIS[1], 0);
				}
				g.drawImage(game.all, xx-x, yy-y, Graphics.TOP|Graphics.LEFT);
			}
			
		}
	}// PaintLevel
	
	
	/**
	 * Moves each arrow by arrowstep pixels per call. A new target cell is chosen only when the
	 * pixel position has reached the current cell's origin in the direction of travel.
	 */
	private void RunArrows(){
		int bx,by,d,x,y,dd=0;
		boolean onblock;
		int ox,oy;
		boolean wrapped; //set when this arrow passed a wrap block
		
		for (int s=0;s<arrowcount;s++){
			bx=arrowblock[s*3+0]; //blockpos
			by=arrowblock[s*3+1]; //blockpos
			d=arrowblock[s*3+2]; //dir
			x=arrowpos  [s*2+0];
			y=arrowpos  [s*2+1];
			ox=bx; oy=by;
			onblock=false; wrapped=false;
			switch (d) {
			// onblock is true once the pixel position has reached or passed the stored cell's
			// origin, which is when the next cell must be picked.
			case ALEFT: onblock=x<=game.START_X+game.TILE_X*bx; break;
			case ARIGHT:onblock=x>=game.START_X+game.TILE_X*bx; break;
			case AUP:   onblock=y<=game.START_Y+game.TILE_Y*by; break;
			case ADOWN: onblock=y>=game.START_Y+game.TILE_Y*by; break;
			}
			
			if (onblock){
				// Steps one cell in the direction of travel, then keeps stepping only while the
				// cell just entered holds a code from 188 to 194 that the arrow can pass through.
				// A mirror facing the wrong axis stops the chain.
				for (int sdir=0;sdir<arrowstep;sdir++){
					switch (d) {
					// At the grid edge bx stays unchanged, so the check below reads the arrow's
					// own code, which is outside 188 to 194, and the loop ends.
					case ALEFT:  if (bx==0)break;bx--; dd=actlevel[by*game.BLOCK_X+bx];
						// A vertical mirror reverses horizontal motion by jumping back over the block;
						// 188 and 190 turn the arrow a quarter turn.
						if (dd==game.VERTMIRROR){bx+=2;d=ARIGHT;wrapped=true;}
						if (dd==188){d=ADOWN;x-=game.TILE_X;wrapped=true;}
						if (dd==190){d=AUP;  x-=game.TILE_X;wrapped=true;}
					break;
					case ARIGHT: if (bx==game.BLOCK_X-1)break;bx++; dd=actlevel[by*game.BLOCK_X+bx];
						if (dd==game.VERTMIRROR){bx-=2;d=ALEFT;wrapped=true;}
						if (dd==188){d=AUP;  x+=game.TILE_X;wrapped=true;}
						if (dd==190){d=ADOWN;x+=game.TILE_X;wrapped=true;}
					break;
					case AUP:    if (by==0)break;by--; dd=actlevel[by*game.BLOCK_X+bx];
						if (dd==game.HORIZMIRROR){by+=2;d=ADOWN;wrapped=true;}
						if (dd==190){d=ALEFT; y-=game.TILE_Y;wrapped=true;}
						if (dd==188){d=ARIGHT;y-=game.TILE_Y;wrapped=true;}
					break;
					case ADOWN:  if (by==game.BLOCK_Y-1)break;by++; dd=actlevel[by*game.BLOCK_X+bx];
						if (dd==game.HORIZMIRROR){by-=2;d=AUP;wrapped=true;}
						if (dd==188){d=ALEFT; y+=game.TILE_Y;wrapped=true;}
						if (dd==190){d=ARIGHT;y+=game.TILE_Y;wrapped=true;}
					break;
					}
					//keep following wrap blocks only while the arrow passes through them
					dd=actlevel[by*game.BLOCK_X+bx];
					if (!(dd>=188 && dd<=194)) break;
					if ((d==ALEFT||d==ARIGHT)&&dd==game.HORIZMIRROR)  break;
					if ((d==AUP||d==ADOWN)&&dd==game.VERTMIRROR)     break;
				}
			}
			
			//skip when the blob is on the old or the new block
			if ((ox==game.blob.blobblockx&&oy==game.blob.blobblocky) || (bx==game.blob.blobblockx&&by==game.blob.blobblocky)) 
				continue;
			
			dd=actlevel[by*game.BLOCK_X+bx];
			// A reached cell that is neither blank nor equal to the direction plus 8 blocks the
			// arrow, so it waits in place.
			if (dd!=game.BLANK && !(d==dd-8) && onblock) continue;
			
			// The cell behind the arrow is marked dirty so that the trail it leaves is repainted.
			switch (d) {// for clear space
			case ALEFT:  SetInvalidxy(bx+1, by);
			 x-=arrowstep; break;
			case ARIGHT: SetInvalidxy(bx-1, by);
			 x+=arrowstep; break;
			case AUP:    SetInvalidxy(bx, by+1);
			 y-=arrowstep; break;
			case ADOWN:  SetInvalidxy(bx, by-1);
			 y+=arrowstep; break;
			}
			arrowpos  [s*2+0]=x;
			arrowpos  [s*2+1]=y;
			SetInvalidxy(ox, oy);
			
			
			//arrow hits a blob
			if (d==dd-8){
				game.sblob.blobblockx=bx;
				game.sblob.blobblocky=by;
				game.sblob.blobx=game.START_X+bx*game.TILE_X;
				game.sblob.bloby=game.START_Y+by*game.TILE_Y;
				game.sblob.splashanim=0; game.sblob.splashstars=true;
				game.sblob.splashnow=true;
				sound.play(game.eBallonsplash);
			}else if (wrapped){
				sound.play(game.eMirror);
			}
			
			// The old cell is cleared before the new one is written. When the arrow has not
			// reached a new cell, ox,oy equals bx,by and the second write restores the arrow code.
			actlevel[oy*game.BLOCK_X+ox]=game.BLANK; //delete
			actlevel[by*game.BLOCK_X+bx]=d;
			SetInvalidxy(ox, oy);
			
			arrowblock[s*3+0]=bx; //blockpos
			arrowblock[s*3+1]=by; //blockpos
			arrowblock[s*3+2]=d; //dir
			arrowpos  [s*2+0]=x;
			arrowpos  [s*2+1]=y;
		}
	}
	
	
	
	public void AnimLevel(){
		// warpanim cycles 0,1,2,3 and advances every warpanimspeed ticks; with a speed of 2,
		// counters 0, 2, 4 and 6 give frames 1, 2, 3 and 0.
		if (game.counter%warpanimspeed==0){
			warpanim=(warpanim<3)?warpanim+1:0;
		}
		RunArrows();
	}
	
	/**
	 * Codes 80 to 118 are stored as 0 to 38 so that PaintLevel can draw the matching tile under
	 * the disband frame. With split set, the second cell is also blanked, and the split sound
	 * plays before the disband sound.
	 */
	protected void startdisband(boolean split){
		disbandanim=0;
		disbandtype=actlevel[game.splitblock[0]+game.splitblock[1]*game.BLOCK_X];
		if (disbandtype>=80 & disbandtype<=118){
			disbandtype-=80;
		}
	    actlevel[game.splitblock[0]+game.splitblock[1]*game.BLOCK_X]=game.BLANK;
	    doubledisband=split;
	    if (split){
	    	sound.play(game.eSplitcomplete);
	    	actlevel[game.splitblock[2]+game.splitblock[3]*game.BLOCK_X]=game.BLANK;
	    }
		sound.play(game.eDisband);
		disbandit=true;
		// The blob's direction at this moment picks the frame row used for the whole animation.
		disbandDir=game.blob.dir;
	}
	/**
	 * Both split cells are marked dirty even when only one was disbanded, so the overlay is always
	 * erased.
	 */
	protected void enddisband(){
		disbandit=false;
		SetInvalidxy(game.splitblock[0],game.splitblock[1]);
		SetInvalidxy(game.splitblock[2],game.splitblock[3]);
	}
	protected void rundisband(){
		// Every disbandanimspeed ticks the frame advances. Frames 0 to 3 are shown, so with a
		// speed of 3 the effect ends after about 12 ticks.
		if (disbandit && game.counter%disbandanimspeed==0){
			disbandanim++;
			if (disbandanim>=4) enddisband();
		}
	}
}

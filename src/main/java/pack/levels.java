package pack;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class levels  {

	SoundPlayer sound;
	
	public levels(SoundPlayer s){
		sound=s;
	}
	
	protected boolean[] invalid=new boolean[90];
	
	protected boolean[] invalidborder=new boolean[4];
	/**
	 * The grid is 10 wide and 9 high; a coordinate off the grid marks only the matching border
	 * strip, and a cell on an edge marks that strip too.
	 */
	protected void SetInvalidxy(int x,int y){
		int maxx=10,maxy=9;
		// Border index 0 is top, 1 right, 2 bottom, 3 left, matching the rectangles filled in
		// PaintLevel.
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
	protected void SetInvalid3x3(int x,int y){
		for (int xx=x-1;xx<=x+1;xx++)
			for (int yy=y-1;yy<=y+1;yy++)
				SetInvalidxy(xx, yy);
	}
	protected void ClearInvalid(){
		for (int x=0;x<90;x++) invalid[x]=false;
	}
	
	
	private boolean clearScreen=true;
	/**
	 * Marks every cell and the whole screen for redraw, so the next paint clears and redraws
	 * everything.
	 */
	protected void SetInvalid(){
		clearScreen=true;
		for (int x=0;x<90;x++) invalid[x]=true;
	}
	
	
	public int[] actlevel=new int[90]; //actlevel (boxpos)
	public static final int BLOCK_COUNT=42;
	protected int disbandanim;
	
	private int warpanim=0,warpanimspeed=2;
	protected boolean disbandit=false;
	private boolean doubledisband=false;
	private int disbandanimspeed=3,disbandtype;
	public static final int disband_anim_count=5;
	
	private int arrowstep=2*2;
	private int arrowcount=0,arrowblock[],arrowpos[];
	private int warpcount=0,warppos[];
	private final int ALEFT=162;
	private final int ARIGHT=ALEFT+2;
	private final int AUP=ARIGHT+2;
	private final int ADOWN=AUP+2;
	private int disbandDir=1;
	
	
	public void LoadLevel(int level){
		arrowcount=0; arrowblock=null; arrowpos=null;
		warpcount=0; warppos=null;
		
		InputStream blockdata;
		if ((blockdata= getClass().getResourceAsStream("/levelsbin.png"))==null)
			System.err.println("Leveldata in: '"+ "levelsbin.png"+
							"' could not be opened");
		
		try {
			// Levels 1 to 55 hold 90 bytes each (10x9 grid) and later levels hold 40 bytes each,
			// so level 57 skips 10*9*55+1*40 = 4990 bytes.
			if (level<=55) blockdata.skip((level-1)*(10*9));
			else blockdata.skip(10*9*55+(level-56)*40);
		} catch (IOException e)	{}
		
		// Short levels fill only the first 40 cells (rows 0 to 3); the rest stay 160 from the fill
		// below.
		int countlevels=(level<=55)?90:40;
		// Every cell starts as 160 so cells a short level does not supply are drawn as blank.
		for (int x=0;x<90;x++) actlevel[x]=160;
		for (int x=0;x<countlevels;x++){
			try {
				actlevel[x]=blockdata.read();
			} catch (IOException e) {System.err.println("levelsbin.png could not be read");}
		}
		
		try {
			blockdata.close();
		} catch (IOException e) {System.err.println("levelsbin.png could not be closed");}
		
		// Arrows and warps are counted first so their arrays can be sized exactly before they are
		// filled.
		for (int x=0;x<90;x++){
			if (actlevel[x]>=ALEFT & actlevel[x]<=ADOWN)
				arrowcount++; //count arrows for the array allocation
			if (actlevel[x]==180)
				warpcount++;
		}
		if (arrowcount>0 | warpcount>0){
			int acountpos=0,wcountpos=0;
			arrowblock=new int[arrowcount*3];
			arrowpos  =new int[arrowcount*2];
			warppos   =new int[warpcount*2];
			for (int x=0;x<10;x++)
				for (int y=0;y<9;y++){
					if (actlevel[y*10+x]>=ALEFT & actlevel[y*10+x]<=ADOWN){
						arrowblock[acountpos*3+0]=x;
						arrowblock[acountpos*3+1]=y;
						arrowblock[acountpos*3+2]=actlevel[y*10+x];
						// Pixel position of a cell is 4+x*12, 1+y*12; cell (2,3) sits at (28,37).
						arrowpos  [acountpos*2+0]=4+x*12;
						arrowpos  [acountpos*2+1]=1+y*12;
						acountpos++;
					}
					if (actlevel[y*10+x]==180){
						warppos   [wcountpos*2+0]=4+x*12;
						warppos   [wcountpos*2+1]=1+y*12;
						wcountpos++;
					}
				}
		}
		
		SetInvalid();
	}
	
	protected void PaintLevel(Graphics g,game gg){
		int d=0,x=0,y=0;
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
		for (xx=0;xx<10;xx++){
			for (yy=0;yy<9;yy++){
				ii=yy*10+xx;
				if (invalid[ii]){
					invalid[ii]=false;
					// In demo mode only rows 0 to 3 are drawn; break leaves this column's loop,
					// and the cells below stay unmarked since their flags were never reached.
					if (game.demo && yy>3) break;
					d=actlevel[ii];
					x=4+xx*12;
					y=1+yy*12;
					g.setClip(x, y, 12, 12);
					
					// Any odd cell value is drawn with the same tile, 196.
					if (d%2==1) d=196;
					//arrows and warps are drawn separately
					if (d>=ALEFT & d<=ADOWN | d==180){
						continue;
					}
					// Values 80 to 118 draw the same tile as 0 to 38.
					if (d>=80 & d<=118) d-=80;
					if (d>=0 & d<=38){
						// Tiles are 12 wide but the offset uses d*12/2, so tile values step by 2;
						// d=4 draws the tile 24 pixels into the strip.
						g.drawImage(game.all, x-d*12/2, y-0, 0);
					}else{
					if (d==160){
						g.drawImage(game.all, x-game.IMBLANK[0], y-game.IMBLANK[1], 0);
					}else{
					if (d>=170 & d<=178){
						g.drawImage(game.all, x-((d-170)*12/2+game.IMBAL[0]), y-game.IMBAL[1], 0);
					}else{
					if (d>=182 & d<=192){
						g.drawImage(game.all, x-((d-182)*12/2+game.IMDIS[0]), y-game.IMDIS[1], 0);
					}else{
					if (d == 194){
						g.drawImage(game.all, x-game.IMVER[1][0], y-game.IMVER[1][1], 0);
					}else{
					if (d >= 196 & d <= 198){
						g.drawImage(game.all, x-((d-196)*12/2+game.IMQUEST[0]), y-game.IMQUEST[1], 0);
					}
					}}}}}
				}
			}
		}
		
		//draw warps
		for (int s=0;s<warpcount;s++){
			xx=warppos[s*2  ];
			yy=warppos[s*2+1];
			g.setClip(xx,yy,12,12);
			g.drawImage(game.all, xx-warpanim*12-game.IMWARP[0], yy-game.IMWARP[1], 0);
		}
		
		//draw movingarrows
		for (int s=0;s<arrowcount;s++){
			d=arrowblock[s*3+2]; //dir
			x=(d-ALEFT)*12/2+game.IMARROW[0];
			int tx=arrowpos[s*2  ];
			int ty=arrowpos[s*2+1];
			g.setClip(tx,ty,12,12);
			g.drawImage(game.all, tx-x, ty-game.IMARROW[1], 0 );
		}
		
		
		if (disbandit){
			int off=0;
			
			// Disband frames step 12 pixels per frame; directions 1 and 2 use the second frame
			// row.
			x=disbandanim*12+game.IMDISBAND[0][0];
			y=game.IMDISBAND[0][1];
			if (disbandDir==1 || disbandDir==2){
				x=disbandanim*12+game.IMDISBAND[1][0];
				y=game.IMDISBAND[1][1];
			}
			xx=4+game.splitblock[0]*12;
			yy=1+game.splitblock[1]*12;
			
			g.setClip(xx,yy,12,12);
			if (disbandtype>=0 && disbandtype<=38){
				off=disbandtype*12/2;
				g.drawImage(game.all, xx-off, yy-0, 0);
			}
			if (disbandtype==182){
				off=(disbandtype-182)*12/2+game.IMDIS[0];
				g.drawImage(game.all, xx-off, yy-game.IMDIS[1], 0);
			}
			// Anchor 20 is TOP|LEFT, the same placement as anchor 0 used elsewhere.
			g.drawImage(game.all, xx-x, yy-y, 20);
			
			if (doubledisband){
				xx=4+game.splitblock[2]*12;
				yy=1+game.splitblock[3]*12;
				
				g.setClip(xx,yy,12,12);
				if (disbandtype>=0 && disbandtype<=38){
					off=disbandtype*12/2;
					g.drawImage(game.all, xx-off, yy-0, 0);
				}
				if (disbandtype==182){
					off=(disbandtype-182)*12/2+game.IMDIS[0];
					g.drawImage(game.all, xx-off, yy-game.IMDIS[1], 0);
				}
				g.drawImage(game.all, xx-x, yy-y, 20);
			}
			
		}
	}// PaintLevel
	
	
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
			// An arrow decides a new step only once its pixel position has reached the cell it is
			// heading for.
			case ALEFT: onblock=x<=4+12*bx; break;
			case ARIGHT:onblock=x>=4+12*bx; break;
			case AUP:   onblock=y<=1+12*by; break;
			case ADOWN: onblock=y>=1+12*by; break;
			}
			
			if (onblock){
				// One arrow may pass up to arrowstep wrap blocks in one tick, stopping when it
				// lands on a cell that is not a wrap block or on one it cannot pass in its current
				// direction.
				for (int sdir=0;sdir<arrowstep;sdir++){
					switch (d) {
					case ALEFT:  if (bx==0)break;bx--; dd=actlevel[by*10+bx];
						// 192 reverses horizontal motion by jumping back over the block; 188 and
						// 190 turn the arrow a quarter turn.
						if (dd==192){bx+=2;d=ARIGHT;wrapped=true;}
						if (dd==188){d=ADOWN;x-=12;wrapped=true;}
						if (dd==190){d=AUP;  x-=12;wrapped=true;}
					break;
					case ARIGHT: if (bx==9)break;bx++; dd=actlevel[by*10+bx];
						if (dd==192){bx-=2;d=ALEFT;wrapped=true;}
						if (dd==188){d=AUP;  x+=12;wrapped=true;}
						if (dd==190){d=ADOWN;x+=12;wrapped=true;}
					break;
					case AUP:    if (by==0)break;by--; dd=actlevel[by*10+bx];
						if (dd==194){by+=2;d=ADOWN;wrapped=true;}
						if (dd==190){d=ALEFT; y-=12;wrapped=true;}
						if (dd==188){d=ARIGHT;y-=12;wrapped=true;}
					break;
					case ADOWN:  if (by==8)break;by++; dd=actlevel[by*10+bx];
						if (dd==194){by-=2;d=AUP;wrapped=true;}
						if (dd==188){d=ALEFT; y+=12;wrapped=true;}
						if (dd==190){d=ARIGHT;y+=12;wrapped=true;}
					break;
					}
					//keep following wrap blocks only while the arrow passes through them
					dd=actlevel[by*10+bx];
					if (!(dd>=188 && dd<=194)) break;
					if ((d==ALEFT||d==ARIGHT)&&dd==194)  break;
					if ((d==AUP||d==ADOWN)&&dd==192)     break;
				}
			}
			
			//skip when the blob is on the old or the new block
			if ((ox==game.blob.blobblockx&&oy==game.blob.blobblocky) || (bx==game.blob.blobblockx&&by==game.blob.blobblocky)) 
				continue;
			
			dd=actlevel[by*10+bx];
			// The arrow waits when the target cell is not blank, unless that cell holds the blob
			// matching its direction (value d+8).
			if (dd!=160 && !(d==dd-8) && onblock) continue;
			
			switch (d) {// for clear space
			// The cell behind the moving arrow is redrawn to clear its trail.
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
				game.sblob.blobx=4+bx*12;
				game.sblob.bloby=1+by*12;
				game.sblob.splashanim=0; game.sblob.splashstars=true;
				game.sblob.splashnow=true;
				sound.play(6);
			}else if (wrapped){
				sound.play(5);
			}
			
			// The old cell is cleared before the new one is written, so an arrow that returns to
			// its own cell keeps its value.
			actlevel[oy*10+ox]=160; //delete
			actlevel[by*10+bx]=d;
			SetInvalidxy(ox, oy);
			
			arrowblock[s*3+0]=bx; //blockpos
			arrowblock[s*3+1]=by; //blockpos
			arrowblock[s*3+2]=d; //dir
			arrowpos  [s*2+0]=x;
			arrowpos  [s*2+1]=y;
		}
	}
	
	
	
	public void AnimLevel(){
		if (game.counter%warpanimspeed==0){
			warpanim=(warpanim<3)?warpanim+1:0;
		}
		RunArrows();
	}
	
	protected void startdisband(boolean split){
		disbandanim=0;
		// The split cell's value is read before it is overwritten with blank; 80 to 118 fold to 0
		// to 38 so PaintLevel can draw the base tile.
		disbandtype=actlevel[game.splitblock[0]+game.splitblock[1]*10];
		if (disbandtype>=80 & disbandtype<=118){
			disbandtype-=80;
		}
	    actlevel[game.splitblock[0]+game.splitblock[1]*10]=160;
	    doubledisband=split;
	    if (split){
	    	sound.play(8);
	    	actlevel[game.splitblock[2]+game.splitblock[3]*10]=160;
	    }
		sound.play(2);
		disbandit=true;
		disbandDir=game.blob.dir;
	}
	protected void enddisband(){
		disbandit=false;
		SetInvalidxy(game.splitblock[0],game.splitblock[1]);
		SetInvalidxy(game.splitblock[2],game.splitblock[3]);
	}
	protected void rundisband(){
		if (disbandit && game.counter%disbandanimspeed==0){
			disbandanim++;
			// After 4 frames, at one frame per 3 counter ticks, the disband ends and both split
			// cells are redrawn.
			if (disbandanim>=4) enddisband();
		}
	}
}

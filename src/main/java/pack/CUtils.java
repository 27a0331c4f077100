/*
 * Draws text from a bitmap font sheet, held by a lazily created shared instance, and offers small
 * string helpers. GetImPos finds a glyph's top-left corner in the sheet. DrawString clips a
 * cell-sized window at each pen position and draws the whole sheet shifted so that only that glyph
 * shows, then advances by the glyph's FontTable width plus one pixel. stringWidth adds up the same
 * advances without drawing, so it works even when the sheet failed to load.
 */
package pack;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CUtils {
    private Image IFnt;
    /**
     * Size in pixels of one glyph cell in the font sheet; the clip window for each character is
     * exactly this large.
     */
    public final static int FONTWIDTH = 5, FONTHEIGHT = 6;
    /**
     * Visible width in pixels of each glyph, indexed by character minus 32 for ASCII and minus 96
     * from 192 on.
     */
    private int FontTable[] = {1, 1, 3, 5, 5, 5, 4, 1, 2, 2, 3, 3, 2, 3, 2, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 3, 3, 3, 3, 5, 4, 4, 3, 4, 3, 3, 3, 4, 1, 3, 4, 3, 5, 5, 4, 4, 4, 4, 4, 3, 4, 5, 5, 5, 5, 3, 2, 5, 2, 3, 3, 2, 3, 3, 3, 3, 4, 3, 3, 3, 1, 2, 3, 1, 5, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 1, 3, 4, 5, 4, 4, 4, 4, 4, 4, 5, 4, 3, 3, 3, 3, 2, 2, 3, 3, 5, 4, 4, 4, 4, 4, 4, 5, 5, 4, 4, 4, 4, 4, 5, 4, 3, 3, 3, 3, 3, 3, 4, 3, 4, 4, 4, 4, 2, 2, 3, 3, 4, 3, 3, 3, 4, 4, 3, 5, 5, 3, 3, 3, 3, 3, 3, 3};

    static CUtils instance = null;

    /**
     * A load failure is only logged; IFnt stays null and both draw methods then return without
     * drawing.
     */
    public CUtils() {
        try {
            IFnt= LoadPic("/font.png");
        }catch (IOException e){
            System.err.println("Failed initialising Font!");
        }
    }
    /**
     * Logs the failing resource name, then rethrows so the caller decides what to do.
     */
    protected static Image LoadPic(String name) throws IOException {
        Image TempImg;
        try {
            TempImg = Image.createImage(name);
        } catch (IOException ioe) {
            System.err.println("Failed loading image "+name+"! ");
            throw ioe;
        }
        return TempImg;
    }

    // Position of a glyph in the font sheet: 32 glyphs per row, characters from 192 on follow the ASCII rows
    private void GetImPos(char zeichen,int PosArr[]){
        int PosX = 0,PosY=0;
        if((zeichen>31)&&(zeichen<128)){
            // Row 0 starts at character 32, so for 'A' (65): 65/32 = 2, minus 1 gives row 1, PosY
            // = 6 and PosX = 1*5 = 5.
            PosY = ( (zeichen/32) - 1) * FONTHEIGHT;
            PosX = (zeichen%32)*FONTWIDTH;
        }
        if(zeichen>191){
            // For 192: (192-64)/32 - 1 = 3, so row 3 (PosY 18), column 0. Characters outside both
            // ranges keep 0,0, the cell of character 32.
            PosY = ( ((zeichen-64)/32) - 1) * FONTHEIGHT;
            PosX = (zeichen%32)*FONTWIDTH;
        }
        PosArr[0]=PosX;
        PosArr[1]=PosY;
    }
    private void DrawChar(Graphics g, char zeichenC,int ZeichPosX,int ZeichPosY){
        if(IFnt==null) return;
        int PosArr[] = new int[2];
        GetImPos(zeichenC,PosArr);
        // The clip is replaced and left set after the call, so later drawing on g stays limited to
        // this cell until the caller resets it.
        g.setClip(ZeichPosX, ZeichPosY, FONTWIDTH, FONTHEIGHT);
        // Anchor 0 means top-left, so the glyph at (PosX,PosY) lands exactly at the pen position
        // inside the clip.
        g.drawImage(IFnt,ZeichPosX-PosArr[0],ZeichPosY-PosArr[1],0);
    }
    protected void DrawString(Graphics g, String Text,int StartX,int ZeichPosY){
        int PosArr[] = new int[2];
        int ZeichPosX = StartX;
        if(IFnt==null) return;
        for(int q = 0; q<Text.length(); q++){
            char zeichenC = Text.charAt(q);
            GetImPos(zeichenC,PosArr);
              g.setClip(ZeichPosX, ZeichPosY, FONTWIDTH, FONTHEIGHT);
              g.drawImage(IFnt,ZeichPosX-PosArr[0],ZeichPosY-PosArr[1],0);
            // Turns the character into its FontTable index: 'A' becomes 33, and 192 becomes 96,
            // right after the 96 ASCII entries.
            if (zeichenC < 128){zeichenC = (char)(zeichenC-32);} else
            if (zeichenC >= 192){zeichenC = (char)(zeichenC-96);}
            // Advance is glyph width plus one pixel of spacing, e.g. 'A' with width 4 moves the
            // pen 5 pixels.
            ZeichPosX += (FontTable[zeichenC]+1);
        }
    }
    public int countsign (String text, char sign) {
        int count=0;
        for (int i=0; i<text.length(); i++){
            if (text.charAt(i) == sign) count++;
        }
        return count;
    }

    public String substring (String outstr,int anf,int end){
        String backstr="";
        // Only end is clamped to the string length; anf must already lie within 0..end.
        if (end > outstr.length()) end = outstr.length();
        for (int i = anf; i<end; i++){
            backstr = backstr+outstr.charAt(i);
        }
        return backstr;
    }
    public String RemoveSign (String Outstring,char ch){
        String Backstring = "";
        for (int i=0; i<(Outstring.length()); i++){
            if (Outstring.charAt(i) != ch) Backstring = Backstring+Outstring.charAt(i);
        }
        return Backstring;
    }
    /**
     * The first call creates the instance and loads the font; every later call returns that same
     * object.
     */
    public static CUtils getUtils(){
        if (instance==null){
            instance = new CUtils();
        }
        return instance;
    }

    /**
     * Uses the same index mapping and one-pixel spacing as DrawString, so the result equals the
     * distance DrawString moves the pen.
     */
    public int stringWidth(String Text){
        int w=0;
        int PosArr[] = new int[2];

        for(int q = 0; q<Text.length(); q++){
            char zeichenC = Text.charAt(q);
            GetImPos(zeichenC,PosArr);
            if (zeichenC < 128){zeichenC = (char)(zeichenC-32);} else
            if (zeichenC >= 192){zeichenC = (char)(zeichenC-96);}
            w += (FontTable[zeichenC]+1);
        }
        return w;
    }
}

/*
 * Runs an applet that shows one image with clickable rectangular regions: hovering highlights the
 * region under the pointer with an outline and/or a centred label, and a click scrolls the image
 * until that region's centre sits mid-image, zooms in steps and then opens the region's link. init
 * reads the parameters, loads the image and copies its pixels into the static arrays data and
 * dataNew. The mouse handlers only set id and flags. The background thread in run does the
 * animation: scroll and zoom write dataNew from data and rebuild photo. paint composes photo plus
 * overlays in the offscreen buffer oimg before drawing it on screen.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.StringTokenizer;

public class jam extends Applet implements Runnable {
    Thread t = null;
    boolean suspended = false;

    String infile;
    Image photo;
    Image oimg;
    Graphics og;
    int width, height;
    MediaTracker tracker;
    boolean loaded = false;
    boolean copyright = false;
    int nitems = 1;
    int id = 0;
    int maxscale=3;
    int fontsize=10;
    volatile boolean startAnimation = false;
    /**
     * Item bounds are inclusive pixel rectangles; xc and yc hold their integer centres.
     */
    int XL[], XH[], YL[], YH[], xc[], yc[];
    int mousex, mousey;
    /**
     * stepx and stepy hold the scroll direction (+1 or -1); diffx and diffy hold the absolute
     * distance from the chosen centre to the image centre.
     */
    int stepx,stepy, diffx,diffy;
    int R,G,B;
    /**
     * style 1 draws an outline, 2 a label and 3 both; drawstyle is the style in effect right now,
     * 0 meaning nothing.
     */
    int style=0;
    int drawstyle=0;
    String url[];
    String text[];
    int delay=100;

  /**
   * data is the source frame for the current animation phase and dataNew the output frame; both
   * are static, so every instance in the same VM shares them.
   */
  static int data[];
  static int dataNew[];

  private void buildImage() {
    photo = createImage(new MemoryImageSource(width,height,dataNew,0,width));
  }

  /**
   * Commits the last output frame as the new source, so the vertical scroll starts from the
   * horizontally scrolled image.
   */
  private void copyData() {
    for (int i=0; i<height; i++) {
      for (int j=0; j< width; j++) {
        data[i*width+j] = dataNew[i*width+j];
      }
    }
  }
 
  /**
   * Fills data row-major with photo's pixels; an interruption is ignored and may leave data partly
   * filled.
   */
  private void grabPixels() {
    PixelGrabber pg = new PixelGrabber(photo, 0, 0, width, height, data, 0, width);
    try {
      pg.grabPixels();
    } catch (InterruptedException e) {}
  }

    public void init() {
        super.init();
        infile = getParameter("file");
        // A missing or non-numeric parameter throws here and aborts init.
        delay = new Integer(getParameter("delay")).intValue();
        style = new Integer(getParameter("style")).intValue();
        // Expects "R G B" separated by spaces; fewer than three values throws.
        int[] color = parseInt(getParameter("color"));
        R = color[0];
        G = color[1];
        B = color[2];
        fontsize = new Integer(getParameter("fontsize")).intValue();
        maxscale = new Integer(getParameter("maxscale")).intValue();
        nitems = new Integer (getParameter("nitems")).intValue();
        xc = new int[nitems];
        yc = new int[nitems];
        XL = new int[nitems];
        YL = new int[nitems];
        XH = new int[nitems];
        YH = new int[nitems];
        text = new String[nitems];
        url = new String[nitems];
        for (int i=0; i<nitems; i++) {
            // each item is "XL XH YL YH|url|text"
            String [] items = parse(getParameter("item"+i));
            int[] loc = parseInt(items[0]);
            XL[i] = loc[0];
            XH[i] = loc[1];
            // Integer midpoint, e.g. XL 10 and XH 21 give 15.
            xc[i] = (XL[i]+XH[i])/2;
            YL[i] = loc[2];
            YH[i] = loc[3];
            yc[i] = (YL[i] + YH[i])/2;
            url[i] = items[1];
            text[i] = items[2];
        }
        tracker = new MediaTracker(this);
        photo = getImage(getDocumentBase(), infile);
        tracker.addImage(photo,0);
        // The size is read only after loading ends, because getWidth returns -1 before that.
        waitForImage();
        width  = photo.getWidth(this);
        height = photo.getHeight(this);
        resize(width, height);
        data = new int[width*height];
        dataNew = new int[width*height];
        grabPixels();
        for (int i=0; i<height; i++) {
          for (int j=0; j<width; j++) {
            dataNew[i*width+j] = data[i*width+j];
          }
        }
        buildImage();
        // Offscreen buffer, so halos and labels are complete before they reach the screen.
        oimg = createImage(width,height);
        og = oimg.getGraphics();
        repaint();
    }

     public java.awt.Dimension minimumSize() {
         return new Dimension( width, height );
     }

    public boolean mouseDown(Event evt, int x, int y) {
        // If every squared distance is at least 100000 (about 316 pixels away), id keeps its
        // previous value.
        int min = 100000;
        if (startAnimation) return true;
        mousex = x;
        mousey = y;
        // pick the item whose center is closest to the click
        for (int i=0; i<nitems; i++) {
            int dx = xc[i]-mousex;
            int dy = yc[i]-mousey;
            int dist = dx*dx+dy*dy;
            if (dist < min) {
                min = dist;
                id = i;
            }
        }
        stepx = -1;
        stepy = -1;
        // Example: width 200 and xc 150 give diffx 50 with stepx -1 (shift left); xc 40 gives -60,
        // so stepx becomes 1 and diffx 60.
        diffx = xc[id]-width/2;
        diffy = yc[id]-height/2;
        if (diffx < 0) {
          stepx =1;
          diffx = -diffx;
        }
        if (diffy < 0) {
          stepy =1;
          diffy = -diffy;
        }
        startAnimation = true;
        repaint();
        return true;
    }

   public boolean mouseExit(Event evt, int x, int y) {
      drawstyle=0;
      copyright=false;
      repaint();
      return true;
    } 

   public boolean mouseMove(Event evt, int x, int y) {
      mousex=x;
      mousey=y;
      // The status shows the url of the last hovered or clicked item, not necessarily the item
      // under the pointer.
      showStatus("("+x+","+y+")  "+url[id]);
      // The highlight is frozen while animating; outside animation the first containing rectangle
      // wins, so overlapping regions go to the lowest index.
      if (!startAnimation) { 
        boolean start = false;
        for (int i=0; i<nitems; i++) {
          if (x >= XL[i] && x <= XH[i] && y >= YL[i] && y <= YH[i]) {
             start = true;
             id = i;
             break;
          }
        }
        if (start) {
          drawstyle=style;
        } else {
          drawstyle=0;
        }
      }
      copyright=true;
      repaint();
      return true;
    }

 public void paint(Graphics g) {
     // The "Loading..." text is drawn once and is overwritten at once when photo exists.
     if (!loaded) {  
         og.setColor(Color.white);
         og.fillRect(0,0,width-1,height-1);
         og.setColor(Color.blue);
         og.drawString("Loading...",1,40);
         loaded = true;
      }
      if (photo != null) {
         og.drawImage( photo, 0, 0, this );
      }
      og.setFont(new Font("Helvetica",Font.BOLD, fontsize));
      if (drawstyle==1 || drawstyle==3) {
        og.setColor(Color.white);
        // Four white copies offset by one pixel form a halo; the coloured rectangle is drawn on
        // top of them.
        og.drawRect(XL[id]-1,YL[id],XH[id]-XL[id],YH[id]-YL[id]);
        og.drawRect(XL[id]+1,YL[id],XH[id]-XL[id],YH[id]-YL[id]);
        og.drawRect(XL[id],YL[id]-1,XH[id]-XL[id],YH[id]-YL[id]);
        og.drawRect(XL[id],YL[id]+1,XH[id]-XL[id],YH[id]-YL[id]);
        og.setColor(new Color(R,G,B));
        og.drawRect(XL[id],YL[id],XH[id]-XL[id],YH[id]-YL[id]);
      } 
      if (drawstyle==2 || drawstyle ==3) {
        int w = og.getFontMetrics().stringWidth(text[id]);
        int h = og.getFontMetrics().getHeight();
        int descent = og.getFontMetrics().getDescent();
        int xx, yy;
        // Both branches centre the text horizontally: box width 100 and text width 60 give p 40
        // and xx = XL+20.
        int p = XH[id]-XL[id]-w;
        if (p>0) 
          xx = XL[id]+p/2;
        else
          xx = XL[id] - (w - XH[id] + XL[id])/2;
        // Vertical centring on the baseline: box height 40, h 12 and descent 3 give q 28 and yy =
        // YH-14-3.
        int q = YH[id]-YL[id]-h;
        if (q>0) 
          yy = YH[id]-q/2-descent;
        else
          yy = YH[id]+(h - YH[id]+YL[id])/2-descent;
        og.setColor(Color.white);
        og.drawString(text[id],xx-1, yy);
        og.drawString(text[id],xx+1, yy);
        og.drawString(text[id],xx,yy-1);
        og.drawString(text[id],xx,yy+1);
        og.setColor(new Color(R,G,B));
        og.drawString(text[id],xx, yy);
      }
      // Credit text in the bottom-right corner: blue copies at four diagonal offsets, with cyan in
      // the middle.
      if (copyright) {
        og.setFont(new Font("Helvetica",Font.PLAIN, 10));
        String s="J. Doe";
        int w = og.getFontMetrics().stringWidth(s)+4;
        int h = og.getFontMetrics().getHeight();
        og.setColor(Color.blue);
        og.drawString(s,width-w, height-5);
        og.drawString(s,width-w+2, height-3);
        og.drawString(s,width-w, height-3);
        og.drawString(s,width-w+2, height-5);
        og.setColor(Color.cyan);
        og.drawString(s,width-w+1,height-4);
      }
      g.drawImage( oimg, 0, 0,this );
    }

   String[] parse(String s) {
        StringTokenizer st = new StringTokenizer(s,"|");
        String[] vals = new String[st.countTokens()];
        int i=0;
        while (i < vals.length) {
            vals[i] = st.nextToken();
            i++;
        }
        return vals;
    }

    /**
     * A non-integer token throws NumberFormatException.
     */
    int[] parseInt(String s){
        StringTokenizer st = new StringTokenizer(s," ");
        int[] vals = new int[st.countTokens()];
        int i=0;
        while (i < vals.length) {
            vals[i] = Integer.parseInt(st.nextToken());
            i++;
        }
        return vals;
    }
     public java.awt.Dimension preferredSize() {
         return new Dimension (width, height);
     }


  // zooms the image around its center by a factor of t/2
  private void zoom(int t) {
    // Each output pixel samples the source at midpoint+(offset*2/t), truncated toward zero, so the
    // scale is t/2. Example: midx 100, j 190, t 4 gives x2 145.
    int x, y, x2, y2;
    int midx = width/2;
    int midy = height/2;

    for (int i=0; i<height; i++) {
      for (int j=0; j< width; j++) {
        x2 = (j - midx) * 2/t + midx; 
        y2 = (i - midy) * 2/t + midy;
        if (x2 > -1 && x2 < width && y2 > -1 && y2 < height) {
            dataNew[i*width+j] = data[y2*width + x2]; 
        }
      }
    }
    buildImage();
  }

  public void run() {
    Thread.currentThread().setPriority(4);
    while (true) {

      if (startAnimation) {
        // Each frame shifts the fixed source by an odd offset 1, 3, 5... up to diffx, so diffx 6
        // ends at offset 5.
        for (int i=1; i<=diffx; i=i+2) {
          repaint();
          try {t.sleep(delay);} catch (InterruptedException e) {}
          scroll(stepx*i,0); 
        }
        // The scrolled frame becomes the source, so the vertical pass keeps the horizontal shift.
        copyData();
        for (int j=1; j<=diffy; j=j+2) {
          repaint();
          try {t.sleep(delay);} catch (InterruptedException e) {}
          scroll(0,stepy*j); 
        }
        copyData();
        // t runs from 3 to 2*maxscale; maxscale 3 gives scales 1.5, 2, 2.5 and 3, and maxscale 1
        // gives no zoom.
        for (int t =3; t < maxscale*2+1; t++) {
          zoom(t);
          repaint();
          try {Thread.sleep(delay);} catch (InterruptedException e) {}
        }
        // Cleared before navigating, so clicks and hover highlighting work again.
        startAnimation = false;
        try 
        {
          // Resolved relative to the page; a malformed URL is caught and printed.
          URL u = new  URL(getDocumentBase(),url[id]);
          showStatus(url[id]);
          getAppletContext().showDocument(u);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
      }
    }
  }
  
  // shifts the image by (x, y), wrapping around the edges
  private void scroll(int x, int y) {
    // Adding height and width before the modulo keeps indices non-negative for shifts down to
    // minus the image size. Example: width 200, j 190 and x 20 give column 10.
    for (int i=0; i<height; i++) {
      for (int j=0; j< width; j++) {
        dataNew[(i+y+height)%height*width+(j+x+width)%width] = data[i*width+j];
      }
    }
    buildImage();
  }


  public void start() {
    // Only one animation thread is created per start.
    if (t == null) {
      t = new Thread(this);
      t.start();
    }
  }

  public void stop() {
    // Re-running init after stopping rereads the parameters and reloads the image, resetting both
    // pixel arrays.
    if (t != null && t.isAlive())
      t.stop();
    t = null;
    startAnimation = false;
    init();
  }

  public void update(Graphics g) {
    // Skips the default background clear and calls paint directly; paint redraws the whole buffer
    // anyway.
    paint(g);
  }

  private void waitForImage() {
    // checkID with true starts loading and returns true once loading has stopped, including on
    // error; it is polled every 20 ms.
    while (!tracker.checkID(0,true)) {
      try {Thread.sleep(20);} catch (Exception ignore){}
    }
  }

}

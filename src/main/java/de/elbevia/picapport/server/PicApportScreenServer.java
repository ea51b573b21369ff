package de.elbevia.picapport.server;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * Current state of one shared screen. It holds either a slide reference (vid/index) or a rendered
 * image, plus the latest mouse event. The two UpdateTimestamps let clients detect changes.
 */
public final class PicApportScreenServer extends PicApportScreenService {
  private volatile int vid;
  private volatile int index;
  private volatile JSONObject zoomdata;
  private volatile ScreenResource screen;
  private volatile UpdateTimestamp mouseUpdate;
  private volatile UpdateTimestamp screenUpdate;
  private volatile int maxScreenCX;
  private volatile int maxScreenCY;

  private final PicApportSession picApportSession;
  private final String optionalKey;


  public PicApportScreenServer(long paSid, String name, String userId, String clientFingerprint, PicApportSession paSession, String optionalKey){
    super(paSid, name, userId, clientFingerprint);
    this.vid=0;
    this.index=0;
    this.zoomdata=null;
    this.screen=null;
    this.mouseUpdate=new UpdateTimestamp();
    this.screenUpdate=new UpdateTimestamp();
    this.maxScreenCX=0;
    this.maxScreenCY=0;
    this.picApportSession=paSession;
    this.optionalKey=optionalKey;
  }

  public UpdateTimestamp getMouseUpdate() {
    return mouseUpdate;
  }

  public UpdateTimestamp getScreenUpdate() {
    return screenUpdate;
  }

  public ScreenResource getCurrentScreen(){
    return screen;
  }

  public boolean hasKey(){
    return null!=optionalKey;
  }

  /**
   * Without a key every value, null included, is accepted. With a key only an exact match passes,
   * and null fails.
   */
  public boolean isKeyValid(String key){
    if(hasKey()){
      return optionalKey.equals(key);
    }
    return true;
  }

  public final class ScreenResource{
    private String mimeType;
    private byte[] data;

    public ScreenResource(String mimeType, byte[] content) {
      this.mimeType=mimeType;
      this.data=content;
    }

    public String getContentType(){
      return mimeType;
    }

    public byte[] getContent(){
      return data;
    }
  }

  /**
   * Renders the part of the original photo visible in the server's viewport, at original
   * resolution. Any failure, including cy_picture of 0, yields the dummy thumbnail instead.
   */
  private ScreenResource createScreenResource(PhotoInFileSystem photo, JSONObject zoomdata){
    ScreenResource ret;
    try{
      if(null==zoomdata){throw new NullPointerException("zoomdata");}
      if(null==photo){throw new NullPointerException("photo");}

      int cx_picture=zoomdata.getInt("iWidth");
      int cy_picture=zoomdata.getInt("iHeight");
      int pos_x=zoomdata.getInt("iX");
      int pos_y=zoomdata.getInt("iY");
      int cx_viewport=zoomdata.getInt("vpCX");
      int cy_viewport=zoomdata.getInt("vpCY");

      //We determine a scale factor (multiplied by 1000 for easier calculations).
      //The scale factor is based on the difference between the displayed picture height and the height of the original.
      BufferedImage originalImage=CcJpegUtils.getInstance().readOriginalImage(photo.getFileWithJpgImage());
      // Integer scale ×1000, e.g. original height 3000 shown at 750 gives 4000. A viewport of
      // 800×600 then becomes 3200×2400, and an offset of -100 becomes -400.
      int scale=originalImage.getHeight()*1000/cy_picture;

      //Now we apply the scale to our arguments.
      cx_picture=cx_picture*scale/1000;
      cy_picture=cy_picture*scale/1000;
      pos_x=pos_x*scale/1000;
      pos_y=pos_y*scale/1000;
      cx_viewport=cx_viewport*scale/1000;
      cy_viewport=cy_viewport*scale/1000;

      //We create a new image with the size of the viewport.
      BufferedImage bimg=new BufferedImage(cx_viewport, cy_viewport, BufferedImage.TYPE_INT_RGB);

      //Now we create the actual clipping of the original photo. Since our image can be greater than the photo (if we are zoomed out),
      //there can be black bars.

      //We simply draw the needed part of the photo inside the bitmap. Since pos_x and pos_y can be negative, we use the max-value with 0 to get access per default to the left upper corner of the photo.
      Graphics2D g2d=bimg.createGraphics();
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      //Since only a part of the source photo can be drawn into our target bitmap,
      //we will draw the whole area in black.
      g2d.setColor(Color.BLACK);
      g2d.fillRect(0, 0, cx_viewport, cy_viewport);

      // A negative offset shifts the source window. At pos_x=-400, source columns 400.. are drawn
      // from column 0. A positive offset shifts the destination instead. At pos_x=400, drawing
      // starts at column 400 and leaves a black bar on the left.
      g2d.drawImage(
          //source
          originalImage,
          //destination x1,y1 x2,y2
          Math.max(0,pos_x),
          Math.max(0,pos_y),
          Math.max(0,pos_x)+cx_viewport,
          Math.max(0,pos_y)+cy_viewport,
          //source x1,y1 x2,y2
          Math.abs(Math.min(0,pos_x)),
          Math.abs(Math.min(0,pos_y)),
          Math.abs(Math.min(0,pos_x))+cx_viewport,
          Math.abs(Math.min(0,pos_y))+cy_viewport,
          null);
      g2d.dispose();

      try(ByteArrayOutputStream baos=new ByteArrayOutputStream()){
        CcJpegUtils.getInstance().writeImage(bimg, baos);
        ret=new ScreenResource("image/jpeg", baos.toByteArray());
      }
    }catch (Exception e){
      GenLog.dumpException(e);
      ret=new ScreenResource("image/jpeg", PicApportUtil.getDummyThumb());
    }
    return ret;
  }

  /**
   * Data URL: only jpeg/jpg prefixes give image/jpeg, and anything else is labelled png. Invalid
   * Base64 throws out of this method.
   */
  private ScreenResource createScreenResource(String screendata){
    String mimeType="image/png";
    if(screendata.startsWith("data:image/jpeg;")||screendata.startsWith("data:image/jpg;")){
      mimeType="image/jpeg";
    }
    if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage(
        "PicApportScreenServer.createScreenResource: len="+screendata.length()+" mime="+mimeType+" dataUrl: "+screendata.substring(0, Math.min(128, screendata.length())));
    // Everything after the first comma is decoded. Without a comma, indexOf gives -1 and the whole
    // string is decoded.
    String base64Data=screendata.substring(screendata.indexOf(",")+1);

    byte[] data=Base64.getDecoder().decode(base64Data);

    return new ScreenResource(mimeType, data);
  }

  public synchronized void fireUpdate(JSONObject jsonUpdate){
    String cmd=jsonUpdate.getString("cmd");
    if("updateSlide".equals(cmd)||"updateScreen".equals(cmd)){
      //screen is shown/changed on the server side, so we must update the client.
      screenUpdate.updateEvent(jsonUpdate);
      // Both screen commands discard the previous image and zoom data before the new state is set.
      screen=null;
      zoomdata=null;
      if ("updateSlide".equals(cmd)) {
        vid=jsonUpdate.getInt("vid");
        index=jsonUpdate.getInt("index");
        boolean showingZoomPic=jsonUpdate.getBoolean("isZoomed");
        if (showingZoomPic) {
          zoomdata=jsonUpdate.getJSONObject("zoomdata");
          if(null!=zoomdata){
            IPicApportViewSession viewSession=getViewSession();
            screen=createScreenResource(viewSession.getPhotoFile(index), zoomdata);
            // vid and index are reset once an image exists. getViewSession then returns null, and
            // clients use the image rather than a slide.
            vid=0;
            index=0;
          }
        }
      } else {
        vid=0;
        index=0;
        screen=createScreenResource(jsonUpdate.getString("screendata"));
      }

    }else{
      //any other update (e.g. mouse-position) on the server side, so we must update the client.
      mouseUpdate.updateEvent(jsonUpdate);
    }
  }

  public synchronized void updateMaxScreenDimensions(int cx, int cy) {
    // The maxima only ever grow.
    this.maxScreenCX=Math.max(maxScreenCX, cx);
    this.maxScreenCY=Math.max(maxScreenCY, cy);
  }

  public int getIndex(){
    return index;
  }

  public JSONObject getZoomData(){
    return zoomdata;
  }

  public IPicApportViewSession getViewSession(){
    IPicApportViewSession viewSession=null;
    if(vid>0){
      viewSession=picApportSession.getViewSession(vid);
    }
    return viewSession;
  }

  /**
   * Change marker: a counter of events plus the time and content of the last one. A client keeps a
   * copy and compares it with the server's.
   */
  public static final class UpdateTimestamp{
    private long updatePending;
    private long updateTime;
    private JSONObject lastEvent;

    public UpdateTimestamp(){
      this.updatePending=0;
      this.updateTime=0;
      this.lastEvent=null;
    }

    public UpdateTimestamp(UpdateTimestamp other){
      this();
      if(null!=other){
        copyFrom(other);
      }
    }

    public void clear() {
      this.updatePending=0;
      this.updateTime=0;
      this.lastEvent=null;
    }

    public void updateEvent(JSONObject jo){
      if(null!=jo){
        this.updatePending++;
        this.updateTime=System.currentTimeMillis();
        this.lastEvent=jo;
      }
    }

    /**
     * A null argument always counts as newer, and likewise as pending below.
     */
    public boolean isNewer(UpdateTimestamp other){
      if(null!=other){
        return other.updateTime>updateTime;
      }
      return true;
    }

    public boolean isUpdatePending(UpdateTimestamp other){
      if(null!=other){
        return other.updatePending>updatePending;
      }
      return true;
    }

    public void copyFrom(UpdateTimestamp other) {
      this.updatePending=other.updatePending;
      this.updateTime=other.updateTime;
      this.lastEvent=other.lastEvent;
    }

    public JSONObject getEvent(){
      return lastEvent;
    }
  }
}

/*
 * Data holder for one whiteboard page: its base name, pixel size, background settings and the
 * names of its stored bitmaps. The constructor fills in defaults, and the names of the result
 * image and the JSON config are built from fileName.
 */
package cn.ralbelio.ResourceUtils;

import android.graphics.Point;
import android.graphics.RectF;

/*每个文件一个模型*/
public class FileModel {
    /**
     * Base name of the page. The config is stored as this name plus ".json", and the result image
     * as "result_" plus it.
     */
    private String fileName;
    private int width;
    private int height;

    private String bgResourceName;

    private String bgResourceType;

    private String bgType;
    private String bgImageName;
    private String drawingImageName;


    /**
     * pageSize and getRect both read width and height, which stay 0 until the setters are called.
     */
    public Point pageSize() {
        return new Point(getWidth(), getHeight());
    }

    public FileModel() {
        // Each System.currentTimeMillis call is separate, so the three names can differ if the
        // clock ticks between calls. At 1000 ms the names are "whiteboard1000",
        // "whiteboard_bgImageName1000" and so on.
        fileName = "whiteboard" + System.currentTimeMillis();
        width = 0;
        height = 0;
        // The default background is the color resource named "white", which is looked up later by
        // name and type.
        bgResourceName = "white";
        bgResourceType = "color";
        bgType = "color";
        bgImageName = "whiteboard_bgImageName" + System.currentTimeMillis();
        drawingImageName = "whiteboard_drawingImageName" + System.currentTimeMillis();
    }

    public RectF getRect() {
        return new RectF(0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getResultImageFileName() {
        return "result_" + fileName;
    }

    /**
     * For example "whiteboard1000.json"; CurrentFileModelManager.saveConfig writes the config
     * under this name.
     */
    public String getResultJsonFileName() {
        return fileName + ".json";
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getBgResourceName() {
        return bgResourceName;
    }

    public void setBgResourceName(String bgResourceName) {
        this.bgResourceName = bgResourceName;
    }

    public String getBgResourceType() {
        return bgResourceType;
    }

    public void setBgResourceType(String bgResourceType) {
        this.bgResourceType = bgResourceType;
    }

    public String getBgType() {
        return bgType;
    }

    public void setBgType(String bgType) {
        this.bgType = bgType;
    }

    public String getBgImageName() {
        return bgImageName;
    }

    public void setBgImageName(String bgImageName) {
        this.bgImageName = bgImageName;
    }

    public String getDrawingImageName() {
        return drawingImageName;
    }

    public void setDrawingImageName(String drawingImageName) {
        this.drawingImageName = drawingImageName;
    }
}

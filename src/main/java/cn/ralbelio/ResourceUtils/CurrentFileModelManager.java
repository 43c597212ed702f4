/*
 * Keeps one process-wide whiteboard file model and stores it as a JSON file in app-private
 * storage, with a preference entry naming the JSON file that was open last. Each update method
 * changes the held model and then rewrites its JSON at once through saveConfig, so every change
 * reaches disk. loadLastOpenFile reads that preference and passes control to WhiteboardConfig,
 * which either loads the file back through loadConfig or creates a new model. loadFileModel
 * returns a fresh default model when the file is missing or cannot be parsed, so callers never get
 * null from it.
 */
package cn.ralbelio.ResourceUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentFileModelManager {

    private static final String PREFS_NAME = "WhiteboardPrefs";

    private static final String LAST_OPEN_FILE_KEY = "lastOpenFile";

    /**
     * Created lazily by getInstance, which is synchronized; the field accessors below are not.
     */
    private static CurrentFileModelManager instance;
    private FileModel currentFileModel;

    /**
     * Starts from a default model, so getCurrentFileModel is non-null until setCurrentFileModel
     * replaces it.
     */
    private CurrentFileModelManager() {
        this.currentFileModel = new FileModel();
    }

    public static synchronized CurrentFileModelManager getInstance() {
        if (instance == null) {
            instance = new CurrentFileModelManager();
        }
        return instance;
    }

    public FileModel getCurrentFileModel() {
        return currentFileModel;
    }

    public void setCurrentFileModel(FileModel model) {
        this.currentFileModel = model;
    }

    /**
     * The three background fields are set together and then saved, and the save writes the whole
     * model.
     */
    public void updateCurrentFileModel(Context context,String bgResourceName, String bgResourceType, String bgType) {
        currentFileModel.setBgResourceName(bgResourceName);
        currentFileModel.setBgResourceType(bgResourceType);
        currentFileModel.setBgType(bgType);
        saveConfig(context);
    }

    public void updateBgImageName(Context context,String newName) {
        currentFileModel.setBgImageName(newName);
        saveConfig(context);
    }

    public void updateDrawingImageName(Context context,String newName) {
        currentFileModel.setDrawingImageName(newName);
        saveConfig(context);
    }

    public void loadLastOpenFile(Context context) {
        Log.d("重新布局","xxx 载入最后一次文件 loadLastOpenFile");

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The value is a JSON config file name such as "whiteboard1000.json". It is null when
        // nothing has been saved yet, which sends control to addNewFile.
        String lastOpenFile = prefs.getString(LAST_OPEN_FILE_KEY, null);

        // 如果存在上一次打开的文件记录，并且文件存在，则加载它
        if (lastOpenFile != null && context.getFileStreamPath(lastOpenFile).exists()) {
            WhiteboardConfig.selectFileToEdit(context, lastOpenFile);
        } else {
            // 如果没有记录或文件不存在，则添加新文件
            WhiteboardConfig.addNewFile(context);
        }
    }

    public void saveLastOpenFileName(Context context,String fileNamestr) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_OPEN_FILE_KEY, fileNamestr);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Replaces the current model even when loading failed; in that case it becomes a default model
     * with new timestamp-based names.
     */
    public void loadConfig(Context context, String fileName) {
        FileModel model = loadFileModel(context, fileName);
        this.currentFileModel = model;
    }

    public FileModel loadFileModel(Context context, String fileName) {
        FileModel model = new FileModel();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            // available() is taken as the whole file length. A short read throws, the catch below
            // swallows it, and the model keeps its defaults.
            int fileLength = fis.available();
            byte[] buffer = new byte[fileLength];
            if (fis.read(buffer) != fileLength) {
                throw new IOException("无法读取完整的文件");
            }
            // Closed early here and again in finally; a second close on a FileInputStream has no
            // further effect.
            fis.close();

            String jsonString = new String(buffer, StandardCharsets.UTF_8);
            JSONObject jsonModelObject = new JSONObject(jsonString);
            // optString gives "" and optInt gives 0 for missing keys, so absent keys overwrite the
            // defaults. For example, JSON without "bgType" leaves bgType as "" rather than
            // "color".
            model.setFileName(jsonModelObject.optString("fileName"));
            model.setWidth(jsonModelObject.optInt("width"));
            model.setHeight(jsonModelObject.optInt("height"));
            model.setBgResourceName(jsonModelObject.optString("bgResourceName"));
            model.setBgResourceType(jsonModelObject.optString("bgResourceType"));
            model.setBgType(jsonModelObject.optString("bgType"));
            model.setBgImageName(jsonModelObject.optString("bgImageName"));
            model.setDrawingImageName(jsonModelObject.optString("drawingImageName"));
        } catch (IOException | JSONException e) {
            // The setters run only after the JSON has parsed, so the returned model is either all
            // defaults or all values from the file.
            Log.e("TAG", "捕获异常", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e3) {
                    Log.e("TAG", "捕获异常", e3);
                }
            }
        }
        return model;
    }

    public void saveConfig(Context context) {
        saveConfig(context, currentFileModel);
    }

    /**
     * Overwrites model.getResultJsonFileName() in private mode. For example, fileName
     * "whiteboard1000" is written to "whiteboard1000.json".
     */
    public void saveConfig(Context context, FileModel model) {
        JSONObject jsonModelObject = new JSONObject();
        try {
            // In org.json, put with a null value removes the key, so a null field is read back
            // later as "".
            jsonModelObject.put("fileName", model.getFileName());
            jsonModelObject.put("width", model.getWidth());
            jsonModelObject.put("height", model.getHeight());
            jsonModelObject.put("bgResourceName", model.getBgResourceName());
            jsonModelObject.put("bgResourceType", model.getBgResourceType());
            jsonModelObject.put("bgType", model.getBgType());
            jsonModelObject.put("bgImageName", model.getBgImageName());
            jsonModelObject.put("drawingImageName", model.getDrawingImageName());

            // 将JSON对象转换为字符串
            String jsonString = jsonModelObject.toString();

            // 将JSON字符串写入文件
            try (FileOutputStream fos = context.openFileOutput(model.getResultJsonFileName(), Context.MODE_PRIVATE)) {
                // getBytes() uses the platform charset, which is UTF-8 on Android and so matches
                // the UTF-8 decoding in loadFileModel.
                fos.write(jsonString.getBytes());
            }
        } catch (JSONException | IOException e) {
            Log.e("TAG", "捕获异常", e);
        }
    }
}

/*
 * Manages whiteboard files: a static in-memory history list mirrored to file_history.json, plus
 * creating, opening and deleting files and applying a loaded FileModel to MainActivity's views.
 * Creating or opening a file sets CurrentFileModelManager's model, records the last-open JSON
 * name, and applies the layout after the next global layout pass. Deleting removes history entries
 * and private files, then rewrites the history; deleting the current file creates a new one.
 * loadFileHistory should run before the list is changed and saved. Otherwise saving replaces the
 * stored history with only the entries added in this process.
 */
package cn.ralbelio.ResourceUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.ralbelio.Util.BitmapUtil;
import cn.ralbelio.Util.SystemUtil;
import cn.ralbelio.whiteboard.MainActivity;
import cn.ralbelio.whiteboard.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteboardConfig {
    private static final String FILE_HISTORY_NAME = "file_history.json";
    /**
     * Shared static state with no synchronization; getFileHistory hands out this same list.
     */
    private static final List<FileHistoryModel> fileHistoryModels = new ArrayList<>();


    // 获取基于屏幕尺寸的默认宽度
    public static int getDefaultMaxWidth(Context context) {
        // Tablet detection from SystemUtil chooses between two fixed sizes: 240 by 320 for tablets
        // and 144 by 240 for phones.
        if (SystemUtil.isTabletBasedOnPhysicalSize(context)) {
            return 240; // 平板默认宽度
        } else {
            return 144; // 手机默认宽度
        }
    }

    // 获取基于屏幕尺寸的默认高度
    public static int getDefaultMaxHeight(Context context) {
        if (SystemUtil.isTabletBasedOnPhysicalSize(context)) {
            return 320; // 平板默认高度
        } else {
            return 240; // 手机默认高度
        }
    }

    /*按配置文件载入布局*/
    public static void applyConfig(final Context context, final FileModel config) {
        Log.d("重新布局","xxx applyConfig");

        // Requires MainActivity.mContext to hold the running MainActivity. The cast and the reset
        // run outside the try below.
        MainActivity mainActivity = (MainActivity) MainActivity.mContext;
        mainActivity.resetFristview();

        final View rootView = mainActivity.getWindow().getDecorView().getRootView();
        // The listener fires on the next global layout, so the reset views have been measured
        // before the bitmaps are loaded into them.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the loading runs once per applyConfig call instead of on every
                // later layout.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                try {
                    String bgResourceName = config.getBgResourceName();
                    String bgResourceType = config.getBgResourceType();
                    String bgType = config.getBgType();

                    // A name and type that don't match a resource give id 0, which is passed on
                    // unchanged.
                    int bgId = ResourceUtils.getResourceIdByName(context, bgResourceName, bgResourceType);
                    mainActivity.loadBGResource(bgId, bgType);

                    String bgImageName = config.getBgImageName();
                    Bitmap bgBitmap = BitmapUtil.loadInternalBitmap(context, bgImageName);
                    mainActivity.loadBGImageView(bgBitmap);

                    // Clears temporary drawing state before the saved drawing bitmap is loaded, so
                    // old strokes don't stay on the new page.
                    mainActivity.viewfordraw.removeAllTMP();
                    String drawingImageName = config.getDrawingImageName();
                    mainActivity.viewfordraw.LoadlastScreenStatus(context, drawingImageName);
                    Log.d("重新布局","xxx LoadlastScreenStatus");



                } catch (Exception e) {
                    // Any failure while loading is only logged, which can leave the page partly
                    // applied.
                    Log.e("TAG", "捕获异常", e);
                }
            }
        });

    }

    /*按配置文件载入布局*/
    public static void applyConfig_old(final Context context, final FileModel config) {
        // Runs the same loading steps as the next message on the main looper, instead of waiting
        // for a layout pass.
        Handler handler = new Handler(Looper.getMainLooper());

        Log.d("重新布局","xxx applyConfig");
        ((MainActivity) MainActivity.mContext).resetFristview();



        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    String bgResourceName = config.getBgResourceName();
                    String bgResourceType = config.getBgResourceType();
                    String bgType = config.getBgType();

                    int bgId = ResourceUtils.getResourceIdByName(context, bgResourceName, bgResourceType);
                    ((MainActivity) MainActivity.mContext).loadBGResource(bgId, bgType);

                    String bgImageName = config.getBgImageName();
                    Bitmap bgBitmap = BitmapUtil.loadInternalBitmap(context, bgImageName);
                    ((MainActivity) MainActivity.mContext).loadBGImageView(bgBitmap);

                    ((MainActivity) MainActivity.mContext).viewfordraw.removeAllTMP();
                    String drawingImageName = config.getDrawingImageName();
                    ((MainActivity) MainActivity.mContext).viewfordraw.LoadlastScreenStatus(context, drawingImageName);
                    Log.d("重新布局","xxx LoadlastScreenStatus");



                } catch (Exception e) {
                    Log.e("TAG", "捕获异常", e);
                }
            }
        });

    }

    public static void loadFileHistory(Context context) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(FILE_HISTORY_NAME);
            // Reads the whole file the same way as loadFileModel; a short read throws and is
            // caught below.
            int fileLength = fis.available();
            byte[] buffer = new byte[fileLength];
            if (fis.read(buffer) != fileLength) {
                throw new IOException("无法读取完整的文件");
            }
            fis.close();

            String jsonString = new String(buffer, StandardCharsets.UTF_8);
            JSONArray jsonArray = new JSONArray(jsonString);

            // Cleared only after the JSON has parsed, so a missing or corrupt file leaves the
            // current list unchanged.
            fileHistoryModels.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                FileHistoryModel model = new FileHistoryModel();
                model.setFileName(jsonObject.optString("fileName"));
                model.setFileNote(jsonObject.optString("fileNote"));
                model.setThumbnailName(jsonObject.optString("thumbnailName"));
                // A missing timestamp gives 0, which becomes the epoch date.
                model.setTimestamp(new Date(jsonObject.optLong("timestamp")));
                fileHistoryModels.add(model);
            }
        } catch (IOException | JSONException e) {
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
    }

    public static void saveFileHistory(Context context) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (FileHistoryModel model : fileHistoryModels) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("fileName", model.getFileName());
                jsonObject.put("fileNote", model.getFileNote());
                jsonObject.put("thumbnailName", model.getThumbnailName());
                // Every entry needs a non-null timestamp; a null would throw NullPointerException,
                // which this catch does not handle.
                jsonObject.put("timestamp", model.getTimestamp().getTime());
                jsonArray.put(jsonObject);
            }

            // 将JSON数组转换为字符串
            String jsonString = jsonArray.toString();

            // 将JSON字符串写入文件
            FileOutputStream fos = context.openFileOutput(FILE_HISTORY_NAME, Context.MODE_PRIVATE);
            // Rewrites the whole history file from the in-memory list each time.
            fos.write(jsonString.getBytes());
            fos.close();
        } catch (JSONException | IOException e) {
            Log.e("TAG", "捕获异常", e);
        }
    }

    /*添加一个新文件*/
    public static void addNewFile(Context context) {
        // 先创建新文件和对应的配置
        FileModel fileModel = new FileModel();

        // The new page is sized to the app's usable screen area.
        Point size = SystemUtil.getAppUsableScreenSize(context);
        fileModel.setWidth(size.x);
        fileModel.setHeight(size.y);

        String fileName = fileModel.getFileName();
        // For example, drawing name "whiteboard_drawingImageName1000" gives
        // "thumbnailNamewhiteboard_drawingImageName1000".
        String thumbnailName = "thumbnailName" + fileModel.getDrawingImageName();


        // 创建FileHistoryModel
        FileHistoryModel historyModel = new FileHistoryModel();
        // The history entry stores the base name without ".json", while the last-open preference
        // stores the JSON name.
        historyModel.setFileName(fileName);
        historyModel.setFileNote(context.getString(R.string.document_note));
        historyModel.setThumbnailName(thumbnailName);
        historyModel.setTimestamp(new Date());

        // 添加到历史记录中
        fileHistoryModels.add(historyModel);

        // Must be set before saveConfig(context), which writes whatever the manager currently
        // holds.
        CurrentFileModelManager.getInstance().setCurrentFileModel(fileModel);
        // 保存配置和历史记录
        saveFileHistory(context);
        CurrentFileModelManager.getInstance().saveConfig(context);
        Log.d("重新布局","xxx 新文件");


        // applyConfig returns after registering its layout listener, so the next calls run before
        // the listener's loading steps.
        applyConfig(context,fileModel);
        // Stores the JSON name, which loadLastOpenFile checks for and passes to selectFileToEdit.
        CurrentFileModelManager.getInstance().saveLastOpenFileName(context, fileModel.getResultJsonFileName());
        ((MainActivity) MainActivity.mContext).saveAsResultImage();


    }

    /*设置当前文件为选中的文件*/
    public static void selectFileToEdit(Context context,String fileName) {
        // fileName is a JSON config name. It is loaded, applied, and then stored as the last-open
        // file.
        Log.d("重新布局","xxx 载入旧文件");
        // 加载选定文件模块到当前文件
        CurrentFileModelManager.getInstance().loadConfig(context, fileName);
        // 应用配置
        applyConfig(context,CurrentFileModelManager.getInstance().getCurrentFileModel());
        // 保存最后一个文件
        CurrentFileModelManager.getInstance().saveLastOpenFileName(context, fileName);
    }

    /*删除文件*/
    public static void deleteFile(Context context, String fileName) {
        // 从历史记录中删除文件信息
        for (int i = 0; i < fileHistoryModels.size(); i++) {
            // Only the first matching entry is removed, along with the private file of the same
            // name.
            if (fileHistoryModels.get(i).getFileName().equals(fileName)) {
                fileHistoryModels.remove(i);
                context.deleteFile(fileName);

                break;
            }
        }
        // Checked whether or not a history entry matched. On a match, addNewFile adds and saves a
        // new entry before the save below.
        FileModel currentFileModel = CurrentFileModelManager.getInstance().getCurrentFileModel();
        String currentFileName = currentFileModel.getFileName();
        if (currentFileName.equals(fileName)) {
            // 如果删除的是当前文件，则添加一个新文件
            addNewFile(context);
        }
        // Saves the history list after the removal.
        saveFileHistory(context);
    }

    public static List<FileHistoryModel> getFileHistory() {
        return fileHistoryModels;
    }

    // 定义回调接口
    public interface DeleteFilesCallback {
        void onDeleteCompleted();
    }

    /**
     * Loads each file's JSON first, because the bitmap names exist only in the config. If loading
     * fails, default timestamp names are used and their deletes match no file.
     */
    public static void deleteFiles(Context context, List<FileHistoryModel> filesToDelete,DeleteFilesCallback callback) {

        for (FileHistoryModel file : filesToDelete) {
            String resultJsonFileName = file.getResultJsonFileName();

            FileModel loadFileModel = CurrentFileModelManager.getInstance().
                    loadFileModel(context, resultJsonFileName);
            String bgImageName = loadFileModel.getBgImageName();
            String drawingImageName = loadFileModel.getDrawingImageName();
            String resultImageFileName = loadFileModel.getResultImageFileName();

            // May call addNewFile when the base name of the current model equals the passed name.
            WhiteboardConfig.deleteFile(context, resultJsonFileName);

            context.deleteFile(bgImageName);
            context.deleteFile(drawingImageName);
            context.deleteFile(resultImageFileName);

        }
        // Removes the passed entries from the shared list using their equals, saves once, and then
        // notifies the callback.
        fileHistoryModels.removeAll(filesToDelete);
        saveFileHistory(context);
        // 文件删除后，通知调用者
        if (callback != null) {
            callback.onDeleteCompleted();
        }

    }

}

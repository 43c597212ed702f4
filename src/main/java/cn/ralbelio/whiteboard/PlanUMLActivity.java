/*
 * An editor for three kinds of PlantUML diagram (mind map, Gantt and WBS), each with its own saved
 * text in the TextEditPrefs preferences. The radio group picks the kind: checkRadio saves the text
 * of the kind being left, switches currentKey, loads the saved or default text for the new kind
 * and refreshes the preview. Typing is debounced by 600 ms before the text is rendered as SVG in
 * the WebView and saved. Done and save-to-photos both fetch a PNG with a scale line inserted; Done
 * adds it to MainActivity's drawing surface, while save-to-photos writes it to the gallery.
 */
package cn.ralbelio.whiteboard;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.ralbelio.Util.BitmapUtil;
import cn.ralbelio.Util.CustomImageContainer;
import cn.ralbelio.Util.DoubleUtil;
import cn.ralbelio.Util.HandlingPlantUMLCode;
import cn.ralbelio.Util.SystemUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

public class PlanUMLActivity extends AppCompatActivity {

    private ImageButton btnDone,btnSavetophotos, btn_returndefault, btn_cancel, btn_suportdocument;
    private WebView webViewSvgPreview;
    private EditText editTextInput;
    private RadioGroup radioGroup;
    /**
     * Preference key of the diagram kind now in the editor. Change it only after saveText has
     * stored the previous kind's text, or that text is saved under the wrong key.
     */
    private String currentKey = "Content_MINDMAP";
    /**
     * Created with the activity on the main thread, so debounced tasks run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * The latest pending debounce task, kept so the next keystroke can cancel it.
     */
    private Runnable debounceRunnable;

    private void saveText(String cK) {
        String text = editTextInput.getText().toString();
        

        // Text is stored only if it still contains the start tag for its kind. An empty editor, or
        // one whose @startmindmap line was deleted, leaves the previously saved text in place.
        // Keys other than the three skip the check.
        if (cK.equals("Content_MINDMAP")) {
            if (!text.contains("@startmindmap")) return;
        } else if (cK.equals("Content_GANTT")) {
            if (!text.contains("@startgantt")) return;
        } else if (cK.equals("Content_WBS")) {
            if (!text.contains("@startwbs")) return;
        }

        // 檢查文本內容，如果不包含關鍵字，則直接返回

        SharedPreferences sharedPreferences = getSharedPreferences("TextEditPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 根據當前選中的 key 保存對應的文本
        editor.putString(cK, text);  // 保存文本
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following loadText already sees the new value.
        editor.apply();
    }

    private void loadText(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences("TextEditPrefs", MODE_PRIVATE);
        String savedText = sharedPreferences.getString(key, "");
        // Empty or missing saved text falls back to the built-in sample, so none of the three
        // kinds opens blank.
        if (savedText.length() > 0) {
            editTextInput.setText(savedText);
        } else {
            loadDefault(key);
        }
    }

    private void loadDefault(String key) {
        // Keys other than the three content keys leave the editor unchanged.
        switch (key) {
            case "Content_WBS":
                String defaultwbsText = "@startwbs\n" +
                        "* Business Process Modelling WBS\n" +
                        "** Launch the project\n" +
                        "*** Complete Stakeholder Research\n" +
                        "*** Initial Implementation Plan\n" +
                        "** Design phase\n" +
                        "*** Model of AsIs Processes Completed\n" +
                        "**** Model of AsIs Processes Completed1\n" +
                        "**** Model of AsIs Processes Completed2\n" +
                        "*** Measure AsIs performance metrics\n" +
                        "*** Identify Quick Wins\n" +
                        "** Complete innovate phase\n" +
                        "@endwbs\n";
                // setText fires the TextWatcher, so the sample is rendered and saved by the
                // debounce task 600 ms later, just as after typing.
                editTextInput.setText(defaultwbsText);
                break;
            case "Content_GANTT":
                String defaultganttText = "@startgantt\n" +
                        "[Prototype design] requires 15 days\n" +
                        "[Test prototype] requires 10 days\n" +
                        "-- All example --\n" +
                        "[Task 1 (1 day)] requires 1 day\n" +
                        "[T2 (5 days)] requires 5 days\n" +
                        "[T3 (1 week)] requires 1 week\n" +
                        "[T4 (1 week and 4 days)] requires 1 week and 4 days\n" +
                        "[T5 (2 weeks)] requires 2 weeks\n" +
                        "@endgantt\n";
                editTextInput.setText(defaultganttText);
                break;
            case "Content_MINDMAP":
                String defaultmindmapText = "@startmindmap\n" +
                        "+ OS\n" +
                        "++ Ubuntu\n" +
                        "+++ Linux Mint\n" +
                        "+++ Kubuntu\n" +
                        "+++ Lubuntu\n" +
                        "+++ KDE Neon\n" +
                        "++ LMDE\n" +
                        "++ SolydXK\n" +
                        "++ SteamOS\n" +
                        "++ Raspbian\n" +
                        "-- Windows 95\n" +
                        "-- Windows 98\n" +
                        "-- Windows NT\n" +
                        "--- Windows 8\n" +
                        "--- Windows 10\n" +
                        "@endmindmap\n";
                editTextInput.setText(defaultmindmapText);
                break;
        }
    }
    
    private void saveCheckedId(int checkedId) {
        SharedPreferences sharedPreferences = getSharedPreferences("TextEditPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("planuml_CheckedId", checkedId);
        editor.apply();
    }

    private int loadCheckedId() {
        SharedPreferences sharedPreferences = getSharedPreferences("TextEditPrefs", MODE_PRIVATE);
        // Stores the raw radio button id and defaults to the mind map button when nothing was
        // saved.
        return sharedPreferences.getInt("planuml_CheckedId", R.id.radio_mindmap); // 预设选中
    }

    private void checkRadio(int checkedId) {
        // Saves under the old currentKey before the switch below overwrites it.
        saveText(currentKey);
        // An id matching none of the three buttons, such as the -1 RadioGroup reports when the
        // check is cleared, keeps the current key and text.
        switch (checkedId) {
           
            case R.id.radio_mindmap:
                currentKey = "Content_MINDMAP";
                loadText("Content_MINDMAP"); // 加载对应的文本
                break;
            case R.id.radio_gantt:
                currentKey = "Content_GANTT";
                loadText("Content_GANTT"); // 加载对应的文本
                break;
            case R.id.radio_wbs:
                currentKey="Content_WBS";
                loadText("Content_WBS"); // 加载对应的文本
                break;
        }
        // Renders at once instead of waiting for the debounce, which the loaded text also
        // schedules.
        reload(editTextInput.getText().toString());
}
    private void reload (String newText){
        // HandlingPlantUMLCode builds the SVG URL, and the WebView fetches and shows it.
        String newRequestUrl = generateRequestUrl(newText, "svg");
        Log.d("网址：",newRequestUrl);
        webViewSvgPreview.loadUrl(newRequestUrl);
}
    private void doresult(String action) {
        // Renders the current editor text with a scale 2 line inserted, so the PNG comes out at
        // twice PlantUML's default size.
        String newRequestUrl = generateRequestUrl(plantUMLscale(editTextInput.getText().toString(), 2), "png");
        Log.d("imageUrl", newRequestUrl);
        // MainActivity's context lets the download finish and apply its result after Done has
        // already closed this screen.
        Glide.with(MainActivity.mContext)
                .asBitmap()
                .load(newRequestUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (action == "done") {
                            CustomImageContainer customImageContainer = new CustomImageContainer(MainActivity.mContext);
                            ((MainActivity) MainActivity.mContext).viewforsave.addView(customImageContainer);
                            // Target width for setBitmapAndScale, doubled to match the scale 2
                            // rendering: 640 on phones and 960 on tablets judged by physical size.
                            int bmpw = 640; // 320*2
                            boolean isTabletBasedonSizePhyscial = SystemUtil.isTabletBasedOnPhysicalSize(MainActivity.mContext);
                            if (isTabletBasedonSizePhyscial) {
                                bmpw = 960;  // 480*2
                            }
                            customImageContainer.setBitmapAndScale(resource, bmpw);
                            customImageContainer.toCenter();
                        } else {
                            // Any action other than done saves to the gallery, and only if the
                            // permission check passes; otherwise the bitmap is dropped.
                            boolean isok = SystemUtil.checkPermission(PlanUMLActivity.this);
                            if (isok) {
                                BitmapUtil.saveBmp2Gallery(resource, DoubleUtil.createRandom(false, 8));
                            }
                        }
                    }
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }


    public String plantUMLscale(String input, double scaleFactor) {
        // Split the input into lines
        String[] lines = input.split("\n");
        boolean scaleFlag = true;
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            result.add(line); // Add the line to the result
            // Add the scale line after the first line that contains "@start"
            if (scaleFlag && line.contains("@start")) {
                result.add("scale " + scaleFactor);
                scaleFlag = false; // Set the flag to false to avoid adding it again
            }
        }
        // Join the result list into a single string
        return String.join("\n", result);
    }
        /**
         * Renders and saves when leaving, which covers edits whose debounce task has not run yet.
         */
        @Override
        protected void onPause() {
            super.onPause();
            reload(editTextInput.getText().toString());
            saveText(currentKey);
        }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewforplanuml);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        LinearLayout parentLinearLayout = (LinearLayout) findViewById(R.id.planumlparentLinearLayout);
        btnDone = findViewById(R.id.btn_done);
        btnSavetophotos=findViewById(R.id.btn_savetophotos);
        btn_cancel=findViewById(R.id.btn_close);
        btn_cancel.setColorFilter(0xFF000000);
        btn_returndefault=findViewById(R.id.btn_returndefault);
        btn_returndefault.setColorFilter(0xFF000000);
        btn_suportdocument=findViewById(R.id.btn_suportdoc);
        btn_suportdocument.setColorFilter(0xFF000000);
        radioGroup = findViewById(R.id.radioGroup);
        editTextInput = findViewById(R.id.edit_text_input);
        // Every change cancels the pending task and schedules a new one, so rendering and saving
        // run once, 600 ms after the last change. Typing three characters quickly gives one run,
        // not three.
        editTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 移除之前的回调，避免重复滞后
                handler.removeCallbacks(debounceRunnable);

                // 设置一个延迟任务，延迟 0.6 秒后执行
                debounceRunnable = new Runnable() {
                    public void run() {
                        Log.d("Result","结果");
                        // 当文本停止输入 0.6 秒后执行
                        reload(editTextInput.getText().toString());
                        saveText(currentKey);

                    }
                };
                // 0.6 秒后执行 debounceRunnable
                handler.postDelayed(debounceRunnable, 600);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        webViewSvgPreview = findViewById(R.id.web_view_svg_preview);
        webViewSvgPreview.getSettings().setJavaScriptEnabled(true);
        // Starts the PNG download and closes at once; MainActivity gets the image when the
        // download completes.
        btnDone.setOnClickListener(view -> {
            doresult("done");
            finish();
        });
        btnSavetophotos.setOnClickListener(view -> {
            doresult("savetophotos");
        });
        btn_cancel.setOnClickListener(view -> {
            finish();
        });
        btn_returndefault.setOnClickListener(view ->  {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlanUMLActivity.this);
            builder.setTitle(getResources().getString(R.string.alert_title));
            builder.setMessage(getResources().getString(R.string.isreturndefault));
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                // Replaces the editor text with the sample for the current kind. The saved text is
                // overwritten only when the debounce task runs afterwards.
                loadDefault(currentKey);
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            AlertDialog alert = builder.create();
            alert.show();
        });
        btn_suportdocument.setOnClickListener(view -> {
            SystemUtil.openWebsite(getResources().getString(R.string.planumlSupprtURL));
        });

        // Registered before the saved id is restored, so radioGroup.check below can already
        // trigger checkRadio and saveCheckedId.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            checkRadio(checkedId);
            saveCheckedId(checkedId); // 保存选中项
        });
        // check() fires the listener only when the id differs from the current selection, so
        // checkRadio is also called directly to load the editor and preview in every case. On a
        // first run the initial saveText finds the editor empty, without the start tag, and stores
        // nothing.
        int savedCheckedId = loadCheckedId();
        radioGroup.check(savedCheckedId); // 载入上次选择
        checkRadio(savedCheckedId);
    }
    /**
     * outmode is passed straight to createUrl; this class uses svg for the live preview and png
     * for export.
     */
    private String generateRequestUrl(String UMLCode, String outmode) {
        HandlingPlantUMLCode handlingPlantUMLCode = new HandlingPlantUMLCode(UMLCode);
        Log.d("网址 - 字符：", UMLCode);
        String newRequestUrl = handlingPlantUMLCode.createUrl(outmode);
        return newRequestUrl;
    }
}

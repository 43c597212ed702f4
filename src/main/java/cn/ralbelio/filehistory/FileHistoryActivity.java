/*
 * Shows the saved whiteboard files as a grid of cards, newest first, and lets the user open, add,
 * delete, search or export them as a PDF. The full history list loaded from WhiteboardConfig is
 * handed to FileHistoryAdapter by reference. The adapter keeps the checkbox selection, which the
 * PDF and delete buttons read. Search never edits that list: it builds a filtered copy and swaps
 * it into the adapter. Deleting removes the items from the same full list.
 */
package cn.ralbelio.filehistory;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ralbelio.ResourceUtils.CurrentFileModelManager;
import cn.ralbelio.ResourceUtils.FileHistoryModel;
import cn.ralbelio.ResourceUtils.PDFExporter;
import cn.ralbelio.ResourceUtils.WhiteboardConfig;
import cn.ralbelio.Util.SystemUtil;
import cn.ralbelio.whiteboard.MainActivity;
import cn.ralbelio.whiteboard.R;

import java.util.ArrayList;
import java.util.List;

public class FileHistoryActivity extends AppCompatActivity {
    /**
     * Created once in onCreate and used by every button handler and by filterFiles.
     */
    private FileHistoryAdapter adapter;
    /**
     * Full, unfiltered history, sorted newest first; filterFiles always searches this list, never
     * the adapter's filtered view.
     */
    private List<FileHistoryModel> fileHistoryModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_history);

        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> finish());

        // The history must be loaded before it is read on the next line.
        WhiteboardConfig.loadFileHistory(this);
        fileHistoryModels = WhiteboardConfig.getFileHistory();
        // 按时间倒序
        fileHistoryModels.sort((obj1, obj2) -> obj2.getTimestamp().compareTo(obj1.getTimestamp()));
        EditText searchEditText = findViewById(R.id.search_edit_text);
        RecyclerView recyclerView = findViewById(R.id.file_history_recycler_view);
        Button addButton = findViewById(R.id.add_new_button);
        Button pdfButton=findViewById(R.id.export_pdf_button);
        Button deleteButton=findViewById(R.id.delete_selected_button);
        // Use the SystemUtil method to calculate the number of columns
        int defaultMaxWidth= WhiteboardConfig.getDefaultMaxWidth(this);
        // The column count is derived from the screen and the default page width, so wider screens
        // get more columns in the grid.
        int numColumns = SystemUtil.calculateNoOfColumns(this,defaultMaxWidth);
        recyclerView.setLayoutManager(new GridLayoutManager(this, numColumns));
        // The adapter stores this same list object, so removing items from fileHistoryModels also
        // changes what the adapter shows while no search filter is applied.
        adapter = new FileHistoryAdapter(this, fileHistoryModels);
        recyclerView.setAdapter(adapter);

        addButton.setOnClickListener(v -> {
            // 处理添加新项的逻辑
            WhiteboardConfig.addNewFile(this);
            // The activity finishes right after this, so the refresh only matters until it closes.
            adapter.notifyDataSetChanged();
            finish();
        });
        pdfButton.setOnClickListener(v->{
            // This is the adapter's own selection list, not a copy, so clearSelection empties it
            // too.
            List<FileHistoryModel> selectedFiles = adapter.getSelectedFiles();
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, ContextCompat.getString(this,R.string.selectpagefirst), Toast.LENGTH_SHORT).show();
            } else {
                // Only exports of two or more files go through the purchase check; a single file
                // is exported directly.
                if(selectedFiles.size()>1)
                if (((MainActivity)MainActivity.mContext).needTipAlertToBuy(((MainActivity)MainActivity.mContext).notRealBuy())) {
                    return;
                }
                // 将选中的页面导出为PDF并分享
                PDFExporter.exportFilesToPDF(this, selectedFiles, pdfFile -> {
                    PDFExporter.sharePDF(this, pdfFile);
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                });
            }
        });
        deleteButton.setOnClickListener(v -> {
            List<FileHistoryModel> selectedFiles = adapter.getSelectedFiles();
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, ContextCompat.getString(this,R.string.selectpagefirst), Toast.LENGTH_SHORT).show();
            } else {
                // 处理删除选中的逻辑
                new AlertDialog.Builder(this)
                        .setTitle(ContextCompat.getString(this,R.string.todelete))
                        .setMessage(ContextCompat.getString(this,R.string.areyousuredelete))
                        .setPositiveButton(ContextCompat.getString(this,R.string.ok), (dialog, which) -> {

                            // The callback compares each deleted file with the file currently
                            // being edited, by file name. If one matches, a new blank file is
                            // created and this screen closes, so the editor is never left on a
                            // deleted page.
                            WhiteboardConfig.deleteFiles(this, selectedFiles, () -> {
                                //判断当前是否有当前选择的页面被删除，删除后暂时要新建一页
                                FileHistoryModel currntFileHistoryModel=CurrentFileModelManager.getInstance().getCurrentFileModel();
                                String currentname= currntFileHistoryModel.getFileName();
                                for (FileHistoryModel item : selectedFiles) {
                                    if(item.getFileName().equals(currentname)){
                                        WhiteboardConfig.addNewFile(this);
                                        adapter.clearSelection();
                                        adapter.notifyDataSetChanged();
                                        finish();
                                        break;
                                    }
                                }
                                // The success toast is shown whether or not the current file was
                                // among those deleted.
                                Toast.makeText(this, ContextCompat.getString(this,R.string.delete_seccess), Toast.LENGTH_SHORT).show();
                            });
                            // Drops the deleted items from the full list so that later searches no
                            // longer find them.
                            fileHistoryModels.removeAll(selectedFiles);
                            adapter.clearSelection();
                            adapter.notifyDataSetChanged();
                        })
                        .setNegativeButton(ContextCompat.getString(this,R.string.cancel),null)
                        .show();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters again on every keystroke, using the whole current text.
                filterFiles(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    /**
     * Keeps each file whose note contains the query, ignoring case. For example, "Math" matches a
     * note "math homework". An empty query matches every file, which restores the full list. The
     * result is a new list, so the full history stays untouched.
     */
    private void filterFiles(String query) {
        List<FileHistoryModel> filteredList = new ArrayList<>();
        for (FileHistoryModel file : fileHistoryModels) {
            if (file.getFileNote().toLowerCase().contains(query.toLowerCase())) {
                filteredList.add(file);
            }
        }
        adapter.updateList(filteredList);
    }


}

/*
 * Builds a PDF in internal storage with one page per exported file's result image, each page sized
 * to its image, then hands the path to the callback. sharePDF sends a PDF file through a
 * FileProvider URI and a chooser. Each export first calls deleteTemporaryPDFFiles with the same
 * name prefix, so earlier exports are removed.
 */
package cn.ralbelio.ResourceUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.ralbelio.Util.BitmapUtil;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class PDFExporter {
    public interface PDFExportCallback {
        void onPDFExported(String pdfPath);
    }

    /*导出PDF*/
    public static void exportFilesToPDF(Context context, List<FileHistoryModel> filesToExport, PDFExportCallback callback) {
        // 删除旧的PDF文件
        deleteTemporaryPDFFiles(context, "sample_example_for_share");

        // The timestamp suffix gives each export its own name, such as
        // "sample_example_for_share1000.pdf". That name contains the prefix, so the next export
        // deletes it.
        String pdfName = "sample_example_for_share" + System.currentTimeMillis() + ".pdf";
        String pdfPath = BitmapUtil.getInternalFilePath(context, pdfName);
        OutputStream outputStream = null;
        try {
            // Files.newOutputStream needs API 26 (O), so older devices use FileOutputStream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                outputStream = Files.newOutputStream(Paths.get(pdfPath));
            } else {
                outputStream = new FileOutputStream(pdfPath);
            }

            Document document = new Document();
            // Binds the document to the stream; this has to happen before open().
            PdfWriter.getInstance(document, outputStream);
            document.open();

            // 遍历图片文件，添加到PDF文档
            for (FileHistoryModel file : filesToExport) {
                String resultImageFileName = file.getResultImageFileName();
                String path = BitmapUtil.getInternalFilePath(context, resultImageFileName);
                // decodeFile returns null for a missing or unreadable image, and that entry is
                // skipped without adding a page.
                Bitmap bitmap = BitmapFactory.decodeFile(path);

                if (bitmap != null) {
                    // 将Bitmap转换为字节数组
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    // Re-encodes the bitmap as PNG, which is lossless and ignores the quality
                    // value, so iText gets image bytes in a format it reads.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                    byte[] bitmapData = byteStream.toByteArray();

                    // 将字节数组转换为Image对象
                    Image image = Image.getInstance(bitmapData);

                    // 设置页面大小为图片大小
                    document.setPageSize(new Rectangle(image.getWidth(), image.getHeight()));
                    // The size is set before newPage so the new page takes the image's width and
                    // height.
                    document.newPage();

                    // 添加图片到文档
                    image.setAbsolutePosition(0, 0);
                    // Position (0,0) is the bottom-left corner, and because the page is the same
                    // size as the image, the image fills the page.
                    document.add(image);
                }
            }

            // 关闭文档
            document.close();
            outputStream.close();
            // Reached only if nothing above threw. On any exception the error is logged and the
            // callback is not called.
            if (callback != null) {
                callback.onPDFExported(pdfPath);
            }
        } catch (Exception e) {
            Log.e("TAG", "捕获异常", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    public static void sharePDF(Context context, String pdfPath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        File pdfFile = new File(pdfPath);
        // The authority is the package name plus ".fileprovider". It must match a provider in the
        // manifest whose paths cover this file, or getUriForFile throws.
        Uri pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pdfFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        // Lets the app that receives the intent read the URI without its own storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "分享PDF文件"));
    }

    public static void deleteTemporaryPDFFiles(Context context, String tempFilePrefix) {
        File directory = context.getFilesDir();
        // Matches with contains, not startsWith, so any file in filesDir with the prefix anywhere
        // in its name is deleted. listFiles returns null on an I/O error, which the check below
        // handles.
        File[] tempFiles = directory.listFiles((dir, name) -> name.contains(tempFilePrefix));
        if (tempFiles != null) {
            for (File file : tempFiles) {
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.e("PDFExport", "没能删除PDF文件: " + file.getAbsolutePath());
                }
            }
        }
    }
}

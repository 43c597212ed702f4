/*
 * A full-screen picker fills a grid from a JSON asset chosen by the typeKey extra. On tap it
 * either opens PurchaseActivity or downloads the full image and applies it to the shared
 * MainActivity. typeKey picks both the asset file and what happens to the downloaded bitmap:
 * doodle and paper replace the background image, while emoj and science add a CustomImageContainer
 * to viewforsave. Every result goes through the static MainActivity.mContext cast to MainActivity,
 * so that activity must be alive while this screen is open. The back icon, the outer container and
 * the home button all close the screen.
 */
package cn.ralbelio.whiteboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ralbelio.Util.CustomImageContainer;
import cn.ralbelio.Util.SystemUtil;
import cn.ralbelio.model.EmojModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class EmojActivity extends AppCompatActivity {
    EmojAdapter adapter;
    View mainContainer;
    /**
     * Filled once in onCreate. The click handler indexes it by adapter position, so it must be the
     * same array the adapter was built with.
     */
    EmojModel[] emojModels;
    /**
     * The raw typeKey extra, read again inside the download callback to decide where the bitmap
     * goes. A missing extra is null and falls to the final else branch.
     */
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewforemoj);
        ImageView imageView = (ImageView) findViewById(R.id.back);
        // Tints the back icon opaque black whatever colours its drawable has.
        imageView.setColorFilter(0xFF000000);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        type = intent.getStringExtra("typeKey");  // 获取传递的字符串

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView emoj_title = (TextView) findViewById(R.id.emoj_title);
        // The literal comes first, so a null type compares false instead of throwing.
        if ("doodle".equals(type)) {
            emoj_title.setText(getResources().getString(R.string.doodle_title));
            emojModels = SystemUtil.loadEmojModels(EmojActivity.this, "emojs_forkid.json");
        } else if ("science".equals(type)) {
            emoj_title.setText(getResources().getString(R.string.science_title));
            emojModels = SystemUtil.loadEmojModels(EmojActivity.this, "sciences.json");
        } else if ("emoj".equals(type)) {
            emoj_title.setText(getResources().getString(R.string.emoj_title));
            emojModels = SystemUtil.loadEmojModels(EmojActivity.this, "emojsv2.json");
        } else if ("paper".equals(type)) {
            emoj_title.setText(getResources().getString(R.string.paper_title));
            // Paper sets come in two asset files, chosen by the physical size of the device as
            // judged with MainActivity's context.
            boolean isTabletBasedonSizePhyscial = SystemUtil.isTabletBasedOnPhysicalSize(MainActivity.mContext);
            String papers_file = "";
            if (isTabletBasedonSizePhyscial) {
                papers_file = "papers_ipad.json";
            } else {
                papers_file = "papers_iphone.json";
            }

            emojModels = SystemUtil.loadEmojModels(EmojActivity.this, papers_file);
        } else {
            // Unknown or missing types show the literal title Other and reuse the emoj asset. The
            // download callback matches none of its branches for them, so a tap only closes the
            // screen.
            emoj_title.setText("Other");
            emojModels = SystemUtil.loadEmojModels(EmojActivity.this, "emojsv2.json");
        }

        adapter = new EmojAdapter(EmojActivity.this, emojModels);
        RecyclerView recyclerView = findViewById(R.id.emojRecyclerView);
        // SystemUtil.calculateNoOfColumns turns the 144dp column width into a column count for
        // this screen.
        int numberOfColumns = SystemUtil.calculateNoOfColumns(getApplicationContext(), 144); // 144dp = column width in dp
        GridLayoutManager layoutManager = new GridLayoutManager(this, numberOfColumns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnToolClickListener(new EmojAdapter.OnToolClickListener() {
            @Override
            public void onToolClick(int position) {
                EmojModel emojModel = emojModels[position];
                // An entry is locked only when all four hold: it is pro, SystemUtil reports no
                // purchase, in-app purchasing is active, and no temporary unlock is set. For
                // example, a pro entry with inapp_active false is free to use.
                if (emojModel.getIsPro() && !(SystemUtil.isBuy()) && ((MainActivity) MainActivity.mContext).inapp_active && !((MainActivity) MainActivity.mContext).tempBuy) {
                    // Finishing before starting the purchase screen keeps the picker off the back
                    // stack beneath it.
                    finish();
                    Intent intent = new Intent(MainActivity.mContext, PurchaseActivity.class);
                    startActivity(intent);
                } else {
                    // Using a pro entry through tempBuy consumes that unlock by clearing the flag,
                    // so the next pro entry is locked again.
                    if (emojModel.getIsPro()) {
                        ((MainActivity) MainActivity.mContext).tempBuy = false;
                    }
                    String imageUrl = "https://files.app-host.example/" + emojModel.getName();
                    // The request is tied to MainActivity's context rather than this activity's.
                    // The callback can still run after the finish() below has closed this screen.
                    Glide.with(MainActivity.mContext)
                            .asBitmap()
                            .load(imageUrl)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                    if ("doodle".equals(type) || "paper".equals(type)) {
                                        ((MainActivity) MainActivity.mContext).setBGImageView(resource);
                                        // Doodles get a white background colour behind the image;
                                        // papers use the touming colour resource instead.
                                        if ("doodle".equals(type)) {
                                            ((MainActivity) MainActivity.mContext).setBG(R.color.white, "color");
                                        }
                                        else {
                                            ((MainActivity) MainActivity.mContext).setBG(R.color.touming, "color");
                                        }
                                        Log.d("相册", "保存 1");
                                    } else if ("emoj".equals(type)) {
                                        CustomImageContainer customImageContainer = new CustomImageContainer(MainActivity.mContext);
                                        ((MainActivity) MainActivity.mContext).viewforsave.addView(customImageContainer);
                                        // Passes 320 as the target size to setBitmapAndScale, then
                                        // centres the container on the drawing surface.
                                        customImageContainer.setBitmapAndScale(resource, 320);
                                        customImageContainer.toCenter();
                                    } else if ("science".equals(type)) {
                                        CustomImageContainer customImageContainer = new CustomImageContainer(MainActivity.mContext);
                                        ((MainActivity) MainActivity.mContext).viewforsave.addView(customImageContainer);
                                        customImageContainer.setBitmapAndScale(resource, 320);
                                        customImageContainer.toCenter();
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });
                    // Closes at once; the image is applied later, when the download completes.
                    finish();
                }
            }
        });
        // Taps that reach the surrounding container, rather than a grid item, also close the
        // picker.
        mainContainer = findViewById(R.id.emojContainer);
        mainContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow enabled in onCreate just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish(); // 返回上一个活动
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

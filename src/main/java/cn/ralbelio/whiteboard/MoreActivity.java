/*
 * Shows the "more" menu. The header reflects whether the user has paid, or else MainActivity's
 * isneedTip flag. The buttons open the pay screen, save the drawing, share the app, share an image
 * of the drawing, open the app store page, or open the about screen. Tapping the background closes
 * the menu. MainActivity.getAppContext() and MainActivity.mContext are cast to MainActivity, so
 * both must hold that activity.
 */
package cn.ralbelio.whiteboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.ralbelio.Util.BitmapUtil;
import cn.ralbelio.Util.SystemUtil;

public class MoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		TextView usertype = findViewById(R.id.user_type2);
		ImageView queen = findViewById(R.id.queen);
		TextView zanshang_title = findViewById(R.id.zanshang_title2);
		View zanshangview = findViewById(R.id.zanshangview2);
		View view = findViewById(R.id.version);
		
		view.setBackgroundColor(ContextCompat.getColor(MainActivity.getAppContext(), R.color.touming));

		// There are three header states: paid (VIP text, crown icon shown), unpaid with tip
		// prompt, and unpaid without it. The two unpaid states differ only in the two texts.
		if(SystemUtil.isBuy()){
			usertype.setText(getResources().getString(R.string.user_type_vip));
			zanshang_title.setText(getResources().getString(R.string.app_slog));
			zanshangview.setBackgroundColor(ContextCompat.getColor(MainActivity.getAppContext(), R.color.blanchedalmond));
			usertype.setTextColor(ContextCompat.getColor(MainActivity.getAppContext(), R.color.orange));
			queen.setVisibility(View.VISIBLE);
		}else {
			if(((MainActivity)MainActivity.mContext).isneedTip){
				usertype.setText(getResources().getString(R.string.user_type_base));
				zanshang_title.setText(getResources().getString(R.string.zanshang_title));
				zanshangview.setBackgroundColor(ContextCompat.getColor(MainActivity.getAppContext(), R.color.lightblue));
				usertype.setTextColor(ContextCompat.getColor(MainActivity.getAppContext(), R.color.black));
				queen.setVisibility(View.GONE);
			}else {
				usertype.setText(getResources().getString(R.string.user_type_version));
				zanshang_title.setText(getResources().getString(R.string.app_slog));
				zanshangview.setBackgroundColor(ContextCompat.getColor(MainActivity.getAppContext(), R.color.lightblue));
				usertype.setTextColor(ContextCompat.getColor(MainActivity.getAppContext(), R.color.black));
				queen.setVisibility(View.GONE);
			}

		}

		findViewById(R.id.zanshangview2).setOnClickListener(v->{
			SystemUtil.gotoPayActivity(MoreActivity.this);
		});
		
		// Saving is delegated to MainActivity before the menu closes.
		findViewById(R.id.more_002).setOnClickListener(v -> {
			((MainActivity)MainActivity.getAppContext()).save();

			finish();
		});
		
		findViewById(R.id.more_003).setOnClickListener(v -> {
			SystemUtil.shareTofriends();
		});
		
		// Sharing happens only when checkPermission passes. insertImage writes a bitmap of
		// viewforsave into the media store and returns its URI as a string. A null result skips
		// sharing, and the menu closes in every case.
		findViewById(R.id.more_004).setOnClickListener(v -> {
			if(SystemUtil.checkPermission()){
				String path = MediaStore.Images.Media.insertImage(
						getContentResolver(), BitmapUtil.view2Bitmap(((MainActivity)MainActivity.getAppContext()).viewforsave), null, null);
				if(path != null){
					Uri uri = Uri.parse(path);
					SystemUtil.shareImg("", "", "", uri);
				}
			}
			
			finish();
		});
		
		findViewById(R.id.more_005).setOnClickListener(v -> {
			SystemUtil.goToMarket(getPackageName());
			finish();
		});
		
		// Opens the about screen and closes this menu, so going back returns to the drawing.
		findViewById(R.id.more_apps).setOnClickListener(v -> {
			startActivity(new Intent(this, AboutusActivity.class));
			finish();
		});
		
		findViewById(R.id.moreview).setOnClickListener(v -> {
			this.finish();
		});
	}

}

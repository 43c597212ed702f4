/*
 * Shows the about screen with links to the privacy and contact pages, and doubles as the privacy
 * consent prompt. Until consent is stored, accept and reject buttons are shown; accepting saves
 * the flag and closes the screen, while rejecting ends the whole process.
 */
package cn.ralbelio.whiteboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.ralbelio.Util.SystemUtil;

public class AboutusActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		
		if(SystemUtil.isReadedPrivacy()){
        	findViewById(R.id.privacy_enter).setVisibility(View.GONE);
        	findViewById(R.id.privacy_out).setVisibility(View.GONE);
        }
		findViewById(R.id.privicy).setOnClickListener(v->{
			SystemUtil.openWebsite("https://whiteboard.example/privacy");
		});
		findViewById(R.id.contactus).setOnClickListener(v->{
			SystemUtil.openWebsite("https://whiteboard.example/contact");
		});
		findViewById(R.id.privacy_enter).setOnClickListener(v->{
			SystemUtil.saveDatabykey("privacy_yes","privacy_yes");//告知下次不需要展示协议
			finish();
		});
		findViewById(R.id.privacy_out).setOnClickListener(v->{
			finish();
			System.exit(0);
		});

		// Tapping the background closes the screen only once consent is stored, so a first-time
		// user must choose accept or reject.
		if(SystemUtil.isReadedPrivacy()){
			findViewById(R.id.aboutusview).setOnClickListener(v->{
				finish();
			});
		}
	}

}

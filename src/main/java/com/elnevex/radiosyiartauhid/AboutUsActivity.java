/*
 * Shows a title-less screen with the station name taken from Info, and its home button handler
 * returns to the player screen.
 */
package com.elnevex.radiosyiartauhid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elnevex.radiosyiartauhid.info.Info;

public class AboutUsActivity extends Activity {
	Context con;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutus);

		con = this;
		
		TextView name = (TextView) findViewById(R.id.stationName);
		name.setText(Info.StationName);
	}
	
	public void btnHome(View v) {
		Intent nexthome = new Intent(con, PlayerActivity.class);
		// With CLEAR_TOP, any activities above an existing PlayerActivity in the task are closed
		// instead of a new copy being stacked on top.
		nexthome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nexthome);
	}
}

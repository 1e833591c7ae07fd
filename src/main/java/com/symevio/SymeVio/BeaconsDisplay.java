/*
 * Reads a beacon id from the launching intent, looks up that beacon's rows in DBBeaconsAdapter,
 * and acts on each row. A row with an empty redirect shows its message in a MessageBar whose OK
 * click brings SymeVioMain forward. Any other redirect is treated as a URL: a web view fragment is
 * prepared for it, and SymeVioFragmentActivity is started to host it.
 */
package com.symevio.SymeVio;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.symevio.SymeVio.Other.MessageBar;

public class BeaconsDisplay extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An empty full-size layout becomes the content view; nothing is added to it here.
		LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(ll);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		
		// The intent must carry extras, or b is null; getInt gives 0 when the "ibeacon" key is
		// absent.
		int beaconId = b.getInt("ibeacon");
		
		DBBeaconsAdapter myDb = new DBBeaconsAdapter(getApplicationContext());
		myDb.open();
		Cursor c = myDb.getBeaconDetails(beaconId);
		if (c.getCount() > 0) {
            // Every row is handled, so several rows produce several messages or activity launches.
            while (c.moveToNext()) {
				final String message = c.getString( c.getColumnIndex("message"));
				String redirect = c.getString( c.getColumnIndex("redirect"));
				
				if (redirect.isEmpty()) {

					final MessageBar mb = MessageBar.getInstance(this);
					mb.init(this, false);
					
					mb.show(message, "OK", -1, new MessageBar.OnMessageClickListener() {
						
						@Override
						public void onMessageClick() {
						Intent intent = new Intent(BeaconsDisplay.this,
								SymeVioMain.class);
						// REORDER_TO_FRONT moves an existing SymeVioMain instance in the task to
						// the top instead of creating a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);							
						}
					});
					
				} else {
					// redirect url
    		    	Fragment fragment = Utilities.prepareWebViewFragmentUrl(getApplicationContext(), redirect);
    		    	
    				Intent intent2 = new Intent(BeaconsDisplay.this, SymeVioFragmentActivity.class);
    		        intent2.putExtra("isSecondaryActivity", true);
    		        // The target activity gets the fragment's class by canonical name and the
    		        // fragment's arguments copied as extras, so it can rebuild the fragment
    		        // itself.
    		        intent2.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
    		        intent2.putExtras(fragment.getArguments());
    		        Utilities.startActivity(BeaconsDisplay.this, intent2, false, false);
					
				}
            } 
        } 
		// The click listener does not use the cursor, so closing it and the database right after
		// the loop is fine.
		c.close();
		myDb.close();
			
	}

}

/*
 * Shows the stored user profile in one of two modes, picked once from the "user_profile_edit"
 * argument: a read-only card, or an edit form. The read-only card is refilled on every resume and
 * can open a secondary activity that hosts this same fragment in edit mode. In edit mode, the form
 * is filled while the view is created. A picked picture arrives through onActivityResult, which
 * records its Uri and shows a preview. updateProfile then sends the form fields and any picked
 * picture as a multipart request on a worker thread and saves the profile the server returns. The
 * profile parsed by update and the picture flag and Uri set by onActivityResult are both read
 * later by updateProfile, so update has to run before a send.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.symevio.SymeVio.Other.CircularImageView;
import com.symevio.SymeVio.Other.MessageBar;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class UserProfileFragment extends Fragment {

	/**
	 * Application object that supplies the stored profile, the server address, the message bar and
	 * the image request queue.
	 */
	private SymeVioApplication app;
	/**
	 * App configuration; it drives the colors, the action bar and whether an update URL exists.
	 * When it is null, onCreateView skips the loading and header setup.
	 */
	private JSONObject json;
	
	/**
	 * Fixed for the fragment's life. It chooses the layout, the menu title, and whether update
	 * runs from onResume or from showView.
	 */
	private boolean viewEditProfile = false;
	/**
	 * Set only by onActivityResult and never cleared, so every later send in this fragment
	 * attaches the picture again.
	 */
	private boolean bool_picture_changed = false;
	private Uri uri_picture = null;
	/**
	 * Parsed by update; updateProfile copies user_id, picture_url and editable from it into the
	 * request.
	 */
	private JSONObject userProfile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (SymeVioApplication) getActivity().getApplication();
		json = SymeVioApplication.getJsonApp(getActivity());
		
		// Arguments must be present; a missing key gives the read-only view.
		viewEditProfile = getArguments().getBoolean("user_profile_edit", false);
		
		setHasOptionsMenu(true);
	    Utilities.setLayoutActionBar((AppCompatActivity)getActivity(), true, json);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        // In edit mode update runs once from showView instead, so coming back from the file
        // chooser does not overwrite the typed fields or the picture preview. The read-only card
        // reloads here so a profile saved by the edit activity shows on return.
        if (!viewEditProfile) update(getView());
        
    }
	
	private void update(final View view) {
		String sUserProfile = app.getUserProfile(getActivity());
		
		int textColor = Utilities.getGenericColor(getActivity(), null, "header2_title");
		int bgColor = Utilities.getGenericColor(getActivity(), null, "header2");
		
		String pictureUrl = null, username = null, first_name = null, last_name = null, email = null, location = null;
		// optString returns an empty string for a missing key, so these stay null only when the
		// stored text fails to parse.
		try {
			userProfile = new JSONObject(sUserProfile);
			pictureUrl = userProfile.optString("picture_url");
			username = userProfile.optString("username");
			first_name = userProfile.optString("first_name");
			last_name = userProfile.optString("last_name");
			email = userProfile.optString("email");
			location = userProfile.optString("location");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (viewEditProfile) {
			Button b_edit = (Button) view.findViewById(R.id.b_edit);
			b_edit.setBackgroundColor(bgColor);
			b_edit.setTextColor(textColor);
			b_edit.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					// The time in the file name gives each pick a distinct name. Passing this
					// fragment routes the chooser's result to onActivityResult.
					Utilities.showFileChooser(getActivity(), UserProfileFragment.this, "profile_"+System.currentTimeMillis()+".jpg");
				}
			});
			
			EditText e_first_name = (EditText) view.findViewById(R.id.e_first_name);
			e_first_name.setText(first_name);
			
			EditText e_last_name = (EditText) view.findViewById(R.id.e_last_name);
			e_last_name.setText(last_name);
			
			EditText e_email = (EditText) view.findViewById(R.id.e_email);
			e_email.setText(email);
			
			EditText e_location = (EditText) view.findViewById(R.id.e_location);
			e_location.setText(location);
			
			Button b_update = (Button) view.findViewById(R.id.b_update);
			b_update.setBackgroundColor(bgColor);
			b_update.setTextColor(textColor);
			b_update.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					updateProfile();
				}
			});
			
		} else {
		
			// The edit icon needs both the profile's "editable" flag and an "updateprofileurl" key
			// under pageoption.auth in the config. For example, editable true with no auth object
			// hides the icon.
			boolean editable_profile = userProfile.optBoolean("editable", false);
			boolean updateprofileurl = false;
			JSONObject pageoption = json.optJSONObject("pageoption");
			if (pageoption != null) {
				JSONObject auth = pageoption.optJSONObject("auth");
				if (auth != null) updateprofileurl = auth.has("updateprofileurl");
			}
			
			final ImageView editImage = (ImageView) view.findViewById(R.id.ic_edit);
			if (editable_profile&&updateprofileurl) {
				Drawable outer = getActivity().getResources().getDrawable(R.drawable.ic_edit);
				outer.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);	
				editImage.setImageDrawable(outer);
				editImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == editImage.getId()) {
							// Starts a new instance of this fragment class with user_profile_edit
							// true, so it opens as the edit form in a secondary activity.
							Intent intent = new Intent(getActivity(), SymeVioFragmentActivity.class);
							
							intent.putExtra("isSecondaryActivity", true);
						    intent.putExtra("fragmentClass", UserProfileFragment.class.getCanonicalName());
						    intent.putExtra("user_profile_edit", true);
						    
						    intent.putExtra("treeCategory", "");
						    
						    Utilities.startActivity(getActivity(), intent, true, true, R.anim.push_up_in, R.anim.push_up_out, 0);
						}
					}
				});
			} else editImage.setVisibility(View.GONE);
			
			TextView t_username = (TextView) view.findViewById(R.id.username);
			t_username.setText(username);
			t_username.setTextColor(textColor);
			
			TextView t_name = (TextView) view.findViewById(R.id.name);
			// Empty parts still leave the space, so a first name "Ann" with an empty last name
			// shows "Ann ".
			t_name.setText(first_name+" "+last_name);
			t_name.setTextColor(textColor);
			
			// A null or empty email hides the whole email row, not just its text.
			if (TextUtils.isEmpty(email)) {
				LinearLayout l_email = (LinearLayout) view.findViewById(R.id.email);
				l_email.setVisibility(View.GONE);
			} else {
				TextView t_email = (TextView) view.findViewById(R.id.t_email);
				t_email.setText(email);
			}
			
			if (TextUtils.isEmpty(location)) {
				LinearLayout l_address = (LinearLayout) view.findViewById(R.id.address);
				l_address.setVisibility(View.GONE);
			} else {
				TextView t_address = (TextView) view.findViewById(R.id.t_address);
				t_address.setText(location);
			}
			
			Button b_logout = (Button) view.findViewById(R.id.b_logout);
			b_logout.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					Utilities.confirmLogout(getActivity());
				}
			});
		
		}
		
		// The cast depends on the layout: only the read-only layout's thumb is a
		// CircularImageView, and it gets a border in the header text color.
		final ImageView i_picture;
		if (viewEditProfile) i_picture = (ImageView) view.findViewById(R.id.thumb);
		else {
			i_picture = (CircularImageView) view.findViewById(R.id.thumb);
			((CircularImageView)i_picture).setBorderColor(textColor);
		}
		
		if (TextUtils.isEmpty(pictureUrl)) {
			i_picture.post(new Runnable() { 
				@Override
		        public void run() {
		        	i_picture.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_default));
		        }
			});
		} else {
			// Width and height 0 tell Volley not to scale the image down. The bitmap is set
			// through post because the response is delivered later.
			ImageRequest imageRequest = new ImageRequest(pictureUrl, new Response.Listener<Bitmap> () { 
				@Override
				public void onResponse(final Bitmap b) {
					Utilities.resizeBitmap(b, Utilities.getPixelsFromDips(getActivity(), 112));
					i_picture.post(new Runnable() { 
						@Override
	                    public void run() {
							i_picture.setImageBitmap(b);
	                    }
					});
				}
				
			}, 0, 0, null, null);
			SymeVioApplication.addImageRequest(getActivity(), imageRequest);
		}	

	}
	
	/**
	 * Inflates the layout for the current mode and, when config exists, sets up the loading
	 * overlay and header color before showView fills the content.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	View view;
    	if (viewEditProfile) {
    		view = inflater.inflate(R.layout.user_profile_edit, container, false);
    	} else {
    		view = inflater.inflate(R.layout.user_profile, container, false);
    	}
    	
    	if (json != null) {
    	
	 		try {
		    	// Setting up the loading stub is best effort; any exception is printed and
		    	// creation goes on.
		    	ViewStub loadingView = (ViewStub) getActivity().findViewById(R.id.loading);
		    	if (loadingView != null) loadingView.inflate();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	        
	    	try {
	    		Utilities.setLayoutLoading(getActivity(), getActivity().findViewById(android.R.id.content), R.id.progress_layout_fragment, R.id.progress_fragment, json);
	    		Utilities.showFragmentContentAnimation(view);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	// The header color from the config becomes the background of the bg view in both
	    	// layouts.
	    	int bgColor = Utilities.setOrGetLayoutHeaderColor(getActivity(), null, false, json);
	        view.findViewById(R.id.bg).setBackgroundColor(bgColor);

    	}
    	
    	showView(view);
    	
    	return view;
    }
	
	private void showView(final View view) {
    	// A detached fragment has no activity, so nothing is shown or filled.
    	if (getActivity() != null) {
    		
    		Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.progress_layout_fragment));
    		
    		// Edit mode is filled here, because onResume skips update in that mode.
    		if (viewEditProfile) update(view);
    	}
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    // Clearing drops items already added to the menu, so only the title and icon set below
	    // remain.
	    menu.clear();
	    
	    if (viewEditProfile) Utilities.setTitleActionBar(getActivity(), null, "Edit User", false);
	    else Utilities.setTitleActionBar(getActivity(), null, "Profile", false);
	    Utilities.setIconTitleActionBar(getActivity(), false, json);
	}
	
	/**
	 * Any OK result whose request code differs from this value is treated as a picked picture.
	 */
	private final int intentEdit = 19;
	  
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	
		if (resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				if (requestCode != intentEdit) { 
					// The flag and Uri are set before decoding, so a failed read still leaves the
					// picture marked for upload.
					bool_picture_changed = true;
					uri_picture = intent.getData();
					Bitmap bitmap = null;
					try {
						InputStream is = getActivity().getContentResolver().openInputStream(uri_picture);
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					final Bitmap preview = Utilities.resizeBitmap(bitmap, Utilities.getPixelsFromDips(getActivity(), 112));
					
					// getView must be non-null here; the preview is posted so it is set on the
					// view's own queue.
					final ImageView i_picture = (ImageView) getView().findViewById(R.id.thumb);
					i_picture.post(new Runnable() { 
						@Override
				        public void run() {
							i_picture.setImageBitmap(preview);
				        }
					});

					// Safe to recycle only because preview is assumed to be a separate bitmap returned
					// by resizeBitmap; if resizeBitmap returned the same object, the preview would
					// show a recycled bitmap.
					if (bitmap != null) bitmap.recycle();
				}
			}
		}
	}
	
	/**
	 * Reads the form, shows the loading view, builds the request parameters and sends them on a
	 * new thread; the reply is handled in the listener.
	 */
	private void updateProfile() {
		
		final View v = getView();
		
		SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
			@Override
			public void run() {
				Utilities.showFragmentLoadingAnimation(getActivity().findViewById(android.R.id.content));
			}
		});
		
		// The Editable objects are put into the JSON as they are and are written out as their text
		// when the object is turned into a string.
		final Editable s_email = ((EditText)v.findViewById(R.id.e_email)).getText();
		final Editable s_first_name = ((EditText)v.findViewById(R.id.e_first_name)).getText();
		final Editable s_last_name = ((EditText)v.findViewById(R.id.e_last_name)).getText();
		final Editable s_location = ((EditText)v.findViewById(R.id.e_location)).getText();
		
		RequestParams fileParams = new RequestParams();
		try {
			JSONObject user_profile = new JSONObject();
			user_profile.put("email", s_email);
			user_profile.put("first_name", s_first_name);
			user_profile.put("last_name", s_last_name);
			user_profile.put("location", s_location);
			user_profile.put("user_id", userProfile.optString("user_id"));
			user_profile.put("picture_url", userProfile.optString("picture_url"));
			// optString turns a boolean into text, so a stored true is sent as "true".
			user_profile.put("editable", userProfile.optString("editable"));
			// If building the JSON throws, the request goes out without the user_profile part.
			fileParams.put("user_profile", user_profile.toString());
		} catch (Exception e) {}
		
		// On a picture, the stream is handed to RequestParams with autoClose true, so the library
		// closes it after sending. If opening it fails, the request goes out without a picture.
		if (bool_picture_changed) {
			try {
				InputStream is = getActivity().getContentResolver().openInputStream(uri_picture);
				fileParams.put("picture", is, "picture", "image/*", true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The server address is prefixed to the post_user_profile resource, which is formatted
		// with the app id.
		final String s_url = app.getServer() + String.format(getActivity().getString(R.string.post_user_profile), SymeVioApplication.getAppId(getActivity()));
		
		final HttpMultipartRequest mr = new HttpMultipartRequest(getActivity(), fileParams, s_url);
		// Kept for the answer, which may come once the fragment is detached.
		final Activity activity = getActivity();
    			
		// The send runs off the main thread; the message bar and the loading view post their
		// changes to the main thread. A reply that is not JSON is told as a failed update.
		new Thread(new Runnable(){
        	public void run(){	
        		mr.executeSend(new SymeVioApplication.OnAsyncDownloadCompleteListener() {
        			@Override
        			public void onAsyncDownloadComplete(SymeVioApplication.DownloadData data) {
        				String sResult = data._result;
        				try {
	    					JSONObject jResult = new JSONObject(sResult);
	    					
	    					if (jResult.has("result")) {
	    						// A message appears only when "result" exists. The default true
	    						// means a value that is not a boolean counts as success; for
	    						// example, "yes" shows "Update successfully".
	    						boolean result = jResult.optBoolean("result", true);
	    						MessageBar mMessageBar = app.getAbMessageBar(activity, true); 
	    						mMessageBar.show((result?"Update successfully":"Update unsuccessfully"), "OK", -1 ,new MessageBar.OnMessageClickListener() { 
	        					    @Override
	        					    public void onMessageClick() {}
	        					});
	    					}
	    					if (jResult.has("user_profile")) {
	    						// Replacing the stored profile lets the read-only card, which
	    						// reloads on resume, show the new values.
	    						app.setUserProfile(activity, jResult.opt("user_profile").toString());
	    					}
	    					
        				} catch (Exception e) {
        					e.printStackTrace();
        					app.getAbMessageBar(activity, true).show("Update unsuccessfully");
        				} finally {
        					// Runs on success and failure alike, so the loading view is always
        					// removed.
        					Utilities.showContentAnimation(activity, null, activity.findViewById(R.id.progress_layout_fragment));
        				}
        			}
        		});
			}
		}).start();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}

}

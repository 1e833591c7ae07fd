/*
 * Builds a data-entry form from JSON fetched for a form id, shows it, and then validates it and
 * posts it. prepareContent downloads the form and saved user data on a worker thread. The
 * contentPrepared listener then asks for RECORD_AUDIO and calls prepareForm, which reads style and
 * buttons, sets up the layout and adds one FormItem per entry on the main thread. It then appends
 * a submit button. Every child of formLayout except that last button is a FormItem, so each later
 * loop stops at getChildCount() - 1. Submitting collects text values and media maps, sends them on
 * a worker thread, and either opens a feed or reports the server reply.
 */
package com.symevio.SymeVio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.symevio.SymeVio.SymeVioApplication.ABResult;
import com.symevio.SymeVio.SymeVioApplication.DownloadData;
import com.symevio.SymeVio.SymeVioApplication.OnAsyncDownloadCompleteListener;
import com.symevio.SymeVio.SymeVioApplication.OnAsyncJSONDownloadCompleteListener;
import com.symevio.SymeVio.SymeVioApplication.OnJobCompleteListener;
import com.symevio.SymeVio.Other.MessageBar;
import com.symevio.SymeVio.Other.MessageBar.OnMessageClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymeVioFragmentForm extends SymeVioFragment {
	private final static int PERMISSIONS_REQUEST_AUDIO = 26;
	
	/**
	 * Taken from the "form" key of json's "option" object, or from the "formId" argument when that
	 * is empty.
	 */
	private String formId;
	private JSONObject jsonForm;
	private TableLayout formLayout;
	private TextView descriptionView;
	private JSONObject formButtons;
	/**
	 * When true, values from cacheData prefill the items in place of their "vdefault".
	 */
	private boolean cache;
	private String messageDescription;
	private JSONObject formStyle;
	/**
	 * The "userdata" object returned with the form, keyed by item name.
	 */
	private JSONObject cacheData;
	/**
	 * True when formId came from the arguments; a successful send then only clears history.
	 */
	private boolean isWallchat;
	private boolean isFeedFilter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Decides after submit whether a feed fragment is opened with the server result.
		isFeedFilter = getArguments().getBoolean("feedFilter", false);

		// The form is built only after a SUCCESS result and the permission check, so a denied
		// RECORD_AUDIO request leaves the form unbuilt.
		contentPrepared = new OnJobCompleteListener() {
			@Override
			public void callback(ABResult success) {
				if (success.equals(ABResult.SUCCESS)) {
					checkPermission();
				}
			}
		};
	}

	private void checkPermission() {
		// Permission for media recording
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions (new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSIONS_REQUEST_AUDIO);
		}
		else {
			prepareForm();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is read, which matches the single permission requested in
		// checkPermission.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			prepareForm();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		isForm = true;

		view = inflater.inflate(R.layout.formview, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		setContentViewEmpty();

		return view;
	}

	@Override
	protected void prepareContent(final OnJobCompleteListener listener) {

		JSONObject option = json.optJSONObject("option");
		formId = option != null ? option.optString("form") : null;

		// An empty or missing option form id falls back to the fragment arguments and switches to
		// wallchat behaviour.
		if (TextUtils.isEmpty(formId)) {
			formId = getArguments().getString("formId");
			isWallchat = true;
		}
        
        // The download callback always reports SUCCESS, even when jForms is null. In that case
        // jsonForm stays null and prepareFormItems later reports FAILED.
        new Thread(new Runnable() {
        	public void run() {
        		JSONManager.getForm(getActivity(), formId,
        				Utilities.getHashMapLocation(getActivity(), null),
        				new OnAsyncJSONDownloadCompleteListener() {
								  
	  			public void onAsyncDownloadComplete( JSONObject jForms ) {
	  			if (jForms != null) {
	  				jsonForm = jForms.optJSONObject("form");
	  				cacheData = jForms.optJSONObject("userdata");
	  			}
	  			
	  			listener.callback(ABResult.SUCCESS);
	  			}
				});
        	}
        }).start();
	}
	
	private void prepareForm() {
		
		// Get the form data that will be use to create the form items
		if (jsonForm != null) {
			try {
				// "cache" defaults to true, so prefill is on unless the form turns it off; a
				// missing description becomes "" and hides the description view.
				cache = jsonForm.optBoolean("cache", true);
				messageDescription = jsonForm.optString("description", "");
				formStyle = jsonForm.optJSONObject("style");
	            formButtons = jsonForm.optJSONObject("buttons");
		}
		catch (Exception e) {
			e.printStackTrace();
			}
		} // jsonForm != null

		// Prepare layout (backgrounds, colors, fonts and others display configurations)
		prepareFormLayout();
		
		// The result value is ignored, so the progress view is hidden whether the items were built
		// or not.
		prepareFormItems(new OnJobCompleteListener() {
			@Override
			public void callback(ABResult success) {
				
				// At this point the Ui is linked and ready and resources loaded and divergent content can be displayed.
				Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));

				if (TextUtils.isEmpty(messageDescription)) {
				descriptionView.setVisibility(View.GONE);
				}
				else {
				descriptionView.setText(messageDescription);
				// The description colour comes from the "text" entry of formStyle, which
				// prepareFormLayout may have replaced with its default.
				int textColor = Utilities.getGenericColor(getActivity(), formStyle, "text");
				descriptionView.setTextColor(textColor);
				descriptionView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Create the items for the current form and setup the submit button
	 */
	private void prepareFormItems(OnJobCompleteListener listener) {
		
		// Views are created and added on the main thread. With no form the listener is called with
		// FAILED, so the loading view still goes.
		SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
			public void run() {

			// Create each form item of the form and add to the UI
		if (jsonForm != null) {
		// Each entry of "form_datas" becomes one FormItem, added in array order. Its array
		// position i is passed in as the item index.
		JSONArray jsonArray = jsonForm.optJSONArray("form_datas");
		if (jsonArray != null) {
		
		JSONArray values = null;
		JSONObject valuesObj = null;
		String label, name, valueDefault, values_page_key = null;
		String type = ""; // type is the type of form item
		JSONObject tempJSON = null;
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
			tempJSON = jsonArray.getJSONObject(i);
			values = null;
			valuesObj = null;
	        // "values" may be an object or an array. getJSONObject throws when it is not an
	        // object, and the array is tried next; if it is neither, both stay null.
	        try {
	        	valuesObj = tempJSON.getJSONObject("values");
	        }
	    	catch (JSONException e1) {

	    		values = tempJSON.optJSONArray("values");
	    		
	    		}
			}
			catch (JSONException e) {
				// Skip the item that cannot be read
				e.printStackTrace();
				// Only an entry that cannot be read as an object is skipped; the inner catch above
				// handles a bad "values".
				continue;
			}
			// A missing "type" gives null, which getValueDefault treats as a text field.
			type = tempJSON.optString("type", null);
			label = tempJSON.optString("title");
			name = tempJSON.optString("name");
			values_page_key = tempJSON.optString("customkey");
			valueDefault = getValueDefault(tempJSON, type);
			
			
			FormItem formItem = new FormItem(getActivity(), type, label, name, valueDefault, values, valuesObj, tempJSON.optBoolean("required", false), formStyle, i, values_page_key);
			formItem.setFragment(SymeVioFragmentForm.this);

			formLayout.addView(formItem);
			
				} // For each jsonArray
			}
		
		String textSubmit = null;
		int colorSubmit = Color.LTGRAY;
		JSONObject submitButton = null;

		try {
		submitButton = formButtons.optJSONObject("submit");
		textSubmit = submitButton.optString("text");
		colorSubmit = Utilities.getFirstColorOfDrawable(submitButton, "bg");
		}
		catch (Exception e) {
		e.printStackTrace();
		textSubmit = "Submit";
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		final Button button = new Button(getActivity());
		// The width is the screen width minus 150 dp. For example, a 1080 px wide screen at
		// density 3 gives 1080 - 450 = 630 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				displayMetrics.widthPixels - Utilities.getPixelsFromDips(getActivity(), 150f),  
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		button.setLayoutParams(params);
		button.setText(textSubmit);
		Utilities.setFont(getActivity(), button, submitButton, "title");
		// setBackground exists from API 16; older releases need setBackgroundDrawable.
		if (Utilities.hasJellyBean()) {
		button.setBackground(getResources().getDrawable(R.drawable.rectangle_button));
			}
			else {
		button.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_button));
			}
		// The cast expects rectangle_button to load as a GradientDrawable, which setColor then
		// fills with the submit colour.
		GradientDrawable shape = (GradientDrawable) button.getBackground();
		shape.setColor(colorSubmit);
		button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {executePost();} });
		// The button is always the last child, which is why every item loop excludes the final
		// child.
		formLayout.addView(button);
		
		listener.callback(ABResult.SUCCESS);
		} // The jsonForm is not null and contain a valid json object
		else listener.callback(ABResult.FAILED);
		} });
	}
	
	/**
	 * Prepare the layout (backgrounds, colors, fonts and others display configurations)
	 */
	private void prepareFormLayout() {
		
		// Must run before prepareFormItems, which adds children to formLayout and hides or fills
		// descriptionView.
		formLayout = (TableLayout) view.findViewById(R.id.items);
		descriptionView = (TextView) view.findViewById(R.id.form_description);

		// A style with no "bg_bgcolor" is replaced whole by a grey-background, black-text default,
		// and its other keys are dropped; a null style stays null.
		if (formStyle != null && !formStyle.has("bg_bgcolor")) {
		try {
		formStyle = new JSONObject("{'bg_bgcolor':'#CCCCCC','bg_bgalpha':1,'text_alpha':1,'text_color':'#000000'}");
		}
		catch (JSONException e1) {
		e1.printStackTrace();
		}
		}
		Utilities.prepareContainerBackground(getActivity(), view, R.id.bg_form, formStyle, null, false);
	}		
	
	/**
	 * Returns the cached value for the item's name when caching is on and that value is non-empty,
	 * and otherwise "vdefault" or "". For example, cacheData {"city":"Rome"} gives "Rome" for an
	 * item named "city"; an empty cached value falls through to vdefault.
	 */
	public String getValueDefault(JSONObject item, String type) {
		
		String value;
		if (cache && cacheData != null) {
			String nome = item.optString("name");
			if (nome != null && cacheData.has(nome)) {
				
		   // An item without a "type" (null) is a text field.
		   if ("image".equalsIgnoreCase(type) || "audio".equalsIgnoreCase(type)) {
			   
		   }
		   else
		   if ("video".equalsIgnoreCase(type)) {
			   
		   }
		   
	   		value = cacheData.optString(nome, null);
	   		if (value != null && value.length() > 0) {
				return value;
	   		}
			}
		}
		
		value = item.optString("vdefault");
		return value;
	}
	
	@Override
	public void onActivityResult(int idFormItem, int responseCode, Intent returnedIntent) {
		super.onActivityResult(idFormItem, responseCode, returnedIntent);
		
		// Cancelled or failed results leave the item unchanged.
		if (responseCode != Activity.RESULT_OK) {
			return;
		}

		Uri selectedImage = null;
		if (responseCode == Activity.RESULT_OK) {
			// An intent carrying a URI means existing content was picked. An intent without one
			// means the item's own capture URI was written, and setPath receives true only in that
			// case.
			if (returnedIntent != null) {
				selectedImage = returnedIntent.getData();
				if (selectedImage == null) {
					selectedImage = ((FormItem)formLayout.getChildAt(idFormItem)).getFormItemMediaUri();
					((FormItem)formLayout.getChildAt(idFormItem)).setPath(selectedImage, true);
				}
				else {
				((FormItem)formLayout.getChildAt(idFormItem)).setPath(selectedImage, false);
				}
			}
			else {
			// With no intent at all, the capture went to the item's media URI, which is scanned so
			// the media store lists the new file.
			try { // Scan the captured media file
				selectedImage = ((FormItem)formLayout.getChildAt(idFormItem)).getFormItemMediaUri();
			    // From Ice Cream Sandwich a MediaScannerConnection is used; earlier releases get
			    // the scan-file broadcast.
			    if (Utilities.hasIceCream()) {
				@SuppressWarnings("unused") SingleMediaScanner single = new SingleMediaScanner(getActivity(), new File(selectedImage.getPath()));
			    }
			    else {
			    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			    mediaScanIntent.setData(selectedImage);
			    getActivity().sendBroadcast(mediaScanIntent);	
			    }
			}
			catch (Exception e) {
				// A scan failure is swallowed, and setPath below still runs with whatever URI was
				// read.
				e.printStackTrace();
				// Nothing can ben done in this case
			}
			((FormItem)formLayout.getChildAt(idFormItem)).setPath(selectedImage, false);
			}
		}

	}

	/**
	 * Collects the titles of all items failing formItemValidate. If any fail, it posts a message
	 * listing them and returns false at once. For example, failing items "Name" and "Phone" give
	 * "The following values are required: \r\n> Name\n> Phone".
	 */
	private boolean validate() {
		List<String> unvalidatedItem = new ArrayList<String>();
		for ( int i = 0; i < formLayout.getChildCount() - 1; i++ ) {
		if (!((FormItem)formLayout.getChildAt(i)).formItemValidate()) {
			unvalidatedItem.add(((FormItem)formLayout.getChildAt(i)).getFormItemTitle());
		} }

		if (unvalidatedItem.size() == 0) {
		return true;
			}

		// Posted to the view so the message bar is shown from the view's thread.
		view.post(new Runnable() {
			@Override
			public void run() {
		String message = "The following values are required: \r";
		for (int i = 0; i < unvalidatedItem.size(); i++) {
		message += "\n> " + unvalidatedItem.get(i);
			}
		MessageBar mMessageBar = ((SymeVioApplication) getActivity().getApplication())
		.getAbMessageBar(SymeVioFragmentForm.this.getActivity(), true);
		mMessageBar.show(message, "OK", -1, new OnMessageClickListener() {
		
		@Override
		public void onMessageClick() {
		}
			});
			}
		});
		return false;
	}


	/**
	 * This method is where the multimedia and regular data are sent to server.
	 * 
	 */
	private void executePost() {
		// Nothing is sent when any required item fails validation.
		if (validate()) {
			
			Utilities.showFragmentContentAnimation(view);
			
			// Text values are sent as JSON, while media travels as two maps keyed by item name:
			// file paths and names.
			JSONObject data = getJSONFromFormItems();
			HashMap<String, String> mediaURLs = getMediaURLsFromItems();
			HashMap<String, String> mediaNames = getMediaNamesFromItems();

			final HttpMultipartRequest mr = new HttpMultipartRequest(getActivity(), data,
					mediaURLs, mediaNames, json, isFeedFilter, formId);
			
			// The send runs on a worker thread, so the callback below runs wherever executeSend
			// invokes it.
			new Thread(new Runnable() {
				public void run() {
				final SymeVioApplication app = (SymeVioApplication)getActivity().getApplication();
				mr.executeSend(new OnAsyncDownloadCompleteListener() {
					@Override
				public void onAsyncDownloadComplete(DownloadData dData) {
				String result = dData._result;
				
				// Feed-filter forms and form id "0" end by replacing the content with a feed
				// fragment instead of showing the reply.
				if (isFeedFilter || formId.equalsIgnoreCase("0")) {
				// Feeds that are collected from forms should return a new a feed url and be executed
				// a new feed with this url.
				
				Bundle bundle = new Bundle();
				// Form id "0" passes the id as "addform"; other feed filters pass the server
				// result as "feed".
				if (formId.equalsIgnoreCase("0")) {
				bundle.putString("addform", formId);
				}
				else {
				bundle.putString("feed", result);
				}

				bundle.putBoolean("slider", getArguments().getBoolean("slider"));
				bundle.putIntegerArrayList("treeCategory", getArguments().getIntegerArrayList("treeCategory"));
				// putAll runs after the puts above, so any argument with the same key, such as
				// "feed", overrides them.
				bundle.putAll(getArguments());
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Fragment fragment = Fragment.instantiate(getActivity(), SymeVioFragmentFeed.class.getName());
				fragment.setArguments(bundle);
				ft.replace(R.id.content_frame, fragment, null);
				ft.commit();
				}
				else // For regular forms
				{
				// A wallchat form only clears history; the response body is not read.
				if (isWallchat) { Utilities.clearHistory(getActivity(), false); return; }
				
				Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));
				
				JSONObject generator = null;
				try {
				
				// An unparsable reply becomes an empty object, and "error" then defaults to true,
				// so it is reported as a failed send.
				generator = new JSONObject(result);
				}
				catch (Exception e) {
				e.printStackTrace();
				generator = new JSONObject();
					}

				boolean error = generator.optBoolean("error", true);
				if (error) {
				if (app != null) {
				MessageBar mMessageBar = app.getAbMessageBar( getActivity(), true);
				mMessageBar.show("Form data were not sent. Try again!", "OK", -1, new OnMessageClickListener() {
						@Override
				public void onMessageClick() {
						}
					});
					}
				return;
					}

				// An optional server message is shown after a successful send, with false as the
				// second argument, unlike the error bar.
				String message = generator.optString("message", "");
				if (message.length() > 0) {
					if (app != null) {
				MessageBar mMessageBar = app.getAbMessageBar( getActivity(), false);
				mMessageBar.show(message, "OK", -1, new OnMessageClickListener() {
						@Override
				public void onMessageClick() {
							}
						});
						}
					}
				
				// Returned "data" is written to the local file that getPathFile maps to this
				// form's userdata URL.
				String sData = generator.optString("data", null);
				if (sData != null) {
					if (app != null) {
				// Save the returned user data of this form locally
					String userDataUrl = app.getServer() + String.format(getString(R.string.get_form_userdata), formId);
					File file = Utilities.getPathFile(getActivity(), "form", userDataUrl);
					Utilities.writeToFile(sData, file);
					}
				}
				
				}
				} } ); } } ).start(); } }

	/**
	 * Merges the JSON keys of every non-media item into one object; a later item overwrites an
	 * earlier key of the same name. Any exception discards the whole result and returns null.
	 */
	private JSONObject getJSONFromFormItems() {
		JSONObject formData = new JSONObject();

		String[] formGetExceptions = new String[] { "audio", "video", "image" };
		try {
			for (int j = 0; j < formLayout.getChildCount() - 1; j++) {
				boolean found = false;
				for (int i = 0; i < formGetExceptions.length; i++) {
					// The type is lower-cased here, so "Image" is also excluded from the JSON.
					if (((FormItem)formLayout.getChildAt(j)).getFormItemType().toLowerCase().equals(formGetExceptions[i])) {
						found = true;
					}
				}

				if (!found) {
			JSONObject tmp = ((FormItem)formLayout.getChildAt(j)).getFormItemJson();
			Iterator<String> itr = tmp.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				formData.put(key, tmp.get(key));
			}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			formData = null;
		}

		return formData;
	}

	/**
	 * Maps item name to media name for image, video and audio items; the type match is
	 * case-sensitive, and items with no media name are left out.
	 */
	private HashMap<String, String> getMediaNamesFromItems() {

		HashMap<String, String> mediaNames = new HashMap<String, String>();
		
		for ( int i = 0; i < formLayout.getChildCount() - 1; i++ ) {
			String type = ((FormItem)formLayout.getChildAt(i)).getFormItemType();
			if (type != null &&
				(type.equals("image") || type.equals("video") || type.equals("audio"))) {
				
			String name = ((FormItem)formLayout.getChildAt(i)).getFormItemMultimediaName();
			if (name == null) {
					continue;
				}

			mediaNames.put(((FormItem)formLayout.getChildAt(i)).getFormItemName(), name);
			}
		}

		return mediaNames;
	}

	/**
	 * Maps item name to file path for the same media types; items with no file chosen are left
	 * out.
	 */
	private HashMap<String, String> getMediaURLsFromItems() {

		HashMap<String, String> mediaURLs = new HashMap<String, String>();

		for ( int i = 0; i < formLayout.getChildCount() - 1; i++ ) {
			String type = ((FormItem)formLayout.getChildAt(i)).getFormItemType();
			if (type != null &&
					(type.equals("image") || type.equals("video") || type.equals("audio"))) {

				// Get the image or audio or video uri from the form item
				String fPath = ((FormItem)formLayout.getChildAt(i)).getFormItemFilePath();
				if (fPath == null) {
					continue;
				}

				mediaURLs.put(((FormItem)formLayout.getChildAt(i)).getFormItemName(), fPath);
			}
		}

		return mediaURLs;
	}

    /**
     * Connects on construction, scans the one file once connected and disconnects when the scan
     * completes; callers need not keep a reference.
     */
    private static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mMs;
    private File mFile;

    public SingleMediaScanner(Context context, File f) {
    mFile = f;
    mMs = new MediaScannerConnection(context, this);
    mMs.connect();
    }

    public void onMediaScannerConnected() {
    mMs.scanFile(mFile.getAbsolutePath(), null);
    }

    public void onScanCompleted(String path, Uri uri) {
    mMs.disconnect();
    }

}
}

/*
 * Builds one form field as a vertical layout and reads its value back for submission. The
 * constructor adds the title, then the input that createInput picks from the type: a spinner for
 * select, a checkbox, a button for image, audio or video, otherwise an EditText. For media rows
 * the owning fragment must be set with setFragment before the button is clicked, because
 * startMedia starts the picker or recorder through it with index as request code. setPath then
 * takes the chosen Uri and shows its name. formItemValidate, getFormItemJson and
 * getFormItemFilePath all read from the same input view and stored path.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a form: the title (with " *" when required) over the input of its type. A media row
 * has a button that starts the capture from the fragment, with the row index as request code, and
 * below it the chosen file's name.
 */
public class FormItem extends LinearLayout {

	/**
	 * Compared without regard to case, so "Image" and "image" both make a media row.
	 */
	private final String type;
	private final String label;
	private final String name;
	private final boolean required;
	/**
	 * The request code for startActivityForResult, so that a result can be matched back to this
	 * row.
	 */
	private final int index;
	/**
	 * When not empty, it replaces name as the JSON key in getFormItemJson.
	 */
	private final String customkey;
	// The values a select sends, one a spinner entry
	private final ArrayList<String> keys = new ArrayList<String>();
	/**
	 * One of EditText, Spinner, CheckBox or Button; getValue and formItemValidate branch on its
	 * class.
	 */
	private final View input;
	/**
	 * Exists only for media rows; setPath writes to it.
	 */
	private TextView fileView;
	private Fragment fragment;
	/**
	 * Set only for a video capture: the file provider Uri the camera writes to, read back with
	 * getFormItemMediaUri.
	 */
	private Uri mediaUri;
	/**
	 * The chosen or recorded media; it stays null until setPath, after which the media row counts
	 * as filled.
	 */
	private Uri path;

	public FormItem(Activity activity, String type, String label, String name, String valueDefault, JSONArray values,
			JSONObject valuesObj, boolean required, JSONObject style, int index, String customkey) {
		super(activity);
		setOrientation(VERTICAL);
		int padding = Utilities.getPixelsFromDips(activity, 8);
		setPadding(padding, padding, padding, padding);
		// An item without a type is a text field
		this.type = type == null ? "text" : type;
		this.label = label;
		this.name = name;
		this.required = required;
		this.index = index;
		this.customkey = customkey;

		TextView title = new TextView(activity);
		title.setText(required ? label + " *" : label);
		if (style != null) {
			title.setTextColor(Utilities.getGenericColor(activity, style, "text"));
		}
		Utilities.setFont(activity, title, style, "text");
		addView(title);

		input = createInput(activity, valueDefault, values, valuesObj);
		addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Media rows also get a hidden line that shows the file name once setPath is called.
		if (isMedia()) {
			fileView = new TextView(activity);
			fileView.setVisibility(GONE);
			addView(fileView);
		}
	}

	private View createInput(Activity activity, String valueDefault, JSONArray values, JSONObject valuesObj) {
		String t = type.toLowerCase();
		if (isMedia()) {
			Button button = new Button(activity);
			button.setText(t.equals("image") ? "Choose image" : t.equals("audio") ? "Record audio" : "Record video");
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startMedia();
				}
			});
			return button;
		}
		if (t.equals("select")) {
			ArrayList<String> titles = new ArrayList<String>();
			// An object's keys become the sent values and its strings the shown titles; only when
			// there is no object does a plain array serve as both. For example, {"it":"Italy"}
			// shows Italy and sends it.
			if (valuesObj != null) {
				Iterator<String> it = valuesObj.keys();
				while (it.hasNext()) {
					String key = it.next();
					keys.add(key);
					titles.add(valuesObj.optString(key));
				}
			}
			else if (values != null) {
				for (int i = 0; i < values.length(); i++) {
					keys.add(values.optString(i));
					titles.add(values.optString(i));
				}
			}
			Spinner spinner = new Spinner(activity);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, titles);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// The default may name either the sent value or the shown title: with {"it":"Italy"}
			// both "it" and "Italy" select the first entry, and no match leaves the spinner on its
			// first entry.
			int selected = keys.indexOf(valueDefault);
			if (selected < 0) {
				selected = titles.indexOf(valueDefault);
			}
			if (selected >= 0) {
				spinner.setSelection(selected);
			}
			return spinner;
		}
		if (t.equals("checkbox")) {
			CheckBox checkBox = new CheckBox(activity);
			// Only the exact string "1" checks the box; null or any other value leaves it clear.
			checkBox.setChecked("1".equals(valueDefault));
			return checkBox;
		}

		EditText edit = new EditText(activity);
		if (t.equals("email")) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		else if (t.equals("number")) {
			edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		else if (t.equals("textarea")) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			edit.setMinLines(3);
			edit.setGravity(Gravity.TOP | Gravity.START);
		}
		else {
			// Any type not matched above, including "text", gets a plain one-line text field.
			edit.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		edit.setText(valueDefault);
		return edit;
	}

	private boolean isMedia() {
		return type.equalsIgnoreCase("image") || type.equalsIgnoreCase("audio") || type.equalsIgnoreCase("video");
	}

	private void startMedia() {
		Intent intent;
		if (type.equalsIgnoreCase("image")) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		else if (type.equalsIgnoreCase("audio")) {
			intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		}
		else {
			// getExternalFilesDir returns null when shared storage is unavailable, and the
			// internal files folder is then used instead.
			File dir = getContext().getExternalFilesDir(null);
			if (dir == null) {
				dir = getContext().getFilesDir();
			}
			// the camera app writes the video through the app's file provider
			mediaUri = FileProvider.getUriForFile(getContext(), "com.symevio.SymeVio.media", new File(dir, "video_" + System.currentTimeMillis() + ".mp4"));
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		// setFragment must have been called first, since fragment is null until then.
		fragment.startActivityForResult(intent, index);
	}

	private String getValue() {
		if (input instanceof EditText) {
			return ((EditText) input).getText().toString();
		}
		if (input instanceof Spinner) {
			int position = ((Spinner) input).getSelectedItemPosition();
			// The spinner position maps back to the sent key, not the title; no selection gives
			// "".
			return position < 0 ? "" : keys.get(position);
		}
		if (input instanceof CheckBox) {
			return ((CheckBox) input).isChecked() ? "1" : "0";
		}
		// For media rows the value is the file name, or "" before a file is chosen.
		String media = getFormItemMultimediaName();
		return media == null ? "" : media;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * A required item needs a value: a text, a checked box, a chosen file.
	 */
	public boolean formItemValidate() {
		if (!required) {
			return true;
		}
		// Media rows are checked on the stored Uri, not on the shown name.
		if (isMedia()) {
			return path != null;
		}
		if (input instanceof CheckBox) {
			return ((CheckBox) input).isChecked();
		}
		// Text of only whitespace counts as empty.
		return !TextUtils.isEmpty(getValue().trim());
	}

	public String getFormItemTitle() {
		return label;
	}

	public String getFormItemType() {
		return type;
	}

	public String getFormItemName() {
		return name;
	}

	public JSONObject getFormItemJson() {
		JSONObject json = new JSONObject();
		try {
			// The result is a one-entry object, e.g. {"city":"Rome"} for name "city" with no
			// customkey.
			json.put(TextUtils.isEmpty(customkey) ? name : customkey, getValue());
		}
		catch (JSONException e) {
			// A JSON failure returns the empty object.
			e.printStackTrace();
		}
		return json;
	}

	public String getFormItemMultimediaName() {
		if (path == null) {
			return null;
		}
		String fileName = null;
		if ("content".equals(path.getScheme())) {
			Cursor cursor = getContext().getContentResolver().query(path, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					fileName = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return fileName != null ? fileName : path.getLastPathSegment();
	}

	/**
	 * A local path of the chosen media: a content Uri is first copied into the cache folder.
	 */
	public String getFormItemFilePath() {
		if (path == null) {
			return null;
		}
		if (!"content".equals(path.getScheme())) {
			return path.getPath();
		}
		// The copy is named after the display name, so two items with the same name overwrite each
		// other's copy in the cache folder.
		File file = new File(getContext().getCacheDir(), getFormItemMultimediaName());
		try {
			InputStream in = getContext().getContentResolver().openInputStream(path);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB blocks until read reports the end of the stream.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure while opening or copying gives null instead of a path.
			return null;
		}
		return file.getAbsolutePath();
	}

	public Uri getFormItemMediaUri() {
		return mediaUri;
	}

	public void setPath(Uri uri, boolean captured) {
		path = uri;
		// Must only be called on media rows, because fileView is null for the others.
		fileView.setText(getFormItemMultimediaName());
		fileView.setVisibility(VISIBLE);
	}
}

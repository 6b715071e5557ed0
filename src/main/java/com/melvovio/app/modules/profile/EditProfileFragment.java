/*
 * Lets the user edit their profile fields and picture and then submits them with
 * ProfileRequest.update. setup fills the form from the registrant that UserModule returns. A
 * picture choice goes through a dialog, then permission checks, then a camera or gallery intent;
 * onActivityResult compresses the result into one local file and shows it. That file's path is
 * made once and cached in imagePath, so the camera output, the gallery copy, delete, save and
 * onDestroyView all use the same file. save shows a non-cancelable progress dialog, and onComplete
 * or onError dismisses it.
 */
package com.melvovio.app.modules.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.profile.util.ProfileRequest;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the ProfileRequest listener, so the update started in save() reports back through
 * onComplete or onError. As the click listener, it handles taps on the picture area.
 */
public class EditProfileFragment extends BaseFragment implements ProfileRequest.ProfileRequestListener, View.OnClickListener {
	
	private TextView initial;
	private ImageView image;
	private EditText name, firstname, company, function, description, country, email, phonenr;
	/**
	 * Loaded in setup and read for ids, the image URL and the initial field values. Text edits are
	 * never written back into it; only delete() changes it, by setting "imageurl".
	 */
	private TCObject registrant;
	
	/**
	 * Stays null until the first getPath call and is fixed after that, so every caller in this
	 * fragment refers to the same file.
	 */
	private String imagePath;

	/**
	 * CODE_CAMERA and CODE_GALLERY tell intent results apart in onActivityResult; the two
	 * permission codes route onRequestPermissionsResult to the matching intent.
	 */
	private final int CODE_CAMERA = 0;
	private final int CODE_GALLERY = 1;
	private final int REQUEST_PERMISSIONS_GALLERY = 64;
	private final int REQUEST_PERMISSIONS_CAMERA = 65;

	/**
	 * Id of the save menu item; it is added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int SAVE = 769;
	
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is not invoked and the save action never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		MenuItem showAsAction = menu.add(0, SAVE, 0, Localization.getStringByName(getActivity(), "profile_action_save", R.string.save));
		// Keeps save in the action bar rather than in an overflow menu.
		showAsAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and kept in v. On a later call the same view is reused and
		// detached from its old parent first, because a view can have only one parent. retained
		// then tells onActivityCreated to skip binding and setup.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case SAVE:
				save();
				break;
		}
		// The parent handler still runs after save() has started the request.
		return super.onOptionsItemSelected(item);
	}
	   
	@Override
	public void onActivityCreated(Bundle savedInstanceState){		
		super.onActivityCreated(savedInstanceState);
		
        Localization.setText(getView(), R.id.edit, "inbox_action_edit", R.string.editnote);

		// On a reused view the fields already hold the user's edits, and running setup again would
		// overwrite them with the stored registrant values.
		if (!retained) {
			
			// find views
			initial = (TextView) getView().findViewById(R.id.initial);
			image = (ImageView) getView().findViewById(R.id.image);
			firstname = (EditText) getView().findViewById(R.id.et_firstname);
			name = (EditText) getView().findViewById(R.id.et_name);
			function = (EditText) getView().findViewById(R.id.et_function);
			company = (EditText) getView().findViewById(R.id.et_company);
			description = (EditText) getView().findViewById(R.id.et_description);
			country = (EditText) getView().findViewById(R.id.et_country);
			email = (EditText) getView().findViewById(R.id.et_email);
			phonenr = (EditText) getView().findViewById(R.id.et_phone);
			
	        Localization.setHint(firstname, "profile_placeholder_firstname", R.string.firstname);
			Localization.setHint(name, "profile_placeholder_lastname", R.string.surname);
			Localization.setHint(function, "profile_placeholder_function", R.string.Function);
			Localization.setHint(company, "profile_placeholder_company", R.string.Company);
			Localization.setHint(description, "profile_placeholder_description", R.string.Description);
			Localization.setHint(country, "profile_placeholder_country", R.string.Country);
			Localization.setHint(email, "profile_placeholder_email", R.string.e_mail);
			Localization.setHint(phonenr, "profile_placeholder_phone", R.string.Phone);

	        Localization.setText(v, R.id.lbl_firstname, "profile_label_firstname");
	        Localization.setText(v, R.id.lbl_name, "profile_label_lastname");
	        Localization.setText(v, R.id.lbl_function, "profile_lable_function");
	        Localization.setText(v, R.id.lbl_company, "profile_lable_company");
	        Localization.setText(v, R.id.lbl_country, "profile_lable_country");
	        Localization.setText(v, R.id.lbl_phone, "profile_label_phone");
	        Localization.setText(v, R.id.lbl_email, "profile_lable_email");

			// The picture area is the only view given this click listener; onClick dispatches on
			// its id.
			getView().findViewById(R.id.picture).setOnClickListener(this);
			
			// setup
			setup();
		}
	}

	
	/**
	 * Shows the stored image if an "imageurl" exists, otherwise shows initials, and then copies
	 * each stored field into its EditText. getPath depends on registrant, so setup must run before
	 * any picture action.
	 */
	private void setup() {		
		// get registrant 
		getArguments();
		registrant = UserModule.getRegistrant(getContext());
		
		if (registrant.has("imageurl")) {
			new FastImageLoader(getActivity()).DisplayImage(registrant.get("imageurl"), image);
		} else {
			image.setVisibility(View.GONE);
			initial.setVisibility(View.VISIBLE);
			
			// First and last name are joined and split on spaces, and the first letters of the
			// first two parts form the initials. For example, "Ana" and "de Vries" give
			// ["Ana","de","Vries"] and the initials "AD". An empty first name gives ["","Smith"],
			// and the isEmpty guard turns that into "S".
			String[] split = (registrant.get("firstname") + " " + registrant.get("name")).split(" ");
			initial.setText(((split.length>0&&!split[0].isEmpty()?split[0].substring(0, 1):"") + (split.length>1&&!split[1].isEmpty()?split[1].substring(0, 1):"")).toUpperCase(Locale.getDefault()));	
		}

		firstname.setText(registrant.get("firstname"));
		name.setText(registrant.get("name"));
		function.setText(registrant.get("function"));
		company.setText(registrant.get("company"));
		description.setText(registrant.get("description"));
		country.setText(registrant.get("country"));
		email.setText(registrant.get("email"));
		phonenr.setText(registrant.get("phonenr"));
	}
	
	@Override
	public void onClick(@NonNull View v) {
		switch(v.getId()){
			case R.id.picture:
				picture();
				break;
		}
	}

	/**
	 * Offers delete only when there is a stored image URL or a local picture file. The dialog
	 * index picks the action: 0 is camera, 1 is gallery and 2 is delete; the two-item list can
	 * never yield 2.
	 */
	private void picture() {
		CharSequence[] items = null;
		// getPath creates and caches the file name on its first call, so this check also fixes the
		// name that later camera and gallery results will use.
		if (!registrant.has("imageurl") && !new File(getPath()).exists()) {
			items = new CharSequence[] { 
					Localization.getStringByName(getActivity(), "profile_action_take_picture", R.string.takepic),
					Localization.getStringByName(getActivity(), "profile_action_open_gallery", R.string.opengallery),
			};
		} else {
			items = new CharSequence[] { 
					Localization.getStringByName(getActivity(), "profile_action_take_picture", R.string.takepic),
					Localization.getStringByName(getActivity(), "profile_action_open_gallery", R.string.opengallery),
					Localization.getStringByName(getActivity(), "profile_action_delete", R.string.delete)
			};
		}
		new AlertDialog.Builder(getActivity()).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							camera();
							break;
						case 1:
							gallery();
							break;
						case 2:
							delete();
							break;
						}
					}
				}).show();
	}

	/**
	 * Marks the next logout to be skipped before the app goes to the picker. The request is
	 * started on the activity, so its result comes back with CODE_GALLERY.
	 */
	private void fireGalleryIntent() {
		SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
		// Picks from the internal-storage image collection, with the type limited to images.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		getActivity().startActivityForResult(photoPickerIntent, CODE_GALLERY);
	}

	/**
	 * The camera app writes its full-size picture straight into the getPath file, and handleCamera
	 * later compresses that file in place.
	 */
	private void fireTakePictureIntent() {
		File file = new File(getPath());
		Uri outputFileUri;
		if(Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
			outputFileUri = FileProvider.getUriForFile(getContext(),
					getContext().getPackageName() + ".fileprovider",
					file);
		} else {
			outputFileUri = Uri.fromFile(file);
		}
		SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("android.intent.extra.videoQuality",1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		// These flags let the camera app read and write the content URI it receives.
		intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		getActivity().startActivityForResult(intent, CODE_CAMERA);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only grantResults[0] is checked, which is the CAMERA entry, first in the arrays that
		// camera() and gallery() request; the storage results are not inspected.
		if (requestCode == REQUEST_PERMISSIONS_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			fireTakePictureIntent();
		}
		if (requestCode == REQUEST_PERMISSIONS_GALLERY && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			fireGalleryIntent();
		}
	}

	/**
	 * Opens the camera directly when CAMERA, READ and WRITE external storage are all granted.
	 * Otherwise it requests all three, and onRequestPermissionsResult fires the intent after a
	 * grant.
	 */
	private void camera() {
		boolean hasCameraInManifest = Check.hasPermissionInManifest(getContext(), "CAMERA");
		// When the manifest does not declare CAMERA, the intent is fired without any runtime check.
		if (!hasCameraInManifest) {
			fireTakePictureIntent();
		} else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			fireTakePictureIntent();
		} else {
			ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_PERMISSIONS_CAMERA);
		}
	}

	/**
	 * Follows the same rule as camera(): it checks CAMERA in the manifest and all three runtime
	 * permissions, but uses the gallery request code, so a grant leads to fireGalleryIntent.
	 */
	private void gallery() {
		boolean hasCameraInManifest = Check.hasPermissionInManifest(getContext(), "CAMERA");
		if (!hasCameraInManifest) {
			fireGalleryIntent();
		} else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			fireGalleryIntent();
		} else {
			String[] permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
			ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_PERMISSIONS_GALLERY);
		}
	}
	

	private void delete() {
		// The URL is set to an empty string rather than removed, and save() sends this value as
		// the image URL.
		registrant.vars.put("imageurl", "");
		
		image.setVisibility(View.GONE);
		initial.setVisibility(View.VISIBLE);
		String[] split = (registrant.get("firstname") + " " + registrant.get("name")).split(" ");
		initial.setText(((split.length>0&&!split[0].isEmpty()?split[0].substring(0, 1):"") + (split.length>1&&!split[1].isEmpty()?split[1].substring(0, 1):"")).toUpperCase(Locale.getDefault()));	
	
	
		// Deleting the local file removes any picture taken or picked in this session. imagePath
		// stays cached, so a later pick writes to the same name again.
		File file = new File(getPath());
		if (file.exists()) {
			file.delete();
		}
	}

	private String getPath() {
		if (imagePath == null) {
			// The name is "attendee_" followed by the registrant id and the current time in
			// milliseconds with no separator. This makes each fragment instance use a fresh file
			// under external storage's images folder.
			imagePath = Environment.getExternalStorageDirectory() + "/images/attendee_" + registrant.get("id")+System.currentTimeMillis() + ".png";
			
			// create folder
			File folder = new File(Environment.getExternalStorageDirectory() + "/images");
			// Makes sure the folder exists before the camera or compression writes into it; the
			// return value is ignored.
			folder.mkdirs();
		}

		return imagePath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
		// Cancelled or failed results are ignored. Only the gallery branch reads data, because the
		// camera writes to the URI given in EXTRA_OUTPUT.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
		case CODE_CAMERA:
			handleCamera();
			break;
		case CODE_GALLERY:
			handleGallery(data);
			break;
		}
	}

	/**
	 * Delegates to ImageUtil.compressImage. Only when that reports success does it decode the
	 * output file and show it, and false makes the caller show an error toast.
	 */
	private boolean compressImage(String imagePath, @NonNull String filePath, Bitmap.CompressFormat format, int quality, float maxX, float maxY) {
		if (ImageUtil.compressImage(imagePath, filePath, format, quality, maxX, maxY)){
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);

			setBitmap(bitmap);
			return true;
		} else {
			return false;
		}
	}

	 private void handleCamera() {
		 try {
			 // Source and target are the same file, so the camera picture is replaced in place by
			 // the PNG output, with 800 passed as both limits.
			 if (compressImage(getPath(), getPath(), Bitmap.CompressFormat.PNG, 100, 800f, 800f)) {
				 return;
			 }
		 } catch (Exception e) {
			 Log.e("TC: EditProfile", "Error while processing camera image : " + e.getMessage());
		 }
		 // Reached when compression returns false or throws, so the user is told something went
		 // wrong.
		 Toast.makeText(getActivity(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * First tries to read a file path from the picked URI. If none is found, it decodes the image
	 * and inserts a copy into MediaStore to get a URI that has a path. The original is then
	 * compressed into the getPath file.
	 */
	private void handleGallery(Intent data) {
		Uri selectedImage = data.getData();
		String filePath = getFilePath(selectedImage);

		Uri tempImageUri = null;
		if(StringUtil.isNullOREmpty(filePath)) {
			tempImageUri = getImageUrlWithAuthority(getContext().getApplicationContext(), selectedImage);
			filePath = getFilePath(tempImageUri);
			// The path may still be empty after the copy; in that case the temporary MediaStore
			// row is removed before returning.
			if(StringUtil.isNullOREmpty(filePath)) {
				if (tempImageUri != null)
					getActivity().getContentResolver().delete(tempImageUri, null, null);
				Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		try {
			if (compressImage(filePath, getPath(), Bitmap.CompressFormat.PNG, 100, 800f, 800f)) {
				return;
			}
		} catch (Exception e) {
			Log.e("TC: EditProfile", "Error while processing gallery image : " + e.getMessage());
		} finally {
			// The MediaStore copy was only needed for its path.
			if (tempImageUri != null)
				getActivity().getContentResolver().delete(tempImageUri, null, null);
		}
		Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the MediaStore DATA column of the first row. It returns "" for a null URI, an empty
	 * cursor or a missing column. cursor.getString can return null, and callers test with
	 * isNullOREmpty, which covers both.
	 */
	private String getFilePath(@Nullable Uri selectedImage) {
		String filePath = "";

		if(selectedImage == null) {
			return filePath;
		}

		String[] filePathColumn = { MediaStore.MediaColumns.DATA };
		Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = columnIndex >= 0 ? cursor.getString(columnIndex) : "";
			}
			cursor.close();
		}
		return filePath;
	}

	/**
	 * Works only for URIs with an authority. It decodes the stream and stores the bitmap in
	 * MediaStore, returning null if the stream is not found or the data does not decode. The
	 * stream is closed in finally on every path.
	 */
	public static Uri getImageUrlWithAuthority(@NonNull Context context, Uri uri) {
		InputStream is = null;
		if (uri.getAuthority() != null) {
			try {
				is = context.getContentResolver().openInputStream(uri);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				return bmp == null ? null : writeToTempImageAndGetPathUri(context, bmp);

			} catch (FileNotFoundException e) {
				Log.e("TC: Edit Profile", "Error while getting image URI : " + e.getMessage());
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					Log.e("TC: Edit Profile", "Error while getting image URI : " + e.getMessage());
				}
			}
		}
		return null;
	}

	public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// insertImage returns the string URI of the new MediaStore row, or null when the insert
		// fails.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return path == null ? null : Uri.parse(path);
	}

	private void setBitmapGallery() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		Bitmap bmp = BitmapFactory.decodeFile(getPath(), options);

		try {
		   FileOutputStream out = new FileOutputStream(getPath());
		   bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
		       e.printStackTrace();
		}

		image.setImageBitmap(bmp);
		
		image.setVisibility(View.VISIBLE);
		initial.setVisibility(View.GONE);
	}
	
	/**
	 * Replaces the initials with the given bitmap.
	 */
	private void setBitmap(Bitmap bmp) {
		image.setImageBitmap(bmp);
		
		image.setVisibility(View.VISIBLE);
		initial.setVisibility(View.GONE);
	}

	/**
	 * Checks the email only when one was entered, since an empty email is allowed. It then sends
	 * every field, the current image URL and the local picture file, which may not exist.
	 */
	private void save() {
		//If email field contains a value, check its validity
		if(email.getText() != null) {
			String emailAddress = email.getText().toString();
			if (emailAddress.length() > 0) {

				Pattern pattern = Patterns.EMAIL_ADDRESS;
				Matcher matcher = pattern.matcher(emailAddress);
				if (!matcher.matches()) {
					Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		ProfileRequest.update(this, getActivity(), registrant.get("id"), registrant.get("eventid"), firstname.getText().toString(), name.getText().toString(), company.getText().toString(),  function.getText().toString(), email.getText().toString(), phonenr.getText().toString(),
				description.getText().toString(), country.getText().toString(), registrant.get("imageurl", ""), new File(getPath()))
		;
		
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", com.paging.listview.R.string.loading));
		// The dialog cannot be cancelled, so the screen stays blocked until onComplete or onError
		// dismisses it.
		dialog.setCancelable(false);
		dialog.show();
		
		// mixpanel
		MixpanelHandler.INSTANCE.trackAction("saveprofile", "registrant", registrant.get("id"));
	}

	/**
	 * The request may finish after the fragment has left its activity, hence the null check.
	 * Finishing the activity closes the editor after a successful save.
	 */
	@Override
	public void onComplete() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		if (getActivity() != null)
			getActivity().finish();
	}

	/**
	 * Keeps the screen open with the user's edits, so save can be tried again.
	 */
	@Override
	public void onError() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Removes the local picture file when the view goes away. If no path was cached yet, getPath
	 * first creates one, which also creates the images folder.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		File file = new File(getPath());
		if (file.exists()) {
			file.delete();
		}
	}
}

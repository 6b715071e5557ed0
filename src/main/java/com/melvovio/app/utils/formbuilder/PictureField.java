/*
 * Form field that lets the user attach one picture, taken with the camera or picked from the
 * gallery, and uploads it when the form is serialized. Both sources end with the image stored in
 * one per-field file on external storage, whose path getPath builds from the field id.
 * Completeness, deletion and upload all read that file rather than the in-memory bitmap. The
 * hosting activity must pass activity results on to onActivityResult. A FormFragment host is
 * handed this field before a permission request is made. getJSONString blocks on an HTTP multipart
 * upload and puts the server's reply into the JSON value.
 */
package com.melvovio.app.utils.formbuilder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.modules.webview.FormFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PictureField extends FormView implements View.OnClickListener{

	private TextView label;
	private TCObject formfield;
	private ImageView picture;

	/**
	 * Activity-result request codes passed to startActivityForResult and matched in
	 * onActivityResult; REQUEST_CAMERA and REQUEST_GALLERY below are the permission-request codes
	 * instead.
	 */
	private final int CODE_CAMERA = 0;
	private final int CODE_GALLERY = 1;
    public static final int REQUEST_CAMERA=64;
    public static final int REQUEST_GALLERY=65;

	/**
	 * Field initializers run after the superclass constructor returns, so getContext() is already
	 * set here; the URL comes from a string resource.
	 */
	private final String REQUEST_URL = getContext().getString(R.string.form_photo_upload_url);

	/**
	 * Preview decoded from the stored file; null until a picture is set and again after delete,
	 * and its presence decides whether the menu offers a delete entry.
	 */
	private @Nullable Bitmap image;
	private Fragment fragment;

	public PictureField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.fragment = fragment;
		this.formfield = formfield;
		init();
	}

	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_picture_input, this);

		label = (TextView)findViewById(R.id.label);
		label.setText(formfield.get("label", ""));

		picture = (ImageView)findViewById(R.id.picture);
		picture.setOnClickListener(this);
	}

	@Override
	public boolean isComplete() {
		// Only the file on disk counts: a required field is complete once the file at getPath
		// exists, even if no preview was decoded in this session.
		if(formfield.get("required", "").equals("yes")) {
			File f = new File(getPath());
			return f.exists();
		}
		return true;
	}

	@Override
	public void setRequired() {
		// Red label while incomplete, opaque black otherwise.
		if(!isComplete())
			label.setTextColor(red);
		else
			label.setTextColor(0xFF000000);
	}

	@Override
	public String getJSONString() {
		JSONObject json = new JSONObject();
		// The upload runs synchronously inside this call. The value is the server's response body,
		// or "" when there is no file; a failed upload throws, so the form is not sent without it.
		String value = uploadFile();
		if (value == null)
			throw new IllegalStateException("The picture was not uploaded");

		try {
			json.put("formfieldid", formfield.get("id"));
			json.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	@Override
	public void onClick(View v) {
		// Dialog indexes match the switch below: 0 camera, 1 gallery, 2 delete, and index 2 exists
		// only while a preview bitmap is present.
		CharSequence[] items;
		if(image == null)
			items = new CharSequence[]{Localization.getStringByName(getContext(), "form_action_take_picture", R.string.takepic),
										Localization.getStringByName(getContext(), "form_action_open_gallery", R.string.opengallery)};
		else
			items = new CharSequence[]{Localization.getStringByName(getContext(), "form_action_take_picture", R.string.takepic),
										Localization.getStringByName(getContext(), "form_action_open_gallery", R.string.opengallery),
										Localization.getStringByName(getContext(), "form_action_delete", R.string.delete)};

		new AlertDialog.Builder(getContext())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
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
				})
				.show();
	}

    private void camera(){

        // Exact class comparison, so a subclass of FormFragment is not handed this field.
        if (fragment.getClass() == FormFragment.class) {
            ((FormFragment) fragment).triggeringPermissionsPictureField = this;
        }

        // If the manifest does not list CAMERA, the intent fires without a runtime check.
        // Otherwise all three runtime permissions must already be granted, or they are requested.
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {
            fireTakePictureIntent();
        } else {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fireTakePictureIntent();

            } else {
                ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CAMERA);
            }
        }
    }

    private void gallery(){

        if (fragment.getClass() == FormFragment.class) {
            ((FormFragment) fragment).triggeringPermissionsPictureField = this;
        }

        // Same manifest and runtime-permission rule as camera(), CAMERA check included, but a
        // request made from here uses REQUEST_GALLERY.
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {
            fireGalleryIntent();
        } else {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fireGalleryIntent();
            } else {
                ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_GALLERY);
            }
        }
    }

	public void fireTakePictureIntent(){

        // Sets the fingerprint-login skip-next-logout flag before the external camera app is
        // opened.
        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(fragment.getContext(), true);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

 		File file = new File(getPath());
        Uri fileUri;
		if(Build.VERSION_CODES.N<=Build.VERSION.SDK_INT)
            fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        else
            fileUri = Uri.fromFile(file);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// Grants the camera app read and write access to the URI so it can write the photo
		// straight to getPath.
		intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Started on the activity, so the result lands there and reaches this view only through
		// onActivityResult.
		fragment.getActivity().startActivityForResult(intent, CODE_CAMERA);
	}

	public void fireGalleryIntent(){
        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(fragment.getContext(), true);
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		fragment.getActivity().startActivityForResult(intent, CODE_GALLERY);
	}

	private void delete() {
		// Removing the file makes a required field incomplete again and makes uploadFile return an
		// empty string.
		File file = new File(getPath());
		if(file.exists())
			file.delete();

		image = null;
		picture.setImageResource(R.drawable.form_picture);
	}

	/**
	 * Each form field id gets its own file, e.g. id 12 gives <external
	 * storage>/MelvoVio/form12.png. The name ends in .png whatever the source format.
	 */
	private String getPath() {
		return Environment.getExternalStorageDirectory() + "/MelvoVio/form" + formfield.get("id") + ".png";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
		// A cancelled or failed picker leaves the stored file and preview unchanged.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case CODE_CAMERA:
					handleCamera();
					break;
				case CODE_GALLERY:
					handleGallery(data);
					break;
			}
		}
	}

	private void handleCamera() {
		// The camera already wrote the photo to getPath through EXTRA_OUTPUT, so only decoding is
		// left.
		setBitmap();
	}

	private void handleGallery(Intent data) {
		Uri selectedImage = data.getData();
		// Resolves the picked content URI to a file path through the media store's DATA column.
		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		Cursor cursor = fragment.getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		// With no cursor or no row, the method returns before touching the stored file or preview.
		if (cursor == null)
			return;
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = cursor.getString(columnIndex);
		cursor.close();

		// Copies the picked file byte for byte in 1024-byte chunks into the per-field file,
		// overwriting any earlier picture.
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(new File(filePath));
			out = new FileOutputStream(new File(getPath()));
			byte[] buf = new byte[1024];
			int len;

			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);

			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(in);
			Utils.closeQuietly(out);
		}
		// Runs even if the copy threw, so the preview then shows whatever decodes from the file at
		// getPath, possibly an older picture or nothing.
		setBitmap();
	}

	private void setBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Decodes at half width and half height, a quarter of the pixels: a 4000x3000 photo
        // becomes a 2000x1500 bitmap.
        options.inSampleSize = 2;
        image = BitmapFactory.decodeFile(getPath(), options);

		picture.setImageBitmap(image);
	}

	/**
	 * Three outcomes: an empty string when no file exists, the response body on success, and null
	 * when any exception occurs, which getJSONString turns into an IllegalStateException.
	 */
	private @Nullable String uploadFile() {
        String serverResponse = null;

        File f = new File(getPath());
		if(!f.exists())
			return "";
		
        try {
            MultipartEntity fileEntity = new MultipartEntity();
            ContentBody cbFile = new FileBody(f);
            // The picture is sent as a multipart part named file to the configured upload URL.
            fileEntity.addPart("file", cbFile);
            HttpPost uploadFile = new HttpPost(REQUEST_URL);
            uploadFile.setEntity(fileEntity);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(uploadFile);
            HttpEntity resEntity = response.getEntity();

            serverResponse = EntityUtils.toString(resEntity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return serverResponse;
	}

}

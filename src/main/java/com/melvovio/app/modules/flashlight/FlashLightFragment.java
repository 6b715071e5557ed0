/*
 * Toggles the camera flash as a torch from a single image button that shows the on or off state.
 * The state lives in static fields (the flag, the preview texture and App.camera), so it is shared
 * by all instances and survives view recreation. Turning on opens the camera, sets torch mode and
 * starts a preview. Turning off reverses this and releases the camera.
 */
package com.melvovio.app.modules.flashlight;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.io.IOException;

public class FlashLightFragment extends BaseFragment {
	/**
	 * Whether the torch is on; read in onActivityCreated to pick the icon and in flashlight to
	 * decide the direction of the toggle.
	 */
	public static boolean flashlight = false;

	/**
	 * Off-screen texture the preview is attached to while the torch is on; it is released together
	 * with the camera.
	 */
	private static SurfaceTexture mPreviewTexture;

	public static @NonNull FlashLightFragment newInstance() {
		FlashLightFragment fr = new FlashLightFragment();
		return fr;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(v == null) {
			v = inflater.inflate(R.layout.flashlight, container, false);
		} else {
			if (v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		AdHelper.showAds(this, AdHelper.buildPath("38", "detail", null));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The icon is refreshed from the static flag on every call, so a reused view shows the
		// current state.
		ImageView iv = (ImageView)v.findViewById(R.id.flashlight);
		if(flashlight)
			iv.setImageResource(R.drawable.flashlight_on);
		else
			iv.setImageResource(R.drawable.flashlight_off);

		
		// A reused view still has its click listener, so it is attached only on first inflation.
		if(!retained) {
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(@NonNull View v) {
					flashlight(v);
				}
			});
		}
	}

	public void flashlight(@NonNull View v) {
		ImageView iv = (ImageView)v;
		if(flashlight) {
			iv.setImageResource(R.drawable.flashlight_off);

			// With no camera held, only the icon changes and the flag stays true.
			if (App.camera != null) {
				App.camera.stopPreview();

				Camera.Parameters param = App.camera.getParameters();
				param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				App.camera.setParameters(param);

				App.camera.release();
				App.camera = null;
				if (mPreviewTexture != null) {
					mPreviewTexture.release();
					mPreviewTexture = null;
				}

				// The flag flips only after the camera has been released.
				flashlight=flashlight?false:true;
			}
		} else {

			// open the camera
			try {
				// Opens the camera only if the device reports a flash; an exception from open is
				// printed, and App.camera then stays unchanged.
				if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					App.camera = Camera.open();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (App.camera != null) {
				Camera.Parameters param = App.camera.getParameters();
				param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				try {
					iv.setImageResource(R.drawable.flashlight_on);
					
					App.camera.setParameters(param);

					// The preview is started on a texture that is never shown; an IOException
					// while attaching it is ignored and startPreview is still tried.
					mPreviewTexture = new SurfaceTexture(0);
					try {
						App.camera.setPreviewTexture(mPreviewTexture);
					}catch (IOException t){}

					App.camera.startPreview();

					// The flag is set only once torch mode and the preview have started without
					// error.
					flashlight=flashlight?false:true;
				} catch (Exception e) {
					// On any failure a localized toast is shown, the camera and texture are
					// released and the icon goes back to off, leaving the flag false.
					Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "flashlight_label_no_flashlight",  R.string.noflash), Toast.LENGTH_LONG).show();
					
					if (App.camera != null) {
						App.camera.release();
						App.camera = null;
					}
					if (mPreviewTexture != null) {
						mPreviewTexture.release();
						mPreviewTexture = null;
					}

					((ImageView)v.findViewById(R.id.flashlight)).setImageResource(R.drawable.flashlight_off);
					e.printStackTrace();
				}

			}
		}
	}
}

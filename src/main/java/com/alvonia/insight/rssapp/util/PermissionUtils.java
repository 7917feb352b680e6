/*
 * Checks whether the app has its phone-state and location permissions and, if not, gets them from
 * the user. checkAndRequestPermissions either requests them at once or first shows
 * permissionExplanationDialog. The dialog's positive button either asks for the permissions or
 * opens this app's system settings page and finishes the activity. Its exit button only finishes
 * the activity. Requests carry REQUEST_CODE, so the activity's permission-result callback can tell
 * them apart from its other requests.
 */
package com.alvonia.insight.rssapp.util;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvonia.insight.rssapp.R;

/**
 * This class provides functions for handling run-time permissions, as defined in
 * https://developer.android.com/training/permissions/requesting.html
 */
public class PermissionUtils {

	/**
	 * Permissions that allPermissionsGranted checks on every version; also the request list below
	 * Android Q.
	 */
	private static final String[] PERMISSIONS = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * Request list from Android Q upward; it holds the same three entries as PERMISSIONS.
	 */
	private static final String[] PERMISSIONS_Q = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	public static final int REQUEST_CODE = 8442;
	
	private static String[] getRequestPermissions(){
		// Picks the request list by the running API level.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? PERMISSIONS_Q : PERMISSIONS;
	}

	private static String[] getCheckPermissions(){
			return PERMISSIONS;
	}

	/**
	 * Checks if all required permissions are granted
	 */
	public static boolean allPermissionsGranted(final AppCompatActivity activity) {

		boolean result = true;
		// Below API 23 (M), permissions are granted at install, so the loop is skipped and the
		// result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (final String sPermission : getCheckPermissions()) {
				// Stops at the first denied permission, since one denial is enough to return
				// false.
				if (ContextCompat.checkSelfPermission(activity, sPermission) == PackageManager.PERMISSION_DENIED) {
					result = false;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * Ask for all required permissions, showing the explanation dialog first if needed
	 */
	public static void checkAndRequestPermissions(
			final AppCompatActivity activity,
			boolean forceDialog) {

		// never check permissions if android version < 23 (granted on install)
		if (!allPermissionsGranted(activity)) {
			// If the system reports that any permission needs a rationale, the dialog is shown
			// even when the caller passed false.
			for (String strPermission : getRequestPermissions()) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, strPermission)) {
					forceDialog = true;
					break;
				}
			}
			if (forceDialog) {
				// Passing false makes the dialog's OK button request the permissions instead of
				// opening settings.
				permissionExplanationDialog(activity, false);
			} else {
				PermissionUtils.requestPermission(activity, PermissionUtils.getRequestPermissions(),
						REQUEST_CODE);
			}
		}
	}

	/**
	 * Show a dialog that asks the user to grant the required permissions
	 */
	public static void permissionExplanationDialog(
			final AppCompatActivity myActivity, boolean openSettings
	) {

		final AlertDialog.Builder alert = new AlertDialog.Builder(
				myActivity);
		// Not cancelable, so the user has to pick a button: request, settings, or exit.
		alert.setCancelable(false);
		alert.setTitle(R.string.runtime_permission_title);
		alert.setMessage(Html.fromHtml(myActivity.getString(R.string.runtime_permission_explanation)));

		if (openSettings){
			// The settings path finishes this activity right after starting the app details
			// screen.
			alert.setPositiveButton(R.string.runtime_permission_settings,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							openAndroidAppSettings(myActivity);
							myActivity.finish();
						}
					});
		}
		else {
			alert.setPositiveButton(R.string.generic_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
								final DialogInterface dialog, final int id) {
							requestPermission(
									myActivity, PermissionUtils.getRequestPermissions(), REQUEST_CODE
							);
						}
					});
		}

		// Exit ends the activity without requesting anything.
		alert.setNegativeButton(R.string.generic_exit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							final DialogInterface dialog, final int id) {
						myActivity.finish();
					}
				});

		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Request the given list of permissions
	 */
	private static void requestPermission(
			final AppCompatActivity activity,
			final String[] permissionArray, final int requestCode) {
		ActivityCompat.requestPermissions(activity, permissionArray,requestCode);
	}

	/**
	 * Opens the app settings where the user can easily switch on the permission
	 */
	private static void openAndroidAppSettings(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// A package URI with this app's own package name makes the details screen open for this
		// app.
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

}

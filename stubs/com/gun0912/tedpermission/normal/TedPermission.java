// Replacement for TedPermission (tedpermission-normal is served, but the core that it needs is not):
// check() asks the application's context for each permission and answers granted, or denied with
// the missing ones. It shows no dialog of its own.
package com.gun0912.tedpermission.normal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {
	private PermissionListener mListener;
	private String[] mPermissions = new String[0];

	public static TedPermission create() {
		return new TedPermission();
	}

	public TedPermission setPermissionListener(PermissionListener listener) {
		mListener = listener;
		return this;
	}

	public TedPermission setDeniedMessage(String deniedMessage) {
		return this;
	}

	public TedPermission setPermissions(String... permissions) {
		mPermissions = permissions;
		return this;
	}

	public void check() {
		Context context;
		try {
			context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		List<String> denied = new ArrayList<String>();
		for (String permission : mPermissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				denied.add(permission);
		}
		if (denied.isEmpty())
			mListener.onPermissionGranted();
		else
			mListener.onPermissionDenied(denied);
	}
}

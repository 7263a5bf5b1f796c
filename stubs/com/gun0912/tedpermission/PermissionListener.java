// Replacement for TedPermission (tedpermission-normal is served, but the core that it needs is not):
// told whether the asked permissions are held.
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
	void onPermissionGranted();

	void onPermissionDenied(List<String> deniedPermissions);
}

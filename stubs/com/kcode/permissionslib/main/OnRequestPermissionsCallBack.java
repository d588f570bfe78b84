// Stand-in for permissionslib's OnRequestPermissionsCallBack (com.kcode.permissionslib.main).
package com.kcode.permissionslib.main;

public interface OnRequestPermissionsCallBack {
    void onGrant();

    void onDenied(String permission);
}

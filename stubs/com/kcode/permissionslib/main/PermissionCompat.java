// Stand-in for permissionslib's PermissionCompat (com.kcode.permissionslib.main): checks the
// permissions and asks for the missing ones through a headless support Fragment added to the
// activity, then calls onGrant() or onDenied(first denied permission).
package com.kcode.permissionslib.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class PermissionCompat {

    private static final String FRAGMENT_TAG = "PermissionCompat";

    private final Context context;
    private final String[] permissions;
    private final String rationale;
    private final OnRequestPermissionsCallBack callBack;

    private PermissionCompat(Builder builder) {
        context = builder.context;
        permissions = builder.permissions;
        rationale = builder.rationale;
        callBack = builder.callBack;
    }

    public void request() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                FragmentActivity activity = (FragmentActivity) context;
                if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
                }
                RequestFragment fragment = new RequestFragment();
                fragment.compat = this;
                activity.getSupportFragmentManager().beginTransaction()
                        .add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
                return;
            }
        }
        callBack.onGrant();
    }

    /** Asks for the permissions when added and reports the answer back. */
    public static class RequestFragment extends Fragment {
        PermissionCompat compat;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            requestPermissions(compat.permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    compat.callBack.onDenied(permissions[i]);
                    return;
                }
            }
            // an empty answer means the request was interrupted: nothing was granted
            if (permissions.length == 0) {
                compat.callBack.onDenied(compat.permissions[0]);
                return;
            }
            compat.callBack.onGrant();
        }
    }

    public static class Builder {
        private final Context context;
        private String[] permissions;
        private String rationale;
        private OnRequestPermissionsCallBack callBack;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder addPermissionRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder addRequestPermissionsCallBack(OnRequestPermissionsCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public PermissionCompat build() {
            return new PermissionCompat(this);
        }
    }
}

/*
 * Lets a signed-in user change their profile picture and display name, and open the language
 * screen. onCreate fills the views from the launching intent's extras and from stored preferences.
 * Tapping the picture asks for storage permissions, then offers camera or gallery;
 * onActivityResult stores the chosen image's file path in the path field and sets a flag. The
 * update button uploads only when that flag is 1, sending the file as multipart form data on a
 * worker thread, while the name dialog posts a JSON request through Volley. Successful results
 * reach MyAccount through its static fields, and leaving the screen reopens MainActivity after
 * setting a preference flag.
 */
package com.app.tbc.Account;

import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.tbc.Application.BaseApplication;
import com.app.tbc.Common.InternetConnection;
import com.app.tbc.Common.MultipartUtility;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Common.ProgrssDilogee;
import com.app.tbc.Common.RealPathUtils;
import com.app.tbc.MainActivity;
import com.app.tbc.R;
import com.kcode.permissionslib.main.OnRequestPermissionsCallBack;
import com.kcode.permissionslib.main.PermissionCompat;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its own onClick handles the picture, update and language controls; the back and name-edit icons
 * get separate anonymous listeners.
 */
public class EditProfile extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout btn_edit;
    private ImageView btn_back;
    /**
     * Request code for the camera; onActivityResult compares it with the returned code to route
     * the result to onCaptureImageResult.
     */
    private int PICK_FROM_CAMERA = 123;
    /**
     * Request code for the gallery chooser, routed to onSelectFromGalleryResult.
     */
    private int SELECT_FILE = 1;
    private String name_user;
    private String email_user;
    private String profilepic;
    private TextView tv_user_name;
    private TextView tv_user_email;
    private TextView tv_user_lang;
    private ImageView profile_image;
    private Uri imageUri;
    /**
     * File system path of the picked or captured image; uploadMedia builds its File from it, so
     * one of the result handlers must set it before an upload.
     */
    private String path = "";
    private ProgrssDilogee progrssDilogee;
    private TextView tv_tool_title;
    private Button btn_update;
    /**
     * Static, so it is shared by every instance and can be set from other classes; when it is 1,
     * onResume refreshes the translated texts and resets it to 0.
     */
    public static int flag_update_lang = 0;
    private LinearLayout ll_update_lang;
    private ImageView btn_edit_name;
    /**
     * Stays 0 until an image has been picked or captured; the update button starts an upload only
     * when it is 1.
     */
    private int flage_profile_update_ornot = 0;
    private Dialog dialog_editname;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * upload thread run on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // The extras supply the initial name, email and picture URL shown below.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            name_user = bundle.getString("name_user");
            email_user = bundle.getString("email_user");
            profilepic = "";
            profilepic = bundle.getString("profilepic");
        }
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_user_email = (TextView) findViewById(R.id.tv_user_email);
        tv_user_lang = (TextView) findViewById(R.id.tv_user_lang);
        btn_edit = (RelativeLayout) findViewById(R.id.btn_edit);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        profile_image = (ImageView) findViewById(R.id.profile_image);
        tv_tool_title = (TextView) findViewById(R.id.tv_tool_title);
        btn_update = (Button) findViewById(R.id.btn_update);
        ll_update_lang = (LinearLayout) findViewById(R.id.ll_update_lang);
        btn_edit_name = (ImageView) findViewById(R.id.btn_edit_name);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back icon and the system back key take the same steps: set the MainActivity
                // preference flag, reopen MainActivity and close this screen.
                PreferenceUtil.flag_lang_change_editprofile = 1;
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        });
        tv_tool_title.setText(getResources().getString(R.string.edit_profile));
        btn_edit.setOnClickListener(this);
        btn_update.setOnClickListener(this);
        ll_update_lang.setOnClickListener(this);
        // Empty values are skipped, so the layout's own text stays in place.
        if (!name_user.isEmpty()) {
            tv_user_name.setText(name_user);
        }
        if (!email_user.isEmpty()) {
            tv_user_email.setText(email_user);

        }
        if (!profilepic.isEmpty()) {
            // Picasso loads the remote picture asynchronously into the round image view.
            Picasso.with(getApplicationContext()).load(profilepic).into(profile_image);
        }
        MainActivity.change_Language(this);
        // A language_flag of "1" shows the English label; any other value, including a missing one
        // (default ""), shows the Swahili label.
        if (PreferenceUtil.getData(getApplicationContext()).getString("language_flag", "").equalsIgnoreCase("1")) {
            tv_user_lang.setText(getString(R.string.english));
        } else {
            tv_user_lang.setText(getString(R.string.swahli));
        }

        // A normal_social value of "1" hides the name edit icon; any other value shows it.
        if (PreferenceUtil.getData(getApplicationContext()).getString("normal_social", "").equalsIgnoreCase("1")) {
            btn_edit_name.setVisibility(View.GONE);
        } else {
            btn_edit_name.setVisibility(View.VISIBLE);
        }

        btn_edit_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_editname();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen view each time the activity comes to the foreground, not only on first
        // creation.
        BaseApplication.getInstance().trackScreenView("Myaccount-> Edit Profile Screen");
        // Both branches set the same update and title strings, which pick up the current locale;
        // only the language label differs. Resetting to 0 stops later resumes from repeating the
        // refresh.
        if (flag_update_lang == 1) {
            //over all language update//
            if (PreferenceUtil.getData(getApplicationContext()).getString("language_flag", "").equalsIgnoreCase("1")) {
                tv_user_lang.setText(getString(R.string.english));
                btn_update.setText(getResources().getString(R.string.update));
                tv_tool_title.setText(getResources().getString(R.string.edit_profile));
            } else {
                tv_user_lang.setText(getString(R.string.swahli));
                btn_update.setText(getResources().getString(R.string.update));
                tv_tool_title.setText(getResources().getString(R.string.edit_profile));
            }
            flag_update_lang = 0;
        }

    }

    @Override
    public void onBackPressed() {
        PreferenceUtil.flag_lang_change_editprofile = 1;
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }


    ///dialog show for edit name///
    public void dialog_editname() {
        // Full-screen dialog over a semi-transparent background, stretched to match the window in
        // both directions.
        dialog_editname = new Dialog(this, R.style.full_screen_dialog);
        dialog_editname.setCancelable(true);

        dialog_editname.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_50)));
        dialog_editname.setContentView(R.layout.dialoge_edit_name);
        dialog_editname.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        dialog_editname.show();
        final EditText ed_username = (EditText) dialog_editname.findViewById(R.id.ed_username);
        final Button buttonsubmit = (Button) dialog_editname.findViewById(R.id.buttonsubmit);
        // Prefilled with the name currently on screen, so the user edits rather than retypes it.
        ed_username.setText(tv_user_name.getText().toString());
        //send click button//
        buttonsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before the input, and the name is trimmed: "  " gives
                // the empty-name toast, while " Ann " sends "Ann". The dialog closes before the
                // request starts.
                if (InternetConnection.checkConnection(getApplicationContext())) {
                    if (ed_username.getText().toString().trim().isEmpty()) {
                        Toast.makeText(EditProfile.this, getString(R.string.emptyname), Toast.LENGTH_SHORT).show();
                    } else {
                        dialog_editname.dismiss();
                        editname_api(ed_username.getText().toString().trim());
                    }
                } else {
                    Toast.makeText(EditProfile.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // onGrant opens the camera/gallery choice; on denial only a log line and a toast follow,
        // and path and the flag stay unchanged.
        if (view == btn_edit) {
            //Library For Permission//
            new PermissionCompat.Builder(this).addPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"})
                    .addPermissionRationale("Allow All Permission Then You Can Use This Functionality.It's Completely Safe.")
                    .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                        @Override
                        public void onGrant() {
                            selectImage();

                        }

                        @Override
                        public void onDenied(String s) {
                            Log.e("hi", s + "Denied");
                            Toast.makeText(EditProfile.this,
                                    "Allow All Permissions.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .build()
                    .request();

        } else if (view == btn_update) {

            if (flage_profile_update_ornot == 1) {
                // The progress dialog is shown on the main thread before the thread starts,
                // because uploadMedia does blocking network I/O, which Android does not allow on
                // the main thread.
                progrssDilogee = new ProgrssDilogee(this);
                progrssDilogee.show_dialog();
                new Thread(new Runnable() {
                    public void run() {
                        uploadMedia();

                    }
                }).start();
            } else {
                Toast.makeText(this, getString(R.string.upload_new_pic), Toast.LENGTH_SHORT).show();
            }


        } else if (view == ll_update_lang) {
            // This screen is not finished, so returning from the language screen goes through
            // onResume and its flag check.
            startActivity(new Intent(getApplicationContext(), Change_Language.class));
        }
    }

    public void selectImage() {
        final CharSequence[] items = {getResources().getString(R.string.TakePhoto), getResources().getString(R.string.ChoosefromLibrary),
                getResources().getString(R.string.cancel_di)};
        // Back presses and outside taps do not close this dialog, but choosing any item does.
        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfile.this);
        builder.setTitle(getResources().getString(R.string.selectoption));
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is matched by comparing the chosen label with the string resources,
                // so the three strings must differ from each other.
                if (items[item].equals(getResources().getString(R.string.TakePhoto))) {
                    cameraIntent();

                } else if (items[item].equals(getResources().getString(R.string.ChoosefromLibrary))) {

                    galleryIntent();

                } else if (items[item].equals(getResources().getString(R.string.cancel_di))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();

    }

    private void cameraIntent() {

        // No output URI is passed, so the camera returns only a small thumbnail bitmap under the
        // "data" extra, which onCaptureImageResult reads.
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, PICK_FROM_CAMERA);


    }

    private void galleryIntent() {
        Intent intent = new Intent();
        // Accepts any image MIME type, shown through a chooser titled "Select File".
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with non-null data is handled; cancelled or failed picks leave path and
        // the update flag as they were.
        if (resultCode != RESULT_CANCELED) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (requestCode == SELECT_FILE)
                        onSelectFromGalleryResult(data);
                    else if (requestCode == PICK_FROM_CAMERA)
                        onCaptureImageResult(data);
                }

            }
        }

    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {

        Bitmap bm = null;
        if (data != null) {
            try {
                // The bitmap is decoded from the content URI for the preview, and the file path is
                // resolved by the helper for the running SDK level: below 11, 11 to 18, or 19 and
                // up. An SDK 16 device, for example, uses the 11-to-18 helper.
                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                if (Build.VERSION.SDK_INT < 11) {
                    path = RealPathUtils.getRealPathFromURI_BelowAPI11(this, data.getData());
                } else if (Build.VERSION.SDK_INT < 19) {
                    path = RealPathUtils.getRealPathFromURI_API11to18(this, data.getData());
                } else {
                    path = RealPathUtils.getRealPathFromURI_API19(this, data.getData());
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        // After an IOException bm is still null, so the preview is cleared; the flag is set to 1
        // in either case.
        profile_image.setImageBitmap(bm);
        flage_profile_update_ornot = 1;

    }


    private void onCaptureImageResult(Intent data) {
        // Reads the thumbnail bitmap from the result extras and shows it at once.
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        profile_image.setImageBitmap(photo);
        // The thumbnail is saved into the media store to get a content URI, and the file path is
        // then read back from that URI.
        Uri tempUri = getImageUri(getApplicationContext(), photo);
        File finalFile = new File(getRealPathFromURI(tempUri));
        path = getRealPathFromURI(tempUri);
        flage_profile_update_ornot = 1;

    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the bitmap in the shared image collection under the title "Title" and
        // returns its content URI as a string, which is then parsed.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    public String getRealPathFromURI(Uri uri) {
        // Queries every column of the URI, moves to the first row and reads the MediaStore DATA
        // column, which holds the file path.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }

    private String getPath(Uri contentUri) {
        // Projects only the DATA column and loads it synchronously through loadInBackground;
        // getColumnIndexOrThrow throws if the column is absent. The cursor is closed before the
        // path is returned.
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(getApplicationContext(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /*update profile api*/
    private void uploadMedia() {

        try {
            String charset = "UTF-8";
            File uploadFile1 = new File(path);
            // The endpoint is the Base_Url string resource followed by "editProfileImage".
            String requestURL = getResources().getString(R.string.Base_Url) + "editProfileImage";

            MultipartUtility multipart = new MultipartUtility(requestURL, charset);

            // Credentials come from preferences and fall back to "" when nothing is stored.
            multipart.addFormField("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            multipart.addFormField("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));

            // The image is sent as the multipart part "image", read from the file at path.
            multipart.addFilePart("image", uploadFile1);

            // The reply arrives as a list of lines. List.toString wraps them in brackets, so a
            // single line {"status":"1",...} becomes [{"status":"1",...}], a JSON array whose
            // element 0 is the reply object.
            List<String> response = multipart.finish();
            Log.e("respo_changeprofile_pic", response.toString());
            String itemString = response.toString(); //get the string of your data
            JSONArray jsonArray = new JSONArray(itemString);
            final JSONObject jsonObject = jsonArray.getJSONObject(0);
            // A status of "1" is compared as a string; otherwise it is read as an int for the 400
            // check. A non-numeric status makes getInt throw, which goes to the catch block and
            // shows the no-internet toast.
            if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                progrssDilogee.hide_diloge();
                JSONObject dataObject = jsonObject.getJSONObject("data");
                String imageurl = dataObject.getString("new_image");
                Log.e("respo_changeprofile_pic", imageurl);
                // The new image URL and flag 1 are left in MyAccount's static fields for that
                // screen to read; the name edit uses flag 2 instead.
                MyAccount.flag_update_profile_pic = imageurl;
                MyAccount.flag_update_profile = 1;
                // The toast and the activity switch must run on the main thread, not on this
                // upload thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditProfile.this, getString(R.string.profile_pic_updated), Toast.LENGTH_SHORT).show();

                        PreferenceUtil.flag_lang_change_editprofile = 1;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();

                    }
                });
            } else if (jsonObject.getInt("status") == 400) {
                progrssDilogee.hide_diloge();
                // Posted through the handler because this code runs on the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditProfile.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                progrssDilogee.hide_diloge();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(EditProfile.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        } catch (Exception e) {
            // A failed upload, a bad reply or a missing file hides the dialog and tells the user.
            e.printStackTrace();
            progrssDilogee.hide_diloge();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(EditProfile.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
            });
        }


    }

    /*edit name api*/
    private void editname_api(final String new_name) {

        JSONObject jsonObject_profile = null;
        // A local dialog shadows the field, so each name request hides its own dialog.
        final ProgrssDilogee progrssDilogee = new ProgrssDilogee(this);
        progrssDilogee.show_dialog();
        try {
            jsonObject_profile = new JSONObject();
            jsonObject_profile.put("api_key", PreferenceUtil.getData(getApplicationContext()).getString("security_key", ""));
            jsonObject_profile.put("user_id", PreferenceUtil.getData(getApplicationContext()).getString("user_id", ""));
            jsonObject_profile.put("name", new_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // POSTs the JSON body to Base_Url plus "editProfile". Volley delivers both listeners on
        // the main thread, so they update views directly.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.Base_Url) + "editProfile",
                jsonObject_profile, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("respo_editname_api", response.toString());
                try {
                    // On "1" the server's stored name is shown, written to preferences under
                    // user_full_name, and MyAccount is flagged with 2.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        JSONObject dataObject = response.getJSONObject("data");
                        JSONObject profileDetails = dataObject.getJSONObject("profileDetails");
                        tv_user_name.setText(profileDetails.getString("user_full_name"));

                        MyAccount.flag_update_profile = 2;
                        //update in preference //
                        PreferenceUtil.putData(EditProfile.this).putString("user_full_name", profileDetails.getString("user_full_name")).apply();
                        progrssDilogee.hide_diloge();

                    } else if (response.getString("status").equalsIgnoreCase("400")) {
                        // A "400" status hands off to PreferenceUtil.returnLogin.
                        PreferenceUtil.returnLogin(EditProfile.this);
                    } else {
                        // Any other status hides the dialog and shows the server's message.
                        progrssDilogee.hide_diloge();
                        Toast.makeText(EditProfile.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that does not parse only hides the dialog and logs the error.
                    e.printStackTrace();
                    progrssDilogee.hide_diloge();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts hide the dialog and are logged, with no message
                // shown to the user.
                progrssDilogee.hide_diloge();
                Log.d("VolleyError", "Error: " + error.getMessage());
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns an empty map, so only Volley's default headers are sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };

        // retry() throws, so a timeout or retryable error reaches the error listener. The
        // attempt waits 20 * 1000 = 20000 ms, that is 20 seconds.
        jsObjRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 20 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // A new request queue is created for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsObjRequest);
    }

}

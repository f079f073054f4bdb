/*
 * Shows and edits the signed-in user's profile. Gender, nickname, phone, stage and avatar are
 * requested by uid and written into the views. getData runs in onCreate and again in onResume, so
 * values changed on ModifyActivity, InterestsActivity or StatusActivity show up on return. A new
 * avatar comes from the camera or the gallery; both paths end in a crop request coded CROP_PHOTO,
 * and a successful crop starts upload with the file behind imageUri. progressDialog is a shared
 * loading mask that the callbacks of the request in flight dismiss.
 */
package com.zaldanix.zaldanix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldanix.common.Config;
import com.zaldanix.custom.CustomProgressDialog;
import com.zaldanix.custom.HttpUtils;
import com.zaldanix.custom.ToolUntils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import libcore.io.LruCacheUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MinePersonalActivity extends BaseActivity {

    private ImageView imageView;
    /**
     * Picker dialog for the avatar source, kept in a field so its option handlers can close it.
     */
    private AlertDialog dialog;
    /**
     * Camera target file, profile_image.jpg in the temp cache dir, recreated empty before each
     * capture.
     */
    private File outputImage;
    /**
     * Uri that the crop writes to and upload reads from. The camera path sets it to outputImage,
     * and the gallery path switches it to imageContent.
     */
    private Uri imageUri;
    /**
     * Request codes for onActivityResult: TAKE_PHOTO follows the camera, CROP follows the gallery
     * pick, and CROP_PHOTO follows either crop.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int CROP_PHOTO = 2;
    public static final int CROP = 3;
    /**
     * Gallery crop target, crop_image.jpg in the same temp dir as outputImage.
     */
    private File photoImage;
    private Uri imageContent;
    private TextView sexView;
    private TextView nameView;
    private TextView mobileView;
    private TextView stageView;
    private LinearLayout modifyLayout;
    private LinearLayout sexLayout;
    private SharedPreferences sp;
    /**
     * Read once in onCreate before the first getData; it is empty if the preferences hold no uid.
     */
    private String uid;
    private CustomProgressDialog progressDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_personal);


        // This mask is dismissed in getData's callbacks.
        progressDialog = ToolUntils.mask(this);
        progressDialog.show();

        LinearLayout ly = (LinearLayout) findViewById(R.id.id_profile);
        imageView = (ImageView) findViewById(R.id.profile_image);
        sexView = (TextView) findViewById(R.id.id_sex);
        nameView = (TextView) findViewById(R.id.id_nickname);
        mobileView = (TextView) findViewById(R.id.id_mobile);
        stageView = (TextView) findViewById(R.id.id_stage);

        modifyLayout = (LinearLayout) findViewById(R.id.id_modify_name);
        modifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nick_name = nameView.getText().toString();
                Intent intent = new Intent(MinePersonalActivity.this, ModifyActivity.class);
                intent.putExtra("nickname", nick_name);
                // key tells ModifyActivity which field to edit: 1 comes with the current nickname,
                // 2 with the current gender text.
                intent.putExtra("key", 1);
                startActivity(intent);
            }
        });

        sexLayout = (LinearLayout) findViewById(R.id.id_modify_sex);
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sex = sexView.getText().toString();
                Intent intent = new Intent(MinePersonalActivity.this, ModifyActivity.class);
                intent.putExtra("sex", sex);
                intent.putExtra("key", 2);
                startActivity(intent);

            }
        });

        // 返回上一页
        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sp = this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Must be read before the getData call below, which sends uid in its request.
        uid = sp.getString("uid", "");

        getData();

        ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MinePersonalActivity.this);
                View view = getLayoutInflater().inflate(R.layout.dialog, null);
                LinearLayout takeone = (LinearLayout) view.findViewById(R.id.id_takeone);
                LinearLayout taketwo = (LinearLayout) view.findViewById(R.id.id_taketwo);
                takeone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 创建File对象，用于储存照片
                        outputImage = new File(ToolUntils.getCacheDir("temp", MinePersonalActivity.this), "profile_image.jpg");
                        // Deleting and recreating leaves an empty file at the fixed path, so each
                        // capture starts from a fresh file.
                        if (outputImage.exists()) {
                            outputImage.delete();
                        }
                        try {
                            // A failed create is only logged; the camera is still started with the
                            // Uri.
                            outputImage.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        imageUri = Uri.fromFile(outputImage);


                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write the full photo to outputImage
                        // instead of returning a thumbnail in the result.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, TAKE_PHOTO);
                        // Closes the picker. dialog was assigned by builder.show() before any
                        // option could be tapped.
                        dialog.dismiss();
                    }
                });
                taketwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 创建File对象，用于存储选择照片

                        photoImage = new File(ToolUntils.getCacheDir("temp", MinePersonalActivity.this), "crop_image.jpg");
                        if (photoImage.exists()) {
                            photoImage.delete();
                        }
                        try {
                            photoImage.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        imageContent = Uri.fromFile(photoImage);

                        // Accepts any image type. The crop, scale and output extras go to
                        // whichever app handles the pick.
                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.setType("image/*");
                        intent.putExtra("crop", true);
                        intent.putExtra("scale", true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageContent);

                        startActivityForResult(intent, CROP);
                        dialog.dismiss();
                    }


                });
                builder.setView(view);
                // builder.show() builds and shows the dialog and returns it, so the field holds
                // the dialog that the options close.
                dialog = builder.show();
            }
        });

        selectEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs right after onCreate's call, so the profile is requested twice on first open
        // and again on each return from an editing screen.
        getData();
    }

    /**
     * Opens the interest and status pickers. Changes made there show here only through the getData
     * call in onResume.
     */
    private void selectEvent() {
        LinearLayout selectInterest = (LinearLayout) findViewById(R.id.id_select_interest);
        LinearLayout selectStatus = (LinearLayout) findViewById(R.id.id_select_status);

        selectInterest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MinePersonalActivity.this, InterestsActivity.class);
                intent.putExtra("params", "personal");
                startActivity(intent);
            }
        });

        selectStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MinePersonalActivity.this, StatusActivity.class);
                intent.putExtra("params", "personal");
                startActivity(intent);
            }
        });
    }

    /**
     * 加载选中照片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful CROP_PHOTO leads to upload; a cancelled camera or crop result does
        // nothing.
        switch (requestCode) {
            case TAKE_PHOTO: {
                if (resultCode == RESULT_OK) {
                    // Crops the captured file in place, since input and output are the same
                    // imageUri.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("scale", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, CROP_PHOTO);
                }
            }
            break;
            case CROP_PHOTO: {
                if (resultCode == RESULT_OK) {

                    // Replaces the shared mask field with an upload mask, which upload's callbacks
                    // dismiss.
                    progressDialog = ToolUntils.mask(this, "正在上传");
                    progressDialog.show();
                    upload();
                }
            }
            break;
            case CROP: {
                // Unlike the other cases, this one tests only that data came back, not resultCode.
                if (data != null) {
                    Uri originalUri = data.getData();
                    // The crop reads the picked Uri and writes into imageContent, which imageUri
                    // now holds, so upload sends the cropped file.
                    imageUri = imageContent;
                    // With no Uri in the result, nothing is cropped and no upload follows.
                    if (originalUri != null) {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(originalUri, "image/*");
                        intent.putExtra("scale", true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, CROP_PHOTO);
                    }
                }
            }
        }
    }

    /**
     * Sends the cropped image as a multipart post with the app credentials and uid, then shows the
     * head_url from the response in the avatar view.
     */
    public void upload() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("uid", uid);
        try {
            // ToolUntils resolves the path from imageUri. If the file is missing, the exception is
            // only logged and the post goes out without an image part.
            params.put("image", new File(ToolUntils.getRealFilePath(this, imageUri)), "image/jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        client.post(Config.headup, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // A missing data or head_url key goes to the catch block, which also drops
                    // the mask.
                    String url = response.getJSONObject("data").getString("head_url");
                    // Shows the server's stored copy, not the local crop, through the shared
                    // LruCacheUtils cache.
                    HttpUtils.loadBitmap(url, imageView, LruCacheUtils.getInstance());
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(MinePersonalActivity.this,"上传失败",Toast.LENGTH_SHORT).show();
                }
            }

            // JsonHttpResponseHandler reports a failure through this overload when the error body
            // parses as a JSON object and through the String overload otherwise. Both overloads
            // drop the mask.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Reads gender, nick_name, mobile, ustage_name and head from data. The first missing key
     * throws, which skips the remaining view updates; the mask is dismissed either way.
     */
    private void getData() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        params.put("uid", uid);

        client.post(Config.userinfo, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // An answer for a screen that was left or recreated meanwhile is dropped.
                if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    // Before API 17 only isFinishing is tested, because && binds tighter than ||
                    // and isDestroyed exists only from that level on.
                    return;
                }

                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    sexView.setText(jsonObject.getString("gender"));
                    nameView.setText(jsonObject.getString("nick_name"));
                    mobileView.setText(jsonObject.getString("mobile"));
                    stageView.setText(jsonObject.getString("ustage_name"));

                    String url = jsonObject.getString("head");
                    // If the avatar load fails, head_portrait is shown instead.
                    Glide.with(MinePersonalActivity.this).load(url).error(R.mipmap.head_portrait).into(imageView);


                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
            }
        });
    }

}

/*
 * Lets a user add or edit a category or product by giving it a name, an image and, for products, a
 * description, and lets them delete an existing item. init reads the intent extras to fill the
 * form, and the extras decide whether the screen is in add mode or edit mode. onActivityResult
 * puts a picked image into the ImageView and sets isImageChange. hitApi builds RequestParams from
 * the form and picks one of four ShangAPI add or update calls. Every request reports back through
 * onSuccess or onFailure, which hide the progress view, show the server's "result" text in a
 * dialog and, on success, return RESULT_OK and finish.
 */
package com.tordeza.merchantapp.shang;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tordeza.merchantapp.ImSinger.R;
import com.tordeza.merchantapp.shang.entity.AllCategory;
import com.tordeza.merchantapp.shang.entity.AllProduct;
import com.tordeza.merchantapp.shang.entity.CompanyDetail;
import com.tordeza.merchantapp.shang.support.ShangAPI;
import com.tordeza.merchantapp.shang.util.Obj_Dialog;
import com.tordeza.merchantapp.shang.util.Obj_InternetConnection;
import com.tordeza.merchantapp.shang.util.Obj_MainThread;
import com.loopj.android.http.RequestParams;
import com.mvc.imagepicker.ImagePicker;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the click listener for every button on the screen and as the callback that ShangAPI
 * requests report to, so all network results come back through onSuccess and onFailure.
 */
public class ImageStoreUpdateActivity extends AppCompatActivity implements View.OnClickListener, ShangAPI.HttpPostCallback {
    /**
     * Holds this activity. It is set in onCreate before init runs, and Glide, the dialogs and
     * ShangAPI all use it.
     */
    private Context context;
    /**
     * Read from the intent in init, with false when the extra is absent. It sets the title, hides
     * the description row for categories, and, when no existing item was passed, chooses
     * add-category over add-product.
     */
    private boolean FromCategory = false;
    /**
     * Becomes true only when onActivityResult receives a bitmap. hitApi attaches an image file
     * only while it is set, so saving a name change does not upload the placeholder or the image
     * Glide loaded.
     */
    private boolean isImageChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_store_update_backup);
        context = this;
        Obj_MainThread.mainThreadError();
        // Each newly created screen starts with no picked image.
        isImageChange = false;
        init();
    }


    private void init() {
        FromCategory = getIntent().getBooleanExtra("FromCategory", false);
        ((TextView) findViewById(R.id.tv_title)).setText(FromCategory ? "ADD CATEGORY" : "ADD PRODUCT");
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_update).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_chooseImage).setOnClickListener(this);
        findViewById(R.id.btn_addOption).setOnClickListener(this);
        try {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                // The category extra is checked first. When it is present, any productDetail extra
                // is ignored here, although hitApi reads both.
                AllCategory.AllCategory_Item categoryDetail = (AllCategory.AllCategory_Item) bundle.getSerializable("categoryDetail");
                if (categoryDetail != null) {
                    Glide.with(context).load(categoryDetail.getImage())
                            .apply(this.getRequestOption(R.mipmap.ic_launcher, R.mipmap.ic_launcher, false))
                            .into((ImageView) findViewById(R.id.iv));
                    ((EditText) findViewById(R.id.et)).setText(categoryDetail.getName());
                    // The delete button is shown only when an existing item was passed in. Its tag
                    // carries that item, so hitDeleteApi can tell whether to delete a category or
                    // a product.
                    findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_delete).setTag(categoryDetail);
                    ((TextView) findViewById(R.id.tv_title)).setText(categoryDetail.getName());
                } else {
                    AllProduct.AllProduct_Item productDetail = (AllProduct.AllProduct_Item) bundle.getSerializable("productDetail");
                    if (productDetail != null) {
                        Glide.with(context).load(productDetail.getImage())
                                .apply(this.getRequestOption(R.mipmap.ic_launcher, R.mipmap.ic_launcher, false))
                                .into((ImageView) findViewById(R.id.iv));
                        ((EditText) findViewById(R.id.et)).setText(productDetail.getName());
                        ((EditText) findViewById(R.id.et_description)).setText(productDetail.getDescription());
                        findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_delete).setTag(productDetail);
                        ((TextView) findViewById(R.id.tv_title)).setText(productDetail.getName());
                    }
                }

            }
        } catch (Exception e) {
            // A failure while reading the extras, such as a failed cast, is only logged. The form
            // then stays empty, as it would for adding.
            Log.v("ggdd", "ggdd==ee>>" + e);
        }

        // Asks for storage access as the screen opens. The returned value is not used here, and
        // the answer arrives in onRequestPermissionsResult.
        this.checkPermission();
        // Has to run after FromCategory is read, since it shows or hides the description row based
        // on that flag.
        ifFromCategoryView();
        try {
            CompanyDetail companyDetail = new CompanyDetail(context);
            RelativeLayout rl_top = findViewById(R.id.rl_top);
            // A non-empty theme colour from CompanyDetail paints the header bar, and otherwise a
            // fixed red is used. An unparsable colour string throws and is caught below, leaving
            // the default look. The status bar takes the header's colour.
            if (companyDetail.getThemeBackground() != null && !companyDetail.getThemeBackground().isEmpty()) {
                rl_top.setBackgroundColor(Color.parseColor(companyDetail.getThemeBackground()));
            } else {
                rl_top.setBackgroundColor(ContextCompat.getColor(context, R.color.color_red_1));
            }

            // Window.setStatusBarColor exists only from API 21 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The cast holds because both branches above set the background with
                // setBackgroundColor, which gives a ColorDrawable.
                window.setStatusBarColor(((ColorDrawable) rl_top.getBackground()).getColor());
            }

        } catch (Exception E) {
        }

        try {
            Spinner sp_shipping = findViewById(R.id.sp_shipping);
            List<String> list = new ArrayList<>();
            list.add("Yes");
            list.add("No");
            sp_shipping.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, list));

        } catch (Exception e) {
        }


        try {
            Spinner sp_hour = findViewById(R.id.sp_hour);
            List<String> list = new ArrayList<>();
            // Fills the list with "1" through "24", because i runs from 0 to 23 and 1 is added to
            // each.
            for (int i = 0; i < 24; i++) {
                list.add("" + (i + 1));
            }
            sp_hour.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, list));

        } catch (Exception e) {
        }

        try {
            Spinner sp_minute = findViewById(R.id.sp_minute);
            List<String> list = new ArrayList<>();
            // Fills the list with "1" through "60" in the same way, with i running from 0 to 59.
            for (int i = 0; i < 60; i++) {
                list.add("" + (i + 1));
            }
            sp_minute.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, list));

        } catch (Exception e) {
        }

    }

    private void ifFromCategoryView() {
        this.findViewById(R.id.ll_description).setVisibility(FromCategory ? View.GONE : View.VISIBLE);

    }

    /**
     * The placeholder shows while the image loads, and the error image shows if loading fails.
     * circleCrop is added only when isCircular is true, and both callers in this class pass false.
     */
    private RequestOptions getRequestOption(int placeholder, int error, boolean isCircular) {
        RequestOptions options = new RequestOptions();
        options.placeholder(placeholder);
        options.error(error);
        if (isCircular) {
            options.circleCrop();
        }
        return options;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_chooseImage:

                this.onImageClick();
                break;
            case R.id.btn_addOption:
                this.actionAddOption();
                break;
            case R.id.btn_update:
                this.hitApi();
                break;
            case R.id.btn_delete:
                // Passes the clicked button along so that its tag, which init set, decides what
                // gets deleted.
                hitDeleteApi(view);

                break;
        }

    }


    /**
     * Each call adds a new option block to ll_optionView. A block holds a spinner of option names,
     * an add button that adds sub-rows inside that block, and a delete button that removes the
     * whole block. These blocks exist only as views.
     */
    private void actionAddOption() {
        final LinearLayout ll_optionView = findViewById(R.id.ll_optionView);
        List<String> list = new ArrayList<>();
        list.add("Type");
        list.add("Size");
        list.add("Spicy");
        list.add("Sauce");
        list.add("Pasta");
        list.add("Categories of Dishes");
        list.add("Rice");

        // Inflated with no parent, so it is not yet attached. It joins the layout at the addView
        // call at the end of this method.
        final View view_spinner = LayoutInflater.from(context).inflate(R.layout.ll_item_add_option, null);
        Spinner spinner = view_spinner.findViewById(R.id.sp);
        spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, list));

        view_spinner.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up inside this block's own view, so a new sub-row goes into the block
                // whose add button was pressed. Searching from the activity would find the first
                // block with that id instead.
                final LinearLayout ll_optionOption = view_spinner.findViewById(R.id.ll_optionOption);
                final View view_optionOption = LayoutInflater.from(context).inflate(R.layout.ll_item_add_option_option, null);

                ll_optionOption.addView(view_optionOption);
                view_optionOption.findViewById(R.id.btn_deleteOptionOption).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes only this sub-row. The final captured references tie each delete
                        // button to its own row and container.
                        ll_optionOption.removeView(view_optionOption);
                    }
                });


            }
        });

        view_spinner.findViewById(R.id.btn_deleteOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_optionView.removeView(view_spinner);
            }
        });

        ll_optionView.addView(view_spinner);

    }


    private void hitDeleteApi(View view) {
        if (!Obj_InternetConnection.isConnected(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
        } else {
            // instanceof is false for a null tag. So when the tag holds neither item type, as on
            // an add screen, nothing is sent.
            if (view != null && view.getTag() instanceof AllCategory.AllCategory_Item) {
                AllCategory.AllCategory_Item categoryDetail = (AllCategory.AllCategory_Item) view.getTag();
                hitApiDeleteCategory(categoryDetail);
            } else if (view != null && view.getTag() instanceof AllProduct.AllProduct_Item) {
                AllProduct.AllProduct_Item product_item = (AllProduct.AllProduct_Item) view.getTag();
                hitApiDeleteProduct(product_item);
            }

        }
    }


    private void onImageClick() {
        // The picker opens only if the permission is already held. Otherwise a request is raised,
        // and the user has to tap the button again after granting it.
        if (checkPermission()) {
            ImagePicker.pickImage(this, "Select your image:");
        }
    }

    /**
     * Below API 23, storage permission is granted at install, so this returns true. On API 23 and
     * later it requests WRITE_EXTERNAL_STORAGE with request code 1 and returns false until the
     * permission has been granted.
     */
    private boolean checkPermission() {
        boolean isCheck = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int write_permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (write_permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                isCheck = false;
            }
        }

        return isCheck;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal, or a request cut short with empty arrays, shows a dialog that closes this
        // screen, because picking and saving images needs the storage permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reading permissions[0] is fine here because a non-empty grantResults comes from a
            // request that named one permission.
            Log.v("aacc", "Permission: " + permissions[0] + "was " + grantResults[0]);
        } else {
            Obj_Dialog.showCustomMessageDialog(context, context.getString(R.string.app_name), "Please allow permission", new Obj_Dialog.BtnOnclickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }


    /**
     * Chooses the endpoint from the extras. With productDetail it updates the product. Otherwise,
     * with categoryDetail, it updates the category. Otherwise FromCategory decides between adding
     * a category and adding a product. Only the product calls send category_id and description.
     */
    private void hitApi() {
        if (!Obj_InternetConnection.isConnected(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
        } else {
            RequestParams params = new RequestParams();
            EditText et = findViewById(R.id.et);
            EditText et_desc = findViewById(R.id.et_description);

            // The name is always sent, even when the field is empty.
            params.put("name", et.getText().toString());
            if (isImageChange) {
                try {
                    ImageView iv = findViewById(R.id.iv);
                    // This cast holds when the ImageView shows a bitmap from setImageBitmap. Any
                    // failure while getting or saving the bitmap is swallowed, and the request
                    // goes on without an image.
                    Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                    File file = saveBitmapToFile(bitmap);

                    params.put("image", file, "image/jpg");
                } catch (Exception e) {
                }
            }

            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                // Both extras are read each time. If both are present, the product takes
                // precedence, which is the reverse of the order init uses.
                AllProduct.AllProduct_Item productDetail = (AllProduct.AllProduct_Item) bundle.getSerializable("productDetail");
                AllCategory.AllCategory_Item categoryDetail = (AllCategory.AllCategory_Item) bundle.getSerializable("categoryDetail");

                if (productDetail != null) {
                    // An update with no CategoryID extra sends "0". Adding a product without the
                    // extra sends "1" instead.
                    params.put("category_id", getIntent().getStringExtra("CategoryID") == null ? "0" : getIntent().getStringExtra("CategoryID"));
                    params.put("id", productDetail.getProductID());
                    params.put("description", et_desc.getText().toString());
                    ShangAPI.getInstance(context).getUpdateProductAPI(this.findViewById(R.id.pb_loading), params, this);


                } else if (categoryDetail != null) {


                    // A category update sends only the name, the id and, when one was picked, the
                    // image.
                    params.put("id", categoryDetail.getCategoryID());
                    ShangAPI.getInstance(context).getUpdateCategoryAPI(this.findViewById(R.id.pb_loading), params, this);
                } else {
                    // Reached when there are extras but neither item among them, so this does the
                    // same as the branch with no extras at all.
                    if (this.FromCategory) {
                        Log.v("aabb", "aabb==strtr33>>");
                        ShangAPI.getInstance(context).getAddNewCategoryAPI(this.findViewById(R.id.pb_loading), params, this);
                    } else {
                        Log.v("aabb", "aabb==strtr44>>");
                        String CategoryID = this.getIntent().getStringExtra("CategoryID");
                        if (CategoryID == null) {
                            CategoryID = "1";
                        }
                        params.put("category_id", CategoryID);
                        params.put("description", et_desc.getText().toString());
                        ShangAPI.getInstance(context).getAddNewProductAPI(this.findViewById(R.id.pb_loading), params, this);
                    }
                }

            } else {
                // A null bundle means the intent has no extras, so FromCategory was read as false.
                // This path therefore adds a product with category_id "1".
                if (this.FromCategory) {
                    ShangAPI.getInstance(context).getAddNewCategoryAPI(this.findViewById(R.id.pb_loading), params, this);
                } else {
                    String CategoryID = this.getIntent().getStringExtra("CategoryID");
                    if (CategoryID == null) {
                        CategoryID = "1";
                    }

                    params.put("category_id", CategoryID);
                    params.put("description", et_desc.getText().toString());
                    ShangAPI.getInstance(context).getAddNewProductAPI(this.findViewById(R.id.pb_loading), params, this);
                }

            }
        }
    }

    /**
     * Nothing is sent until the user confirms in the dialog. The trailing null is the second
     * listener argument that Obj_Dialog takes.
     */
    private void hitApiDeleteCategory(final AllCategory.AllCategory_Item category) {
        Obj_Dialog.showCustomMessageDialog(context, context.getString(R.string.app_name), "Are you sure to delete this category?", new Obj_Dialog.BtnOnclickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String categoryID = category.getCategoryID();
                    RequestParams params = new RequestParams();
                    // The id goes into both the key and the value. For example, an id of "12"
                    // gives a field named "multiple_checkbox[12]" with the value "12".
                    params.put("multiple_checkbox[" + categoryID + "]", categoryID);

                    ShangAPI.getInstance(context).getRemoveCategoryAPI(categoryID, ImageStoreUpdateActivity.this.findViewById(R.id.pb_loading), params, ImageStoreUpdateActivity.this);
                } catch (Exception ignored) {
                }
            }
        }, null);
    }

    private void hitApiDeleteProduct(final AllProduct.AllProduct_Item product_item) {
        Obj_Dialog.showCustomMessageDialog(context, context.getString(R.string.app_name), "Are you sure to delete this product?", new Obj_Dialog.BtnOnclickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String productID = product_item.getProductID();
                    RequestParams params = new RequestParams();
                    params.put("multiple_checkbox[" + productID + "]", productID);

                    // Unlike category removal, this call passes only the params and this callback.
                    ShangAPI.getInstance(context).getRemoveProductAPI(params, ImageStoreUpdateActivity.this);
                } catch (Exception ignored) {
                }
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onSuccess(int statusCode, Header[] headers, final String responseString, Object obj) {
        // Posted to the UI thread so the view change happens there, whichever thread delivers the
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageStoreUpdateActivity.this.findViewById(R.id.pb_loading).setVisibility(View.GONE);
            }
        });

        if (responseString != null) {
            try {
                // A null or non-JSON body skips the dialog entirely. The progress view has already
                // been hidden above.
                final JSONObject jsonObject = new JSONObject(responseString);
                final String result = jsonObject.optString("result");
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Obj_Dialog.showCustomMessageDialog(context, context.getString(R.string.app_name), "" + result, new Obj_Dialog.BtnOnclickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog always shows the result text, but only a result
                                // containing "success" closes the screen with RESULT_OK when its
                                // button is pressed. For example, a result with "success" but not
                                // "trash" returns an empty intent.
                                if (result.contains("success")) {
                                    Intent intent = new Intent();
                                    if (result.contains("trash")) {
                                        intent.putExtra("IsTrash", true);

                                        try {
                                            // getString throws when the key is absent. Each id has
                                            // its own try block, so a missing ProductID does not
                                            // stop CategoryID from being added.
                                            String ProductID = jsonObject.getString("ProductID");
                                            Log.v("ffaa", "ffaa==aa>>" + ProductID);
                                            intent.putExtra("ProductID", ProductID);
                                        } catch (Exception e) {
                                            Log.v("ffaa", "ffaa==ee1>>" + e);
                                        }
                                        try {
                                            String CategoryID = jsonObject.getString("CategoryID");
                                            Log.v("ffaa", "ffaa==bb>>" + CategoryID);
                                            intent.putExtra("CategoryID", CategoryID);
                                        } catch (Exception e) {
                                            Log.v("ffaa", "ffaa==eeb>>" + e);
                                        }
                                    }
                                    ImageStoreUpdateActivity.this.setResult(RESULT_OK, intent);
                                    ImageStoreUpdateActivity.this.finish();

                                }

                            }
                        });
                    }
                });

            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, final String responseString, final Throwable throwable) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageStoreUpdateActivity.this.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                // With no throwable, the body is parsed as JSON and its "result" text is shown,
                // and a body that cannot be parsed shows nothing. With a throwable, its text is
                // shown instead.
                if (throwable == null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        String result = jsonObject.optString("result");
                        Obj_Dialog.showCustomMessageDialog(context, context.getString(R.string.app_name), result);
                    } catch (Exception e) {
                    }

                } else {
                    Obj_Dialog.showCustomMessageDialog(context, context.getString(R.string.app_name), "\nThrowable==>" + throwable);
                }
            }
        });

    }

    /**
     * Writes the bitmap as a quality-100 JPEG to a fixed "image.jpg" at the root of external
     * storage. Each upload reuses that one path, which is why the storage permission is requested.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        String path = Environment.getExternalStorageDirectory().toString();
        OutputStream fOut = null;
        File file = new File(path, "image.jpg"); // the File to save to
        // Removes the file from the last save so the new image replaces it.
        if (file.exists()) file.delete();
        try {
            fOut = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.v("ffpp", "ffpp==eee>>" + e);
            try {
                // Closes the stream if the write failed after it was opened, so the file handle is
                // released.
                if (fOut != null) fOut.close();
            } catch (Exception ignored) {
            }
        }
        return file;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null bitmap means nothing usable came back, and then both the image and isImageChange
        // stay as they were.
        Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
        if (bitmap != null) {
            ImageView iv = findViewById(R.id.iv);
            iv.setImageBitmap(bitmap);
            isImageChange = true;
        }
    }

}

/*
 * Robolectric tests drive ImageStoreUpdateActivity through its views. They check what the screen
 * shows, what reaches a MerchantServer listening on the port named by base_url, and the result the
 * screen hands back. Each test gets a fresh server, so stored items and ids start empty every
 * time. Helpers launch the screen, with or without the storage permission already granted, and
 * answer the image chooser with a real PNG file. Another helper keeps running the main looper
 * until a new dialog shows, because the dialogs that follow a server reply appear only after the
 * reply's callback has run there.
 */
package com.tordeza.merchantapp.shang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordeza.merchantapp.ImSinger.R;
import com.tordeza.merchantapp.shang.entity.AllCategory;
import com.tordeza.merchantapp.shang.entity.AllProduct;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class ImageStoreUpdateActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MerchantServer server;

    @Before
    public void startServer() throws Exception {
        // The port comes from base_url so the app's requests reach this server. base_url must name
        // its port explicitly: Uri.getPort gives -1 otherwise, and the server can't bind to that.
        server = new MerchantServer(Uri.parse(app.getString(R.string.base_url)).getPort());
    }

    @After
    public void stopServer() {
        // Stopping frees the port for the next test's server.
        server.stop();
    }

    private ImageStoreUpdateActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // startup permission request has already been made.
        return Robolectric.buildActivity(ImageStoreUpdateActivity.class, intent).setup().get();
    }

    private ImageStoreUpdateActivity launchGranted(Intent intent) {
        // The grant has to come before launch so the screen finds the permission already held.
        // Without it, the screen asks for the permission, as the first test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launch(intent);
    }

    private Intent screen() {
        return new Intent(app, ImageStoreUpdateActivity.class);
    }

    private Intent extra(String name, java.io.Serializable value) {
        return screen().putExtra(name, value);
    }

    /** Picks a real 4x3 image through the screen's chooser and hands it back. */
    private Intent pickImage(Activity activity) throws Exception {
        // The chooser button starts an activity for a result. The test takes that intent and
        // answers it itself.
        activity.findViewById(R.id.btn_chooseImage).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = File.createTempFile("picked", ".png");
        // The 4x3 size is unusual on purpose, so a later check of the shown bitmap's size can
        // prove this file was decoded rather than the placeholder picture.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        // Sends RESULT_OK with the file's Uri back through the screen's onActivityResult, the same
        // path a real picker would take.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return chooser;
    }

    /**
     * Takes alternating keys and values, so item("id", "7", "name", "Drinks") gives {id=7,
     * name=Drinks} in that order. An odd count fails with an out-of-range index on the last key.
     */
    private static Map<String, String> item(String... pairs) {
        Map<String, String> item = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            item.put(pairs[i], pairs[i + 1]);
        }
        return item;
    }

    /** Runs the main looper until a dialog other than previous shows. */
    private static AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
        // Allows up to 200 rounds of 50 ms, about 10 seconds, for a reply that arrives on another
        // thread. Passing the previous dialog skips it, because getLatestDialog keeps returning
        // the last dialog until a newer one appears.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(50);
        }
        // Fails the test if nothing new showed within the time allowed.
        throw new AssertionError("no dialog");
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView in which AlertDialog shows its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The dialog hands a button click to its listener through a Handler message, so the
        // listener runs only once the looper goes idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeName(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.et)).setText(name);
    }

    @Test
    public void addProductScreenOpensWithItsFieldsAndAsksForStorage() {
        ImageStoreUpdateActivity activity = launch(screen());
        assertEquals("ADD PRODUCT", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_description).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv)).getDrawable());
        Spinner shipping = activity.findViewById(R.id.sp_shipping);
        assertEquals("Yes", shipping.getAdapter().getItem(0));
        assertEquals("No", shipping.getAdapter().getItem(1));
        Spinner hour = activity.findViewById(R.id.sp_hour);
        // 24 hours labelled "1" to "24", not 0 to 23; the minutes spinner likewise runs up to
        // "60".
        assertEquals(24, hour.getCount());
        assertEquals("1", hour.getAdapter().getItem(0));
        assertEquals("24", hour.getAdapter().getItem(23));
        Spinner minute = activity.findViewById(R.id.sp_minute);
        assertEquals(60, minute.getCount());
        assertEquals("60", minute.getAdapter().getItem(59));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void headerBarTakesTheCompanyColourOrRed() {
        ImageStoreUpdateActivity activity = launch(screen());
        // With no stored ThemeBackground, the header falls back to color_red_1.
        assertEquals(ContextCompat.getColor(app, R.color.color_red_1), ((ColorDrawable) activity.findViewById(R.id.rl_top).getBackground()).getColor());

        // commit writes the preference synchronously, so the next launch reads it. "#3F51B5"
        // parses with full alpha, which gives 0xFF3F51B5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ThemeBackground", "#3F51B5").commit();
        activity = launch(screen());
        assertEquals(0xFF3F51B5, ((ColorDrawable) activity.findViewById(R.id.rl_top).getBackground()).getColor());
    }

    @Test
    public void addCategoryScreenHidesTheDescription() {
        // A true FromCategory extra switches the screen to category mode, which drops the
        // description field.
        ImageStoreUpdateActivity activity = launch(extra("FromCategory", true));
        assertEquals("ADD CATEGORY", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_description).getVisibility());
    }

    @Test
    public void existingCategoryAndProductAreFilledIn() {
        // For an existing item, the name fills both the field and the title, and the delete button
        // appears.
        ImageStoreUpdateActivity activity = launch(extra("categoryDetail", new AllCategory.AllCategory_Item("4", "Drinks", null)));
        assertEquals("Drinks", ((EditText) activity.findViewById(R.id.et)).getText().toString());
        assertEquals("Drinks", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete).getVisibility());

        activity = launch(extra("productDetail", new AllProduct.AllProduct_Item("9", "Pizza", "Cheese", null)));
        assertEquals("Pizza", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Cheese", ((EditText) activity.findViewById(R.id.et_description)).getText().toString());
        // A null image still leaves some drawable in the image view.
        assertNotNull(((ImageView) activity.findViewById(R.id.iv)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void choosingAnImageShowsThePickedPicture() throws Exception {
        ImageStoreUpdateActivity activity = launchGranted(screen());
        Intent chooser = pickImage(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the inner pick intent in EXTRA_INTENT, and that intent must ask for
        // any image type.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv)).getDrawable();
        assertEquals(4, shown.getBitmap().getWidth());
        assertEquals(3, shown.getBitmap().getHeight());
    }

    @Test
    public void optionBlocksAndRowsAreAddedAndRemovedOneByOne() {
        ImageStoreUpdateActivity activity = launch(screen());
        LinearLayout options = activity.findViewById(R.id.ll_optionView);
        activity.findViewById(R.id.btn_addOption).performClick();
        activity.findViewById(R.id.btn_addOption).performClick();
        // Each click adds one block, and each block's spinner offers 7 choices.
        assertEquals(2, options.getChildCount());
        View block = options.getChildAt(0);
        assertEquals(7, ((Spinner) block.findViewById(R.id.sp)).getCount());

        block.findViewById(R.id.btn_add).performClick();
        block.findViewById(R.id.btn_add).performClick();
        LinearLayout rows = block.findViewById(R.id.ll_optionOption);
        // Keeping the second row and checking that it moves to index 0 proves the delete button
        // removes its own row, not the last one.
        View second = rows.getChildAt(1);
        rows.getChildAt(0).findViewById(R.id.btn_deleteOptionOption).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals(second, rows.getChildAt(0));

        View other = options.getChildAt(1);
        // The same check for whole blocks: deleting the first block leaves the second one in
        // place.
        block.findViewById(R.id.btn_deleteOption).performClick();
        assertEquals(1, options.getChildCount());
        assertEquals(other, options.getChildAt(0));
    }

    @Test
    public void backClosesTheScreen() {
        ImageStoreUpdateActivity activity = launch(screen());
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheScreenOnOk() throws Exception {
        ImageStoreUpdateActivity activity = launch(screen());
        // The result is delivered directly with request code 1 and a denial. The OK press on the
        // resulting dialog must close the screen.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = awaitDialog(null);
        assertEquals("Please allow permission", message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        activity = launch(screen());
        // Empty arrays are the shape Android uses for a request that was cancelled, and the screen
        // treats this as a refusal. The first dialog is passed as previous because it is still the
        // latest one.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        press(awaitDialog(dialog), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addingAProductUploadsItWithTheImage() throws Exception {
        ImageStoreUpdateActivity activity = launchGranted(screen());
        // The image is picked before the upload so that the request carries an image part.
        pickImage(activity);
        typeName(activity, "Pizza");
        ((EditText) activity.findViewById(R.id.et_description)).setText("Cheese");
        activity.findViewById(R.id.btn_update).performClick();

        AlertDialog dialog = awaitDialog(null);
        assertEquals("Product added successfully", message(dialog));
        // The key is "1" because a fresh server numbers new items from 1.
        Map<String, String> stored = server.products.get("1");
        assertEquals("Pizza", stored.get("name"));
        assertEquals("1", stored.get("category_id"));
        assertEquals("Cheese", stored.get("description"));
        // The stored image starts with the JPEG start marker bytes FF D8, so the upload is JPEG
        // data and not the PNG file that was picked.
        assertTrue(stored.get("image").startsWith("\u00ff\u00d8"));
        // The progress bar must be hidden again once the reply has been handled.
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Pressing OK on the success dialog closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void updatingACategoryChangesItOnTheServer() throws Exception {
        // The category is seeded first because the server answers an update of an unknown id with
        // an error.
        server.categories.put("7", item("id", "7", "name", "Drinks"));
        ImageStoreUpdateActivity activity = launch(extra("categoryDetail", new AllCategory.AllCategory_Item("7", "Drinks", null)));
        typeName(activity, "Cold drinks");
        activity.findViewById(R.id.btn_update).performClick();

        assertEquals("Category updated successfully", message(awaitDialog(null)));
        assertEquals("Cold drinks", server.categories.get("7").get("name"));
    }

    @Test
    public void deletingAProductAsksFirstThenMovesItToTrash() throws Exception {
        server.products.put("3", item("id", "3", "name", "Pizza"));
        ImageStoreUpdateActivity activity = launch(extra("productDetail", new AllProduct.AllProduct_Item("3", "Pizza", "", null)));
        activity.findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = awaitDialog(null);
        assertEquals("Are you sure to delete this product?", message(confirm));
        // Cancel must neither send a removal nor close the screen.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server.products.containsKey("3"));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_delete).performClick();
        confirm = awaitDialog(confirm);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The first confirmation is passed as previous so the helper waits for the server's reply
        // dialog rather than returning the confirmation.
        AlertDialog result = awaitDialog(confirm);
        assertEquals("Product moved to trash successfully", message(result));
        assertFalse(server.products.containsKey("3"));
        press(result, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent back = shadowOf(activity).getResultIntent();
        // The result intent tells the caller the product went to the trash and which id it had.
        assertTrue(back.getBooleanExtra("IsTrash", false));
        assertEquals("3", back.getStringExtra("ProductID"));
    }

    @Test
    public void refusalsAndFailuresAreShown() throws Exception {
        ImageStoreUpdateActivity activity = launch(screen());
        // Update with an empty name must show a refusal and keep the screen open.
        activity.findViewById(R.id.btn_update).performClick();
        AlertDialog refused = awaitDialog(null);
        assertEquals("Please enter a name", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        // Once the server is stopped the connection fails with status 0. ShangAPI then passes the
        // throwable on, and the screen's message starts with "\nThrowable==>".
        server.stop();
        typeName(activity, "Pizza");
        activity.findViewById(R.id.btn_update).performClick();
        assertTrue(message(awaitDialog(refused)).startsWith("\nThrowable==>"));
    }

    @Test
    public void noConnectionSendsNothing() {
        // A null active network makes Obj_InternetConnection.isConnected return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ImageStoreUpdateActivity activity = launch(screen());
        typeName(activity, "Pizza");
        activity.findViewById(R.id.btn_update).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // The looper is idled so that any request the screen might have queued would run before
        // the server is checked for being empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.products.isEmpty());
    }
}

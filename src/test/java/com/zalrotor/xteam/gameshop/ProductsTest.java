/*
 * Checks ProductsActivity: loading the product list from the server into a table, ticking rows,
 * sending the photo with the ticked names and the PhotoContainer data, and the dialog for each way
 * a send or the list load fails. The server from ShopTest serves the three names A, B and C, so a
 * loaded table has three rows.
 */
package com.zalrotor.xteam.gameshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest extends ShopTest {
    /**
     * Shared singleton; the tests set its photo, date and position directly instead of going
     * through the camera.
     */
    private PhotoContainer pc = PhotoContainer.getInstance();

    private TableLayout table(ProductsActivity activity) throws Exception {
        TableLayout table = (TableLayout) activity.findViewById(R.id.products_table);
        // Waits for the list request to answer and fill the table, so rows are not clicked before
        // they exist.
        await(() -> table.getChildCount() == 3);
        return table;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's click handler and whatever it posts, so the handler's effects can be
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tickedProductsAreSentWithThePhoto() throws Exception {
        register("anna", "segreta");
        // Logging in makes PhotoContainer's user "1", which the upload carries. The started intent
        // is consumed so that a later awaitStarted finds the next one.
        awaitStarted(login("anna", "segreta"));
        File photo = folder.newFile("foto.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        pc.setPhoto(photo);
        pc.setDate("2026-12-16");
        pc.setPosition("Via Roma 1");
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        TableLayout table = table(activity);
        assertEquals("C", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(1)).getText().toString());
        // Clicking a row ticks its checkbox; rows 0 and 1 are A and B.
        table.getChildAt(0).performClick();
        table.getChildAt(1).performClick();
        assertTrue(((CheckBox) ((TableRow) table.getChildAt(1)).getChildAt(0)).isChecked());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        AlertDialog sent = awaitDialog();
        assertEquals("Foto inviata", shadowOf(sent).getTitle());
        Map<String, String> upload = server.uploads.get(0);
        // Each ticked name is followed by " - ", so A and B give "A - B - ".
        assertEquals("A - B - ", upload.get("products"));
        assertEquals("1", upload.get("user"));
        assertEquals("2026-12-16", upload.get("date"));
        assertEquals("Via Roma 1", upload.get("position"));
        // The server keeps the received file, and its bytes are compared with what was written.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(upload.get("photo")).toPath()));
        ok(sent);
        // Confirming the success dialog clears the date and returns to login.
        assertNull(pc.getDate());
        assertEquals(LoginActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        // that user's photo is in: a new login is refused
        login("anna", "segreta");
        // The server now holds a photo for this user, so this second login is refused.
        assertEquals("Foto già inviata", shadowOf(awaitDialog()).getTitle());
    }

    @Test
    public void refusedSendsShowTheirErrorAndEnableSendAgain() throws Exception {
        // With no photo set, the send after a product is ticked fails with the support message
        // below.
        pc.setPhoto(null);
        pc.setPhotoURL(null);
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        TableLayout table = table(activity);
        RoboMenuItem send = new RoboMenuItem(R.id.action_send);
        activity.onOptionsItemSelected(send);
        AlertDialog none = awaitDialog();
        assertEquals("Seleziona almeno un prodotto GameShop", shadowOf(none).getMessage());
        // Send stays disabled while the dialog is open and is enabled again after OK.
        assertFalse(send.isEnabled());
        ok(none);
        assertTrue(send.isEnabled());

        table.getChildAt(0).performClick();
        activity.onOptionsItemSelected(send);
        assertEquals("Riscontrato un problema nell'invio della foto. Contattare il supporto tecnico.", shadowOf(awaitDialog()).getMessage());

        // an empty photo reaches the server, which refuses it
        pc.setPhoto(folder.newFile("vuota.png"));
        activity.onOptionsItemSelected(send);
        AlertDialog failed = awaitDialog();
        assertEquals(activity.getString(R.string.send_failed), shadowOf(failed).getMessage());
        assertTrue(server.uploads.isEmpty());
        ok(failed);
        assertTrue(send.isEnabled());
    }

    @Test
    public void aListThatCannotBeLoadedShowsAnError() throws Exception {
        // With the server stopped, the list request fails; this shows an error and closes the
        // loading dialog.
        server.stop();
        Robolectric.buildActivity(ProductsActivity.class).setup();
        AlertDialog error = awaitDialog();
        assertEquals("Non è stato possibile scaricare la lista prodotti. Si prega di riprovare.", shadowOf(error).getMessage());
        // the loading dialog, shown first, is closed
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }
}

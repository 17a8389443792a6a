/*
 * Lets the user pick products from a list supplied by the server, then uploads the photo and
 * details stored in the shared PhotoContainer. onCreate sets up two loading dialogs and calls
 * getProducts, whose asynchronous GET fills a list of names that createTable turns into rows of a
 * checkbox and a label. A checkbox listener keeps productsCount in step with the ticked rows, and
 * the send menu item proceeds only while that count is above zero. Sending joins the ticked labels
 * into one string and posts it with the container's fields as a multipart request. On success it
 * shows the server's message, resets the container and opens LoginActivity.
 */
package com.zalrotor.xteam.gameshop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsActivity extends AppCompatActivity {
    /**
     * Shared singleton; its products field is overwritten here just before each upload.
     */
    private PhotoContainer pc;
    private Set<String> productsChecked;
    /**
     * Number of currently ticked checkboxes, changed only by the checkbox listener. The send
     * action refuses to upload while it is zero.
     */
    private int productsCount;
    /**
     * Length of the last product list response.
     */
    private int numberOfProducts;
    private ProductsActivity activity;
    private TableLayout productsTable;
    //progress
    private ProgressShow pv;
    private View progressView;
    private View productsView;
    /**
     * Shown during the product list download.
     */
    private SimpleArcDialog mDialogDown;
    /**
     * Shown during the photo upload.
     */
    private SimpleArcDialog mDialogUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        productsCount= 0;
        numberOfProducts= 0;
        activity= this;
        pc= PhotoContainer.getInstance();
        mDialogDown = new SimpleArcDialog(activity);
        mDialogUp = new SimpleArcDialog(activity);
        ArcConfiguration configDown = new ArcConfiguration(activity);
        configDown.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        configDown.setText("Caricamento lista prodotti disponibili...");
        ArcConfiguration configUp = new ArcConfiguration(activity);
        configUp.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        configUp.setText("Invio foto...");
        mDialogDown.setConfiguration(configDown);
        mDialogUp.setConfiguration(configUp);
        productsTable= (TableLayout) findViewById(R.id.products_table);

        progressView= findViewById(R.id.location_progress);
        productsView= findViewById(R.id.products_view);
        pv= new ProgressShow(activity, progressView,productsView);
        getProducts();
    }

    /**
     * Starts the download and returns at once. AsyncHttpClient delivers the callbacks later on the
     * main thread, where the list is filled and the table is built.
     */
    private void getProducts(){
        mDialogDown.show();
        final List<String> productsList= new ArrayList<String>();
        AsyncHttpClient client= new AsyncHttpClient();
        client.get(getResources().getString(R.string.server_url)+"prodotti/getlist", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.i("PRODOTTI: RESPONSE",response.toString());
                numberOfProducts= response.length();
                for(int i=0; i<numberOfProducts;++i){

                    try {
                        // Each array element must look like {"Prodotto":{"nome":...}}. An element
                        // that does not is logged and left out, and the rest are still read.
                        productsList.add(response.getJSONObject(i).getJSONObject("Prodotto").getString("nome"));
                    }
                    catch (JSONException e){
                        Log.e("PRODOTTI", "unexpected json exception", e);
                    }
                    finally {
                        mDialogDown.hide();
                    }
                }
                mDialogDown.hide();
                // Builds one row per gathered name, in response order.
                createTable(productsList);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                mDialogDown.hide();
                new AlertDialog.Builder(activity)
                        .setTitle("Errore")
                        .setMessage("Non è stato possibile scaricare la lista prodotti. Si prega di riprovare.")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).show();
                Log.e("products", String.valueOf(errorResponse), throwable);
            }
            // The JSONObject and raw-string failure variants both pass null to the JSONArray
            // variant, so every failure shows the same alert. String.valueOf there keeps the null
            // from throwing.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONArray) null);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONArray) null);
            }
        });
        createTable(productsList);

    }

    /**
     * Appends one row per name. The checkbox must be child 0 and the label child 1, because the
     * row click handler and the send loop read them by those indexes. Layout weights give the
     * checkbox 10% of the width and the label 90%.
     */
    private void createTable(List<String> productsList){
        for(String prod : productsList){
            TableRow tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            tr.setClickable(true);
            TextView text = new TextView(this);
            text.setText(prod);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setLayoutParams(new TableRow.LayoutParams( 0, TableRow.LayoutParams.MATCH_PARENT, 0.9f));
            CheckBox cb= new CheckBox(this);
            cb.setLayoutParams(new TableRow.LayoutParams( 0, TableRow.LayoutParams.MATCH_PARENT, 0.1f));
            cb.setClickable(true);
            cb.setChecked(false);
            tr.addView(cb);
            tr.addView(text);
            // Keeps productsCount equal to the number of ticked boxes. The listener fires only
            // when the state actually changes, so setting the same value again does not count
            // twice.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.setChecked(isChecked);
                    if(isChecked){
                        productsCount++;
                    }
                    else{
                        productsCount--;
                    }

                }
            });
            // Tapping anywhere on the row flips its checkbox, which fires the listener above, so
            // the count stays in step.
            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TableRow t= (TableRow) v;
                    CheckBox checkbox= (CheckBox) t.getChildAt(0);
                    boolean check= checkbox.isChecked();
                    checkbox.setChecked(!check);
                }
            });
            productsTable.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_products, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Captured by the dialog handlers so that each failure path can re-enable the button.
        final MenuItem sendButton= item;
        if (item.getItemId() == R.id.action_send){
            // Disabled to stop repeated sends while one is pending. Every error alert re-enables
            // it on OK, while the success path leaves it disabled and moves on to LoginActivity.
            sendButton.setEnabled(false);
            Log.i("PRODOTTI SELEZIONATI", String.valueOf(productsCount));
            if(productsCount>0) {
                mDialogUp.show();
                String serializedProducts= "";
                // Walks the table's children; the instanceof check skips any child that is not a
                // TableRow.
                final int childCount= productsTable.getChildCount();
                for(int i=0; i<childCount;i++){
                    View view=productsTable.getChildAt(i);
                    if (view instanceof TableRow) {
                        TableRow row = (TableRow) view;
                        CheckBox cb= (CheckBox) row.getChildAt(0);
                        TextView txt= (TextView) row.getChildAt(1);

                        if(cb.isChecked()){
                            // Example: ticking "A" and "C" among rows A, B and C gives "A - C - ",
                            // with a trailing separator.
                            serializedProducts += String.valueOf(txt.getText()) + " - ";
                        }
                    }
                }
                pc.setProducts(serializedProducts);
                try {
                    RequestParams params = new RequestParams();
                    params.put("user", pc.getUser());
                    params.put("position", pc.getPosition());
                    // A date already in the container is sent as it is. Otherwise today's date is
                    // formatted as a four-digit year, month and day joined by hyphens.
                    if (pc.getDate() != null) {
                        params.put("date", pc.getDate());
                    } else {
                        Calendar c = Calendar.getInstance();
                        System.out.println("Current time => " + c.getTime());

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        String formattedDate = df.format(c.getTime());
                        params.put("date", formattedDate);
                    }
                    params.put("products", pc.getProducts());
                    // Photo source order: the container's File if it exists on disk, otherwise a
                    // File built from photoURL when that is non-empty. With neither,
                    // FileNotFoundException jumps to the catch below and no request is sent.
                    // RequestParams.put with a File also throws that exception when the file is
                    // missing.
                    if (pc.getPhoto() != null && pc.getPhoto().exists()) {
                        params.put("photo", pc.getPhoto());
                    } else if (pc.getPhotoURL() != null && pc.getPhotoURL().length() > 0) {
                        File temp = new File(pc.getPhotoURL());
                        params.put("photo", temp);
                    }else{
                        throw new FileNotFoundException();
                    }
                    params.put("deviceInfo", pc.getDeviceInfo());
                    String url = getResources().getString(R.string.server_url) + "vetrina/uploadimg";
                    Log.i("deviceInfo",pc.getDeviceInfo());
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(url, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                            try {
                                Log.i("SUCCESS: UPLOAD",responseBody.toString());
                                // delete file just uploaded to server
                                File file = pc.getPhoto();
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                                // The dialog is hidden before the JSON is read, so a response
                                // missing returnMsg or returnTitle still closes it. The
                                // JSONException is then only logged, no alert appears, and the
                                // send button stays disabled.
                                mDialogUp.hide();
                                String msg= responseBody.getString("returnMsg");
                                final String title= responseBody.getString("returnTitle");
                                new AlertDialog.Builder(activity)
                                        .setTitle(title)
                                        .setMessage(msg)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();

                                                // The activity is left only after the user
                                                // acknowledges the server's message.
                                                updatingApp();
                                            }
                                        }).show();
                            }catch(JSONException e){
                                Log.e("UPLOAD SUCCESS ERROR: ",e.getLocalizedMessage());
                            }
                        }
                        // Called for an HTTP error with a JSON body or with no body at all. The
                        // alert re-enables the send button so the user can retry.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseBody){
                            Log.e("ERROR UPLOAD CODE", String.valueOf(statusCode));
                            Log.e("ERROR UPLOAD", "errore:", error);
                            mDialogUp.hide();
                            new AlertDialog.Builder(activity)
                                    .setTitle("Errore")
                                    .setMessage(R.string.send_failed)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            sendButton.setEnabled(true);
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                        // Used when the error body is not JSON; recovery is the same as above.
                        @Override
                        public void onFailure(int statusCode, Header[] header, String err, Throwable th){

                            Log.e("ERROR UPLOAD CODE", String.valueOf(statusCode));
                            Log.e("ERROR UPLOAD", err, th);
                            mDialogUp.hide();
                            new AlertDialog.Builder(activity)
                                    .setTitle("Errore")
                                    .setMessage(R.string.send_failed)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            sendButton.setEnabled(true);
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                    });
                }catch (FileNotFoundException e1){
                    Log.e("upload: photo not found", e1.toString());
                    mDialogUp.hide();
                    new AlertDialog.Builder(activity)
                            .setTitle("Errore")
                            .setMessage("Riscontrato un problema nell'invio della foto. Contattare il supporto tecnico.")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    sendButton.setEnabled(true);
                                    dialog.cancel();
                                }
                            }).show();
                }
            }
            else{
                // Nothing is ticked, so no request is made and the button is re-enabled when the
                // alert is dismissed.
                new AlertDialog.Builder(activity)
                        .setTitle("Errore")
                        .setMessage("Seleziona almeno un prodotto GameShop")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendButton.setEnabled(true);
                                dialog.cancel();
                            }
                        }).show();
            }
            // Consumes the send item; any other item goes to the default handling.
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the shared container for the next submission and opens LoginActivity; this activity
     * is not finished here.
     */
    private void updatingApp(){
        pc.resetData();
        Intent end= new Intent(activity,LoginActivity.class);
        startActivity(end);
    }
}

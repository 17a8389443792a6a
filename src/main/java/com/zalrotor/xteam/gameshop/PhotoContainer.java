/*
 * Holds, in one process-wide instance, the data gathered for a photo submission: user, position,
 * date, device info, the product list, and the photo as either a File or a path string.
 * ProductsActivity reads these fields to build the upload and clears them afterwards.
 */
package com.zalrotor.xteam.gameshop;

import android.util.Log;

import java.io.File;

public class PhotoContainer {
    private String user;
    private String position;
    private File photo;
    private String date;
    private String deviceInfo;
    private String products;
    private String photoURL;
    // make Singleton from the class
    private static final PhotoContainer pcInstance = new PhotoContainer();
    public static PhotoContainer getInstance() {
        return pcInstance;
    }
    // sets and gets methods
    public String getUser() {
        return user;
    }
    public void setUser(String val) {
        user = val;
    }
    public String getDate() {
        return date;
    }
    public void setDate(String val) {
        date = val;
    }
    public String getPosition() {
        return position;
    }
    public void setPosition(String val) {
        position = val;
    }
    public File getPhoto() {
        return photo;
    }
    public void setPhoto(File val) {
        photo = val;
    }
    public String getPhotoURL() {
        return photoURL;
    }
    public void setPhotoURL(String val) {
        photoURL = val;
    }
    public String getProducts() {
        return products;
    }
    public void setProducts(String products) {
        this.products = products;
    }
    public String getDeviceInfo() {
        return deviceInfo;
    }
    public void setDeviceInfo(String info) {
        deviceInfo = info;
    }
    /**
     * Called after a successful upload. User and device info become empty strings; date, photo,
     * position and products become null; photoURL keeps its value.
     */
    public void resetData() {
        Log.i("RESETTED DATA","RESET");
        setUser("");
        setDate(null);
        setPhoto(null);
        setPosition(null);
        setProducts(null);
        setDeviceInfo("");
    }
}

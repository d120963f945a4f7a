/*
 * Wraps one Activity to check and request Android runtime permissions. Each check method reports
 * whether a permission is granted now. Each request method either shows a toast, when the platform
 * says a rationale should be shown, or opens the system request dialog with a request code. The
 * answer comes back to that activity's permission-result callback with the same code, so callers
 * normally check first, request only if the check fails, and match the code in the callback.
 */
package com.ixreVio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MarshMallowPermission {

    /**
     * These request codes are passed to requestPermissions and returned with the result, so each
     * value must stay distinct to tell requests apart.
     */
    public static final int ACCESS_FINE_PERMISSON = 5;
    public static final int RECORD_PERMISSION_REQUEST_CODE = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    public static final int GET_ACCOUNTS_PERMISSON = 4;
    /**
     * Despite its name, this code is used for the combined four-permission request in
     * requestPermissionForPhoneState.
     */
    public static final int READ_PHONE_STATE = 6;
    /**
     * Used by requestPermissionForReadContact; because it is private, only this class can name it.
     */
    private static final int READ_CONTACTS = 7;

    /**
     * Used as the context for checks, the host for request dialogs and the parent for toasts.
     */
    Activity activity;
    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each check method returns true only when the permission is currently granted, and does not
     * prompt the user.
     */
    public boolean checkPermissionForRecord(){
        int result = ContextCompat.checkSelfPermission(activity, RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForPhoneState(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission
                .READ_PHONE_STATE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForReadContact(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission
                .READ_CONTACTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    public boolean checkPermissionForExternalStorage(){
        int result = ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForCamera(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForGplusLogin(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForAccessFine(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the user has denied the permission before, only a toast is shown and no dialog opens, so
     * nothing reaches the result callback on that path.
     */
    public void requestPermissionForRecord(){

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, RECORD_AUDIO)) {
            Toast.makeText(activity, "Microphone permission needed for recording. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{RECORD_AUDIO},RECORD_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Returns true only when the dialog is launched. The four rationale checks are tested in order
     * (record, accounts, phone state, contacts), and the first that matches shows its toast and
     * makes the method return false.
     */
    public boolean requestPermissionForPhoneState(){

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, RECORD_AUDIO)) {
            Toast.makeText(activity, "Microphone permission needed for recording. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,  Manifest.permission.GET_ACCOUNTS)) {
            Toast.makeText(activity, "Account permission needed for InApp Purchase. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,  Manifest.permission.READ_PHONE_STATE)) {
            Toast.makeText(activity, "PhoneState permission needed for check the state of mobile. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,  Manifest.permission.READ_CONTACTS)) {
            Toast.makeText(activity, "Read Contact permission needed for fetch contacts. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            // A single dialog covers all four permissions, and each grant or denial comes back in
            // one result under code 6.
            ActivityCompat.requestPermissions(activity, new String[]{RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,Manifest.permission.READ_CONTACTS},READ_PHONE_STATE);
            return true;
        }
        return false;
    }

    public void requestPermissionForReadContact(){

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
            Toast.makeText(activity, "Read Contact permission needed for fetch contacts. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            // The result returns with the private code 7 (READ_CONTACTS).
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},READ_CONTACTS);
        }
    }
    public void requestPermissionForExternalStorage(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(activity, "External Storage permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            // The result returns with code 2 (EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE).
            ActivityCompat.requestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE},EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    public void requestPermissionForCamera(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            Toast.makeText(activity, "Camera permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            // The result returns with code 3 (CAMERA_PERMISSION_REQUEST_CODE).
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    public void requestPermissionForGPlus(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
            Toast.makeText(activity, "G+ permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            // The result returns with code 4 (GET_ACCOUNTS_PERMISSON).
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS},GET_ACCOUNTS_PERMISSON);
        }
    }

    public void requestPermissionForAccessFine() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(activity, "GPS permission allows us to access location data. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            // The result returns with code 5 (ACCESS_FINE_PERMISSON), checked by the activity's
            // permission-result callback.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},ACCESS_FINE_PERMISSON);
        }
    }

}

package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Диалог выбора папки
 */
public class FolderChooserDialog extends DialogFragment {

    // The callback used to indicate the user is done filling in the folder.
    public interface FolderCallback {
        void onFolderSelection(FolderChooserDialog dialog, Uri folder);
        void onFolderChooserDismissed(FolderChooserDialog dialog);
    }

    private FolderCallback callback;
    private String initialPath;
    private int chooseResId = android.R.string.ok, cancelResId = android.R.string.cancel;
    private String tag;

    private static final int REQUEST_CODE = 12345;

    /*
    if context is from folder choosen, function convert from content:/... to normal physical path
     */
    public static String getNativePath(Context context, Uri uri) {
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            return null;

        String treeDocId = DocumentsContract.getTreeDocumentId(uri);
        // A tree document id with no colon leaves extraPath empty, so the result ends in "/".
        String[] split = treeDocId.split(":");
        String pathOnStorage = split[0];
        String extraPath = "";

        if (split.length>1){
            extraPath = split[1];
        }

        //It can look like: /storage/self/primary/Download
        //or /mnt/sdcard/something.txt
        if ("primary".equalsIgnoreCase(pathOnStorage)) {
            return Environment.getExternalStorageDirectory() + "/" + extraPath;
        } else {
            if("home".equalsIgnoreCase(pathOnStorage)){
                return Environment.getExternalStorageDirectory() + "/Documents/" + extraPath;
            } else {
                //can return paths which not exist, but App will not crash
                return "/storage/" + pathOnStorage + "/" + extraPath;
            }

        }
    }

    /**
     * The flag is saved so that a recreated dialog does not open the system picker a second time.
     */
    private static final String CHOOSER_FILELIST_PICKER_LAUNCHED_KEY = "pickerLaunched";

    private boolean pickerLaunched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pickerLaunched = savedInstanceState.getBoolean(CHOOSER_FILELIST_PICKER_LAUNCHED_KEY, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CHOOSER_FILELIST_PICKER_LAUNCHED_KEY, pickerLaunched);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is the only callback source; attaching to anything else fails straight
        // away.
        if (context instanceof FolderCallback) {
            callback = (FolderCallback) context;
        } else {
            throw new RuntimeException("Host activity must implement FolderCallback");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The picker is launched once per dialog; later onStart calls, such as returning from the
        // picker, skip it.
        if (!pickerLaunched && isAdded()) {
            pickerLaunched = true;
            launchFolderPicker();
        }
    }

    public boolean launchFolderPicker(){

        // Starting an activity for result from a fragment that is not added would throw, so false
        // is returned instead.
        if (!isAdded()){
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // The persistable flag lets takePersistableUriPermission keep access to the folder after a
        // restart.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        startActivityForResult(intent, REQUEST_CODE);

        return true;
    }

    /*
    TreeUri, for example:
    content://com.android.externalstorage.documents/tree/4107-1CF3%3A
    */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_CODE) { //file manager
            if (resultCode == Activity.RESULT_OK && resultData != null) {

                // The result data contains a URI for the document or directory that
                // the user selected.
                Uri uri = resultData.getData();

                // Perform operations on the document using its URI.
                requireActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (callback != null)
                    callback.onFolderSelection(this, uri);
            } else {
                if (callback != null)
                    callback.onFolderChooserDismissed(this);
            }

            // The dialog has no UI of its own beyond the picker, so it dismisses itself whatever
            // the outcome.
            this.dismiss();
        }
    }

    public static class Builder {

        private final Context context;
        private FragmentManager fragmentManager;
        private String initialPath;
        private int chooseResId;
        private int cancelResId;
        private String tag;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * The initial directory to display.
         */
        @SuppressWarnings("unused")
        public Builder initialPath(@Nullable String initialPath) {
            this.initialPath = initialPath;
            return this;
        }

        /**
         * Sets the label and click listener for the confirmation button.
         */
        @SuppressWarnings("unused")
        public Builder chooseButton(@StringRes int buttonRes) {
            this.chooseResId = buttonRes;
            return this;
        }

        /**
         * Sets the label for the Cancel button.
         */
        @SuppressWarnings("unused")
        public Builder cancelButton(@StringRes int buttonRes) {
            this.cancelResId = buttonRes;
            return this;
        }

        /**
         * Sets the dialog tag for later being able to retrieve the DialogFragment if it still exists.
         */
        @SuppressWarnings("unused")
        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Shows the folder chooser dialog on the UI thread.
         * <p>
         * Only use this method if calling from the UI thread.
         *
         * @param fragmentManager The fragment manager against which a {@link FolderChooserDialog} will be shown.
         */
        public FolderChooserDialog show(@NonNull FragmentManager fragmentManager) {

            // Builder fields that were never set stay 0 and override the default ok and cancel
            // resource ids.
            FolderChooserDialog dialog = new FolderChooserDialog();

            dialog.initialPath = initialPath;
            dialog.chooseResId = chooseResId;
            dialog.cancelResId = cancelResId;
            dialog.tag = tag;
            // The instance is retained so the callback state and the pickerLaunched flag outlive
            // configuration changes.
            dialog.setRetainInstance(true);

            dialog.show(fragmentManager, tag);

            return dialog;
        }
    }
}

/*
 * Settings screen for scheduled and manual backups: it lets the user pick backup weekdays, choose
 * Dropbox or a local folder as the destination, link or unlink a Dropbox account, and start
 * backups and restores. All settings live in the inherited manager field. Weekday checkboxes are
 * loaded in initView and saved back only in onPause, while the destination is saved as soon as the
 * radio choice changes. Cloud features first check the cloud purchase and show a purchase dialog
 * when it is missing. Restores from a Dropbox file and from a local .mwtad file follow the same
 * steps: read the imported text, copy the current database file, remove all data, parse the text,
 * and re-import the copy if parsing fails.
 */
package com.drarodex.myworktime.settings;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.drarodex.myworktime.BaseDropboxActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.utils.dropbox.DownloadFileTask;
import com.drarodex.myworktime.utils.dropbox.DropboxClientFactory;
import com.drarodex.myworktime.utils.dropbox.DropboxFactoryHelper;
import com.drarodex.myworktime.utils.dropbox.ListFolderTask;
import com.drarodex.myworktime.view.SimpleListDialog;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropBox extends BaseDropboxActivity implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult; a match with RESULT_OK flips the link button to
     * the unlink label, and any other code is passed to the superclass.
     */
    static final int REQUEST_LINK_TO_DBX = 88;
    private TextView backUpDateTv;
    private CheckBox mondayCb;
    private CheckBox tuedayCb;
    private RadioButton backupDropboxRb;
    private RadioButton backupLocalRb;
    private Button linkDbBtn;
    private Button btnLocalDirectory;
    private ProgressDialog progressDialog;
    private CheckBox thusdayCb;
    private CheckBox fridayCb;
    private CheckBox satdayCb;
    private CheckBox sundayCb;
    private CheckBox weddayCb;

    /**
     * Without the cloud purchase it only shows the purchase dialog. With it and no stored token,
     * it starts the Dropbox PKCE OAuth flow. With a token already present it does nothing. The
     * view argument is never read, which is why onError below can pass null.
     */
    public void onClickLinkToDropbox(View view) {
        if (!manager.isPurchasedItem3_CLOUD()) {
            showInAppDialog();
        } else if (!hasToken()) {
            // The client identifier string and an OkHttp3 requestor built on the library's default
            // client make up the request configuration for the auth flow.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("My Worktime/1.08"). //
                    withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            // Asks only for permission to read and write file contents, which is all that listing,
            // downloading and uploading backups needs.
            List<String> scope = Arrays.asList("files.content.read", "files.content.write");
            Auth.startOAuth2PKCE(this, getString(R.string.dropbox_key), config, scope);
        }
    }

    /**
     * The positive button labelled "later" only closes the dialog; the negative button opens
     * PurchaseActivity, so the purchase screen is reached through the negative slot.
     */
    private void showInAppDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.PRODUCT_INAPP_HEADER3));
        builder.setMessage(getString(R.string.PRODUCT_INAPP_MESSAGE3));
        builder.setPositiveButton(getString(R.string.LATER), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.TAKE_ME_THERE), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(DropBox.this, PurchaseActivity.class));
            }
        });
        builder.show();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LINK_TO_DBX) {
            if (resultCode == Activity.RESULT_OK) {
                linkDbBtn.setText(getString(R.string.unlinkDropbox));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackBtnClicked(View view) {
        onBackPressed();
    }

    /**
     * The layout must be set before initView, because every findViewById there resolves against
     * it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_share);
        initView();
    }

    private void initView() {
        backUpDateTv = findViewById(R.id.backupDateTv);
        linkDbBtn = findViewById(R.id.linkDropBotBtn);
        btnLocalDirectory = findViewById(R.id.btn_set_local_directory);
        mondayCb = findViewById(R.id.mondayCheck);
        tuedayCb = findViewById(R.id.tuesdayCheck);
        weddayCb = findViewById(R.id.wednesdayCheck);
        thusdayCb = findViewById(R.id.thursdayCheck);
        fridayCb = findViewById(R.id.fridayCheck);
        satdayCb = findViewById(R.id.saturdayCheck);
        sundayCb = findViewById(R.id.sundayCheck);
        backupDropboxRb = findViewById(R.id.rb_destination_dropbox);
        backupLocalRb = findViewById(R.id.rb_destination_local);
        // Index 0 is Monday through index 6 for Sunday, in the same order onPause passes the
        // checkbox states back to setBackUpScheduleDate; the array needs at least seven entries.
        boolean[] dates = manager.getBackUpSchedulesBool();
        mondayCb.setChecked(dates[0]);
        tuedayCb.setChecked(dates[1]);
        weddayCb.setChecked(dates[2]);
        thusdayCb.setChecked(dates[3]);
        fridayCb.setChecked(dates[4]);
        satdayCb.setChecked(dates[5]);
        sundayCb.setChecked(dates[6]);
        long time = manager.getLastBackup();
        // -1 marks that no backup has been made yet, so the label reads "never" instead of
        // formatting a timestamp.
        if (time == -1) {
            backUpDateTv.setText(getString(R.string.never));
        } else {
            String selectedDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(time));
            // The date part follows the locale's short style, and the time part depends on the
            // time style setting: style 1 gives 24-hour text such as 14:05:09, and any other value
            // gives 12-hour text with a marker, such as 02:05:09 PM.
            String format = PreferenceManager.getInstance(this).getTimeStyle() == 1 //
                    ? "HH:mm:ss" : "hh:mm:ss aa";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            String strDate = sdf.format(new Date(time));
            String date = selectedDate + " " + strDate;
            backUpDateTv.setText(date);
        }
        if (hasToken()) {
            linkDbBtn.setText(getString(R.string.unlinkDropbox));
        } else {
            linkDbBtn.setText(getString(R.string.linkDropbox));
        }
        // One button serves both actions, and it checks the token at click time: with a token it
        // unlinks, otherwise it goes through the full link flow including the purchase check.
        linkDbBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (hasToken()) {
                    unLinkDropBox();
                } else {
                    onClickLinkToDropbox(view);
                }
            }
        });
        // 0 = Dropbox, 1 = local directory
        if (manager.getDataBackUpDestination() == 0) {
            backupDropboxRb.setChecked(true);
        } else {
            backupLocalRb.setChecked(true);
        }
        ((RadioGroup) findViewById(R.id.rg_backup_destination)) //
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    // Any checked id other than the Dropbox button is stored as 1, the local
                    // destination.
                    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.rb_destination_dropbox) {
                            manager.setDataBackUpDestination(0);
                        } else {
                            manager.setDataBackUpDestination(1);
                        }
                    }
                });
        findViewById(R.id.btn_set_local_directory).setOnClickListener(this);
        findViewById(R.id.btn_list_restore_local_folder).setOnClickListener(this);
        // The stored path is shown with the primary external storage prefix removed and a leading
        // slash, for example /storage/emulated/0/Backups shows as /Backups; DirectoryDialog uses
        // the same rule when a folder is chosen.
        if (!TextUtils.isEmpty(manager.getLocalDirectory())) {
            File folder = new File(manager.getLocalDirectory());
            btnLocalDirectory.setText("/" + folder.getPath().replace("/storage/emulated/0/", ""));
        }
    }

    /**
     * The label is reset before the inherited unlink runs, so the button reads "link" right away.
     */
    private void unLinkDropBox() {
        linkDbBtn.setText(getString(R.string.linkDropbox));
        unlink();
    }

    /**
     * A weekday box that is ticked while Dropbox is the destination and no token exists is
     * unticked again after the complaint. With the local destination any day can be ticked. The
     * change is only stored in onPause.
     */
    public void onDropBoxScheduleCbClicked(View view) {
        CheckBox checkBox = (CheckBox) view;
        // Handle clicks for checkBox
        if (!hasToken() && backupDropboxRb.isChecked()) {
            complain();
            checkBox.setChecked(false);
        }
    }

    /**
     * The purchase check comes first, then the stored destination decides the path: Dropbox needs
     * a token, and the local destination needs a saved directory. Both tasks also receive the
     * backup date label.
     */
    public void onCreateBackBtnClicked(View view) {
        if (!manager.isPurchasedItem3_CLOUD()) {
            showInAppDialog();
        } else {
            if (manager.getDataBackUpDestination() == 0) {
                if (hasToken()) {
                    new CreateDropBoxBackup(this, DropboxClientFactory.getClient(), true, backUpDateTv).execute();
                } else {
                    complain();
                }
            } else {
                if (TextUtils.isEmpty(manager.getLocalDirectory())) {
                    complainLocalDirectory();
                } else {
                    new CreateLocalBackupTask(DropBox.this, true, backUpDateTv).execute();
                }
            }
        }
    }

    /**
     * Each call replaces the field with a new dialog, so dismissProgressDialog can only close the
     * most recent one.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only a token is required here. The list dialog opens at once over an empty list that it
     * shares with the listing callback, which fills the list and then tells the dialog to refresh.
     */
    public void onRestoreBackupBtnClicked(View view) {
        if (!hasToken()) {
            complain();
            return;
        }
        showProgressDialog();

        ArrayList<String> fileNames = new ArrayList<>();
        List<FileMetadata> fileMetadatas = new ArrayList<>();

        final SimpleListDialog activityList = new SimpleListDialog(this, fileNames, getString(R.string.backupListTile));
        activityList.show();
        activityList.setItemClickedListener(new SimpleListDialog.ItemClickeListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match between the two lists because the callback appends to both
                // together and only for file entries; folders are skipped in both.
                FileMetadata item = fileMetadatas.get(position);
                restoreData(item);
            }
        });
        // Lists the /Backup_Android/ folder of the linked account; the callbacks then run the UI
        // updates shown here.
        new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {
            @Override public void onDataLoaded(ListFolderResult result) {
                fileNames.clear();
                dismissProgressDialog();
                for (Metadata metadata : result.getEntries()) {
                    if (metadata instanceof FileMetadata) {
                        fileNames.add(metadata.getName());
                        fileMetadatas.add((FileMetadata) metadata);
                    }
                }
                activityList.nofityDatasetChanged();
            }

            // Any listing failure closes the spinner, refreshes the list, reports an expired
            // session and calls the link flow again.
            @Override public void onError(Exception e) {
                dismissProgressDialog();
                activityList.nofityDatasetChanged();
                Log.e("Drobox", "Failed to list folder.", e);
                Toast.makeText(DropBox.this, "Session expired, please login again.", Toast.LENGTH_SHORT).show();
                onClickLinkToDropbox(null);
            }
        }).execute("/Backup_Android/");
    }

    @Override protected void onPause() {
        // Weekday choices are stored only here, so they are saved whenever the screen leaves the
        // foreground. The application is then asked to reload its database.
        manager.setBackUpScheduleDate(mondayCb.isChecked(), tuedayCb.isChecked(), weddayCb.isChecked(),
                thusdayCb.isChecked(), fridayCb.isChecked(), satdayCb.isChecked(), sundayCb.isChecked());
        MyOvertimeApplication.get().reloadDataBase();
        super.onPause();
    }

    @Override protected void onResume() {
        // The inherited view field is set before super.onResume(), so it already holds the root
        // layout when the base class resume code runs.
        view = findViewById(R.id.rootlinear);
        super.onResume();
        if (hasToken()) {
            linkDbBtn.setText(getString(R.string.unlinkDropbox));
            // The link label is refreshed on each resume, because returning from the browser OAuth
            // flow does not go through onActivityResult here.
            DropboxFactoryHelper.dropBoxCheckOnResume(this);
        } else {
            linkDbBtn.setText(getString(R.string.linkDropbox));
        }
    }

    /**
     * Shown whenever a Dropbox action needs a token and none is stored.
     */
    public void complain() {
        Builder builder = new Builder(this);
        builder.setMessage(getString(R.string.dropBoxComplain));
        builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Shown when a local backup or local restore is asked for before any directory is saved.
     */
    public void complainLocalDirectory() {
        Builder builder = new Builder(this);
        builder.setMessage(getString(R.string.local_directory_complain));
        builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Shared listener for the two local folder buttons. The directory button only reacts when the
     * purchase is missing. The restore button checks for a saved directory before it checks the
     * purchase.
     */
    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_set_local_directory) {
            if (!manager.isPurchasedItem3_CLOUD()) {
                showInAppDialog();
            }
        } else if (id == R.id.btn_list_restore_local_folder) {
            if (TextUtils.isEmpty(manager.getLocalDirectory())) {
                complainLocalDirectory();
            } else if (!manager.isPurchasedItem3_CLOUD()) {
                showInAppDialog();
            } else {
                showLocalBackFiles();
            }
        }
    }

    /**
     * The spinner and the empty list dialog appear in onPreExecute. The directory is scanned on a
     * background thread, and the dialog refreshes in onPostExecute on the main thread once names
     * is filled.
     */
    private void showLocalBackFiles() {
        new AsyncTask<Void, Void, Void>() {
            final ArrayList<String> names = new ArrayList<>();
            SimpleListDialog activityList;

            @Override protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
                activityList = new SimpleListDialog(DropBox.this, names, getString(R.string.device));
                activityList.show();
                activityList.setItemClickedListener(new SimpleListDialog.ItemClickeListener() {
                    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        new LocaleFileRestoreTask(DropBox.this, names.get(position)).execute();
                    }
                });
            }

            @Override protected Void doInBackground(Void... voids) {
                // Only the top level of the saved directory is scanned, and only plain files whose
                // names end in .mwtad are listed, in the order listFiles returns them.
                File dd = new File(manager.getLocalDirectory());
                File[] files = dd.listFiles();
                // the directory may no longer exist or be unreadable
                if (files == null) {
                    return null;
                }
                for (File file : files) {
                    if (file.isFile()) {
                        if (file.getName().endsWith(".mwtad"))
                            names.add(file.getName());
                    }
                }
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                dismissProgressDialog();
                activityList.nofityDatasetChanged();
            }
        }.execute();
    }

    /**
     * Restores the database from one .mwtad file in the saved local directory and reports the
     * outcome with a toast. The result is true only when the file exists, the safety copy succeeds
     * and parsing succeeds; every other path, including any caught exception, returns false.
     */
    private class LocaleFileRestoreTask extends AsyncTask<Void, Integer, Boolean> {
        private Context context;
        private final ProgressDialog dialog;
        private String fileName;

        public LocaleFileRestoreTask(Context context, String fileName) {
            this.context = context;
            dialog = new ProgressDialog(context);
            this.fileName = fileName;
        }

        @Override protected Boolean doInBackground(Void... voids) {
            File file = new File(manager.getLocalDirectory() + "/" + fileName);
            if (file.exists()) {
                try {
                    // The file is read before anything is removed, so a missing or unreadable file
                    // leaves the current data untouched.
                    String serializedImportedData = convertStreamToString(new FileInputStream(file));
                    DataBase db = new DataBase(DropBox.this);
                    String backup = createDbBackup();
                    // If the safety copy fails, it returns before removeAllData, because without
                    // the copy a failed parse could not be undone.
                    if (backup == null) {
                        return false;
                    }
                    db.open();
                    db.removeAllData();
                    boolean isSuccess = new DataBackupUtil(DropBox.this).parseData(serializedImportedData);
                    if (!isSuccess) {
                        // On a failed parse the copied database file is imported again, and the
                        // task then falls through to return false.
                        restoreDb(backup, db);
                    } else {
                        return isSuccess;
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            dialog.dismiss();
            if (!isSuccess) {
                Util.showShortToast(context.getString(R.string.parsing_error), context);
            } else {
                Util.showShortToast(context.getString(R.string.data_restored), context);
            }
        }
    }

    /**
     * Folder picker for the local backup destination. It starts at the saved directory, or at
     * external storage when none is saved. Tapping a folder moves into it, Back moves up, and OK
     * saves the absolute path and updates the button label.
     */
    private class DirectoryDialog extends DialogFragment implements AdapterView.OnItemClickListener {

        private File selectedDirectory;
        private DirectoryAdapter adapter;

        public DirectoryDialog() {
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(R.layout.dialog_directory_chooser, container, false);
            ListView listView = view.findViewById(R.id.list_view_directory);
            selectedDirectory = TextUtils.isEmpty(manager.getLocalDirectory()) //
                    ? Environment.getExternalStorageDirectory() : new File(manager.getLocalDirectory());
            ArrayList<File> list = getFolderList(selectedDirectory);
            adapter = new DirectoryAdapter(list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(view.findViewById(R.id.empty_directory_tv));
            view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                manager.setLocalDirectory(selectedDirectory.getAbsolutePath());
                btnLocalDirectory.setText("/" + selectedDirectory.getPath().replace("/storage/emulated/0/", ""));
                dismiss();
            });
            view.findViewById(R.id.cancelBtn).setOnClickListener(v -> {
                dismiss();
            });
            view.findViewById(R.id.backBtn).setOnClickListener(v -> {
                // Back does nothing at the external storage root, so going up stops there when
                // browsing started inside it.
                if (!selectedDirectory.equals(Environment.getExternalStorageDirectory())) {
                    selectedDirectory = selectedDirectory.getParentFile();
                    ArrayList<File> list1 = getFolderList(selectedDirectory);
                    adapter.setData(list1);
                    adapter.notifyDataSetChanged();
                }
            });
            view.findViewById(R.id.btn_create_directory).setOnClickListener(v -> {
                Builder builder = new Builder(DropBox.this);
                final EditText input = new EditText(DropBox.this);
                builder.setView(input);

                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        String folderName = input.getText().toString().trim();
                        // The name is trimmed and one level is created with mkdir. An empty name
                        // resolves to the current folder, which already exists, so mkdir returns
                        // false and the list stays as it is. The list only reloads when creation
                        // succeeds.
                        File newFolder = new File(selectedDirectory.getAbsolutePath() + "/" + folderName);
                        boolean result = newFolder.mkdir();
                        if (result) {
                            ArrayList<File> list12 = getFolderList(selectedDirectory);
                            adapter.setData(list12);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setNegativeButton(R.string.CANCEL, (dialogInterface, i) -> dialogInterface.cancel());
                builder.show();
            });
            return view;
        }

        /**
         * Returns only subdirectories, sorted by name without regard to case, so "apps" comes
         * before "Backup". A null listing, such as an unreadable folder, gives an empty list.
         */
        private ArrayList<File> getFolderList(File folder) {
            File[] folders = folder.listFiles();
            ArrayList<File> list = new ArrayList<>();
            if (folders != null) {
                for (File file : folders) {
                    if (file.isDirectory()) {
                        list.add(file);
                    }
                }
            }
            Collections.sort(list, new Comparator<File>() {
                @Override public int compare(File o1, File o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            return list;
        }

        /**
         * Tapping a folder makes it the current selection and shows its subfolders at once; OK
         * saves whichever folder is current.
         */
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedDirectory = (File) adapter.getItem(position);
            ArrayList<File> list = getFolderList(selectedDirectory);
            adapter.setData(list);
            adapter.notifyDataSetChanged();
        }

        /**
         * Holds the current folder list. setData only swaps the reference, so callers must call
         * notifyDataSetChanged afterwards, as every caller here does.
         */
        private class DirectoryAdapter extends BaseAdapter {

            private ArrayList<File> files = new ArrayList<>();

            public DirectoryAdapter(ArrayList<File> files) {
                this.files = files;
            }

            public void setData(ArrayList<File> files) {
                this.files = files;
            }

            @Override public int getCount() {
                return files.size();
            }

            @Override public Object getItem(int position) {
                return files.get(position);
            }

            /**
             * Every row reports id 0; rows are reached by position through getItem.
             */
            @Override public long getItemId(int position) {
                return 0;
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only its text is replaced, so the layout is
                // inflated only when there is no view to reuse.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()) //
                            .inflate(R.layout.directory_list_item, parent, false);
                }
                TextView name = convertView.findViewById(android.R.id.text1);
                File file = (File) getItem(position);
                name.setText(file.getName());
                return convertView;
            }
        }
    }

    private void showDirectory() {
        new DirectoryDialog().show(getSupportFragmentManager(), "folderDialog");
    }

    /**
     * Downloads the chosen Dropbox file, then restores it in the completion callback with the same
     * copy, remove, parse and re-import steps as the local restore. An empty file leaves the
     * database untouched and is reported as a parsing error. A failed copy throws, is caught, and
     * also ends as a parsing error.
     */
    private void restoreData(final FileMetadata fileMetadata) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.show();
        new DownloadFileTask(DropboxClientFactory.getClient(), new DownloadFileTask.Callback() {
            @Override public void onDownloadComplete(File result) {
                boolean isSuccess = false;
                try {
                    String serializedExportedData = FileUtil.getStringFromFile(result);
                    if (serializedExportedData.length() > 0) {
                        DataBase db = new DataBase(DropBox.this);
                        String backup = createDbBackup();
                        if (backup == null) {
                            throw new IOException("The database could not be copied");
                        }
                        db.open();
                        db.removeAllData();
                        isSuccess = new DataBackupUtil(DropBox.this).parseData(serializedExportedData);
                        if (!isSuccess) {
                            restoreDb(backup, db);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
                if (!isSuccess) {
                    Util.showShortToast(getString(R.string.parsing_error), DropBox.this);
                } else {
                    Util.showShortToast(getString(R.string.data_restored), DropBox.this);
                }
            }

            @Override public void onError(Exception e) {
                dialog.dismiss();
                Toast.makeText(DropBox.this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        }).execute(fileMetadata);
    }

    /**
     * The database is opened and closed so that no connection is open when importDatabase runs
     * with the copied file's path.
     */
    private void restoreDb(String backup, DataBase db) throws IOException {
        // Close db
        db.open();
        db.close();
        // database import
        db.importDatabase(backup);
    }

    /**
     * Make a backup in case the import goes wrong; null when the copy fails.
     */
    private String createDbBackup() {
        // The current database file is copied under a fixed name in files/exported_db, and each
        // call uses that same path. The absolute path is returned for restoreDb; any IOException
        // returns null.
        File currentDB = getDatabasePath("com.drarodex.myworktime.database");
        File dbBackupDir = new File(getFilesDir(), "exported_db");
        if (!dbBackupDir.exists()) {
            dbBackupDir.mkdirs();
        }
        File backupDB = new File(dbBackupDir, "hello" + ".mwtad");
        try {
            backupDB.createNewFile();
            Util.copyFile(currentDB, backupDB);
        } catch (IOException e) {
            return null;
        }
        return backupDB.getAbsolutePath();
    }

    /**
     * Reads the whole stream line by line and ends each line with "\n", so "a\r\nb" becomes
     * "a\nb\n". It decodes with the platform default charset and closes the reader when the end is
     * reached.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}

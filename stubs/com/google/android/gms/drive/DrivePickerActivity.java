// Stand-in for Google Play services (no Play services app can run here): replaces the Play
// services file picker screens. To create a file it asks for a title in the drive's root folder;
// to open one it lists the drive's files, newest first. Its result carries the DriveId under
// "response_drive_id".
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DrivePickerActivity extends Activity {
    private static final String EXTRA_CREATE = "create";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MIME_TYPE = "mimeType";

    private File mRoot;

    /** With metadata the picker creates a file, without it the picker opens one. */
    static IntentSender getIntentSender(Context context, MetadataChangeSet metadata) {
        Intent intent = new Intent(context, DrivePickerActivity.class)
                .putExtra(EXTRA_CREATE, metadata != null);
        if (metadata != null) {
            intent.putExtra(EXTRA_TITLE, metadata.getTitle());
            intent.putExtra(EXTRA_MIME_TYPE, metadata.getMimeType());
        }
        return PendingIntent.getActivity(context, metadata != null ? 1 : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = Drive.root(this);
        if (getIntent().getBooleanExtra(EXTRA_CREATE, false)) {
            showCreate();
        }
        else {
            showOpen();
        }
    }

    /** The default title is a timestamp with the extension of the MIME type, if it has one. */
    private void showCreate() {
        setTitle("Save to Drive");
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null) {
            title = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(getIntent().getStringExtra(EXTRA_MIME_TYPE));
            if (extension != null) {
                title += "." + extension;
            }
        }
        final EditText titleView = new EditText(this);
        titleView.setSingleLine();
        titleView.setText(title);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = titleView.getText().toString().trim();
                if (name.length() > 0) {
                    // Only a title is asked for, so the new file always goes to the drive's root
                    // folder and nothing is written yet; the Play services picker lets the user
                    // pick the folder and creates the file itself.
                    finishWith(new DriveId(name));
                }
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleView);
        layout.addView(ok);
        setContentView(layout);
    }

    private void showOpen() {
        setTitle("Open from Drive");
        final List<String> paths = new ArrayList<String>();
        // Files in every subfolder are listed in one flat list, with no MIME filter, while the
        // Play services picker browses folder by folder.
        addFiles(mRoot, new DriveId(""), paths);
        Collections.sort(paths, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                long age = new File(mRoot, a).lastModified() - new File(mRoot, b).lastModified();
                return age > 0 ? -1 : age < 0 ? 1 : 0;
            }
        });
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finishWith(new DriveId(paths.get(position)));
            }
        });
        setContentView(list);
    }

    private void addFiles(File folder, DriveId folderId, List<String> paths) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                DriveId id = folderId.child(file.getName());
                if (file.isDirectory()) {
                    addFiles(file, id, paths);
                }
                else {
                    paths.add(id.mPath);
                }
            }
        }
    }

    private void finishWith(DriveId driveId) {
        setResult(RESULT_OK, new Intent().putExtra("response_drive_id", driveId));
        finish();
    }
}

/*
 * Shows a PDF from app-private storage in a single-page, continuous-scroll reader, with an up
 * button that closes the screen. onCreate reads a relative path from the FILE_PATH intent extra
 * and opens the document on a worker thread. Only if opening succeeds does it post the viewer
 * setup back to the main thread. The document is kept in a field so onDestroy can close it, and
 * onDestroy also removes the keyboard lifecycle callbacks that onCreate registered.
 */
package com.ralbevik;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.utils.keyboard.SystemUiController;
import com.bririzo.core.utils.keyboard.callback.ViewAutoMoveCallback;
import com.bririzo.ui.reader.CPDFReaderView;

import java.io.File;

public class PDFActivity extends AppCompatActivity {

    /**
     * Carries work from the loading thread back to the main thread, where the reader view may be
     * touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CPDFDocument document;

    private static void configureViewer(CPDFReaderView reader, CPDFDocument document) {

        reader.setDoublePageMode(false);
        reader.setContinueMode(true);
        reader.setPDFDocument(document);

    }

    /**
     * Runs on the worker thread started by onCreate, and filePath is resolved against the app's
     * private files directory, so it must be relative to it. A password error leads to one retry
     * with a fixed password. Any other failure, or a failed retry, is only logged, and the reader
     * stays empty.
     */
    private void openDocument(String filePath, CPDFDocument document, CPDFReaderView reader) {
        String fullFilePath = new File(getFilesDir(), filePath).getAbsolutePath();
        CPDFDocument.PDFDocumentError status = document.open(fullFilePath);

        if (status == CPDFDocument.PDFDocumentError.PDFDocumentErrorPassword) {
            status = document.open(fullFilePath, "password");
        }

        if (status == CPDFDocument.PDFDocumentError.PDFDocumentErrorSuccess) {
            mainHandler.post(() -> configureViewer(reader, document));
        } else {
            Log.i("ERROR", "failed to open document");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("RalbeVik Viewer");
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("FILE_PATH");

        CPDFReaderView reader = findViewById(R.id.reader_view);
        // The keyboard's height reaches the reader through these while this activity is shown.
        getApplication().registerActivityLifecycleCallbacks(SystemUiController.getInstance().getLifecycleCallbacks());
        ViewCompat.setWindowInsetsAnimationCallback(getWindow().getDecorView(),
                new ViewAutoMoveCallback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE, reader));

        document = new CPDFDocument(this);

        new Thread(() -> openDocument(filePath, document, reader)).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the application would keep holding
        // these callbacks after this activity is gone.
        getApplication().unregisterActivityLifecycleCallbacks(SystemUiController.getInstance().getLifecycleCallbacks());
        document.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow arrives as android.R.id.home and simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

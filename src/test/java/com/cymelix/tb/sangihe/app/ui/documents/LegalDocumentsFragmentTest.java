/*
 * Exercises the legal document list from display to saved file. It hosts the fragment and waits
 * until every stored document is listed, lays the list out, and matches the first row to its store
 * record by title. It then checks the displayed size against the stored file bytes and taps
 * download. Finally it waits for the download counter to rise by one and finds the saved file
 * through MediaStore under Downloads.
 */
package com.cymelix.tb.sangihe.app.ui.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.InputStream;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LegalDocumentsFragmentTest extends AppTest {

    @Test
    public void downloadSavesTheFileUnderDownloadsAndIsCounted() throws Exception {
        loginAs("7103010101950011");
        FragmentActivity a = host(new LegalDocumentsFragment());
        RecyclerView list = a.findViewById(R.id.rv_documents);
        waitFor(() -> list.getAdapter().getItemCount() == server().store.all("legal_documents").size());
        // Exact measure specs give the list a fixed 1000 by 3000 pixel area, so the first row is
        // created and bound before it is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);

        View row = list.getChildAt(0);
        JsonObject document = server().store.where("legal_documents", "title",
                ((TextView) row.findViewById(R.id.tv_title)).getText().toString()).get(0);
        byte[] stored = server().store.file(Store.str(document, "file_path"));
        // The size label is expected to show the raw byte count followed by " B".
        assertEquals(stored.length + " B", ((TextView) row.findViewById(R.id.tv_file_size)).getText().toString());
        int downloads = (int) Store.num(document, "download_count");

        row.findViewById(R.id.btn_download).performClick();
        // The download runs asynchronously, so the test waits until the record reports exactly one
        // more download than before the click.
        waitFor(() -> Store.num(document, "download_count") == downloads + 1);

        // Every non-alphanumeric character of the title becomes an underscore and runs of
        // underscores collapse to one. For example, "UU No. 1" turns into "UU_No__1" and then
        // "UU_No_1".
        String name = "CYMELIX_TB_" + Store.str(document, "type") + "_"
                + Store.str(document, "title").replaceAll("[^a-zA-Z0-9]", "_").replaceAll("_+", "_")
                + "_" + Store.str(document, "year") + ".pdf";
        ContentResolver resolver = context().getContentResolver();
        // The file is looked up in Downloads by display name, and its content is read back to
        // confirm the saved bytes equal the server's stored file.
        try (Cursor c = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH},
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[] {name}, null)) {
            assertTrue("saved under Downloads", c.moveToFirst());
            assertEquals(Environment.DIRECTORY_DOWNLOADS, c.getString(1));
            Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
            try (InputStream in = resolver.openInputStream(uri)) {
                assertArrayEquals(stored, in.readAllBytes());
            }
        }
    }
}

/*
 * Tests the account's postcard pictures screen against the server: the receiver account posts six
 * postcards with pictures, and the server's own picture list is fetched for comparison. One
 * activity instance per path covers three paths: a tap returns a picture and finishes, a delete
 * asks for confirmation before removing, and "new" goes through a chooser and then CropActivity
 * before finishing with the cropped path. open waits until the list is laid out and holds the
 * expected count, and press then clicks a view inside a bound row.
 */
package com.dalnolin.postcard._main.postcard_images;

import static com.dalnolin.postcard._main.write.Cards.body;
import static com.dalnolin.postcard._main.write.Cards.click;
import static com.dalnolin.postcard._main.write.Cards.join;
import static com.dalnolin.postcard._main.write.Cards.laidOut;
import static com.dalnolin.postcard._main.write.Cards.login;
import static com.dalnolin.postcard._main.write.Cards.text;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.crop.CropActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postcard_images.model.PostcardImage;
import com.dalnolin.postcard._main.write.Cards;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The account's postcard pictures (PostcardImagesActivity) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PostcardImagesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private PostcardImagesActivity open(int count) {
        PostcardImagesActivity a = Robolectric.buildActivity(PostcardImagesActivity.class).setup().get();
        // Waiting for both layout and count means press can find bound holders and every page has
        // loaded.
        until(() -> laidOut(a.mList) && a.mAdapter.getDataCount() == count);
        return a;
    }

    private static void press(PostcardImagesActivity a, int position, int id) {
        laidOut(a.mList);
        // Returns null and fails if the position has no bound view, which is why laidOut runs
        // first.
        a.mList.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    @Test
    public void picturesPageAndATapReturnsOneADeleteAsksAndNewGoesThroughCrop() throws Exception {
        String lang = Cards.lang();
        join(1, 1, "US", lang);
        UserSettings me = login(join(2, 2, "KR", "ko"));
        for (int i = 0; i < 6; i++) {                             // six postcards that carried own pictures
            text(ServiceFactory.call().sendPostcard(me.akey, "{\"text\":\"Look at this " + i + "\",\"img\":true,\"tcount\":1,\"lang\":\"" + lang + "\"}"));
        }
        // The server's list gives the order row 0 is compared against, and its size confirms the
        // delete below.
        List<PostcardImage> mine = body(ServiceFactory.call().getPostcardImages(me.akey, "", "0", "10"));

        PostcardImagesActivity pick = open(6);                     // 5, then 1 older
        press(pick, 0, R.id.layout_postcard);
        // A tap on a row finishes the screen straight away with code 33 and the first picture's
        // pic as "data".
        assertTrue(pick.isFinishing());
        assertEquals(33, shadowOf(pick).getResultCode());
        assertEquals(mine.get(0).getPic(), shadowOf(pick).getResultIntent().getStringExtra("data"));

        // A new instance is needed because the previous one has finished.
        PostcardImagesActivity delete = open(6);
        press(delete, 1, R.id.iv_delete);
        click(R.id.btn_cancel);
        // Cancelling the confirmation leaves all six rows.
        assertEquals(6, delete.mAdapter.getDataCount());
        press(delete, 1, R.id.iv_delete);
        click(R.id.btn_ok);
        until(() -> delete.mAdapter.getDataCount() == 5);
        // The delete reaches the server as well, so its list also holds 5 pictures.
        assertEquals(5, body(ServiceFactory.call().getPostcardImages(me.akey, "", "0", "10")).size());

        // A real 100x60 PNG is written so that the chooser result points to an existing file.
        File file = new File(app.getFilesDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PostcardImagesActivity add = open(5);
        add.btn_new.performClick();                               // the picker stand-in
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The file Uri is handed back as the chooser's data; the activity passes its path to
        // CropActivity as "data".
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadowOf(add).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // resultType tells CropActivity which kind of crop to do, here CROP_POSTCARD.
        assertEquals(CropActivity.CROP_POSTCARD, crop.getIntExtra("resultType", -1));
        assertEquals(file.getPath(), crop.getStringExtra("data"));
        // Crop result code 15 with a path makes the activity finish with code 34 and the same
        // path, unchanged.
        shadowOf(add).receiveResult(crop, 15, new Intent().putExtra("data", "/cropped.jpg"));
        until(add::isFinishing);
        assertEquals(34, shadowOf(add).getResultCode());
        assertEquals("/cropped.jpg", shadowOf(add).getResultIntent().getStringExtra("data"));
    }
}

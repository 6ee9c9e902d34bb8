/*
 * Runs PostboxActivity under Robolectric against the server the Cards helpers call. Each test
 * creates accounts, has one send cards to the other, logs in the receiver, builds the activity,
 * and polls with until while the lists load. The helpers find pager fragments by their "type"
 * argument and reach the PostboxAdapter behind a RecyclerView. They simulate swipes by calling
 * ItemTouchHelper's callback through reflection, and they drive the floating menu through the rows
 * of its snackbar. Assertions compare the rows shown with what box reports for the "N" and "Y"
 * boxes on the server, and with preferences such as BADGE_COUNT and FILTER_POSTCARD0.
 */
package com.dalnolin.postcard._main.postbox.fragment;

import static com.dalnolin.postcard._main.write.Cards.box;
import static com.dalnolin.postcard._main.write.Cards.click;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.write.Cards.join;
import static com.dalnolin.postcard._main.write.Cards.login;
import static com.dalnolin.postcard._main.write.Cards.send;
import static com.dalnolin.postcard._main.write.Cards.started;
import static com.dalnolin.postcard._main.write.Cards.text;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.network.ServiceFactory;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postbox.PostboxActivity;
import com.dalnolin.postcard._main.postbox.adapter.PostboxAdapter;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.report.ReportWriteActivity;
import com.dalnolin.postcard._main.stamp_select.StampSelectActivity;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard._main.write.Cards;
import com.dalnolin.postcard._main.write.WriteActivity;
import com.dalnolin.postcard.common.custom.SnackbarMenus;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The postbox (inbox, storage, stamps) against the stub server, with cards that other accounts sent. */
@RunWith(RobolectricTestRunner.class)
public class PostboxActivityTest {
    /**
     * The Robolectric application, used as the context for every PreferenceUtil read and write in
     * these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passed to join for the receiving account and to every send, so the cards are written in the
     * receiver's language.
     */
    private final String lang = Cards.lang();

    /** Logs in a new account that received n cards from another one (the newest last); {me, sender}. */
    private UserSettings[] received(int n) {
        // The sends run before login(me), so the receiver is the last account logged in when the
        // activity is built.
        UserSettings me = join(1, 2, "KR", lang);
        UserSettings from = join(2, 3, "BR", "pt");
        // Card i is sent in loop order, so card n-1 is the newest; the list tests expect it at row
        // 0 and card 0 at the last row.
        for (int i = 0; i < n; i++) send(from, "Postcard number " + i + " for you", lang, 1);
        login(me);
        return new UserSettings[]{me, from};
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its fragments exist
     * once this returns.
     */
    private static PostboxActivity open() {
        return Robolectric.buildActivity(PostboxActivity.class).setup().get();
    }

    private static <T> T page(PostboxActivity p, int i) {
        // Because && binds tighter than ||, the predicate means "type argument equals i, or i is 2
        // and the fragment is a StampListFragment", so the stamps page is found by its class. The
        // method returns null when no fragment matches yet, and the unchecked cast only fails at
        // the caller's assignment.
        @SuppressWarnings("unchecked") T f = (T) p.getSupportFragmentManager().getFragments().stream()
                .filter(x -> x.getArguments() != null && x.getArguments().getInt("type", -1) == i
                        || i == 2 && x instanceof StampListFragment).findFirst().orElse(null);
        return f;
    }

    /**
     * A null adapter casts to null, so callers first wait for getAdapter() != null before calling
     * getDataCount on the result.
     */
    private static PostboxAdapter<?> rows(RecyclerView list) {
        return (PostboxAdapter<?>) list.getAdapter();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Laying out first matters because findViewHolderForAdapterPosition returns null for rows
        // that have no bound view.
        Cards.laidOut(list);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Swipes the row as ItemTouchHelper reports a finished swipe. */
    private static void swipe(RecyclerView list, int position, int direction) throws Exception {
        // ItemTouchHelper registers itself as an item decoration when attached, which is how it is
        // found here.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The private mCallback field is read by reflection so that onSwiped runs
                // directly, skipping the drag gesture and running only what a finished swipe
                // triggers.
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                ((ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i))).onSwiped(holder(list, position), direction);
                // The short idle lets the swipe's follow-up UI appear before the caller clicks
                // btn_ok or btn_cancel.
                idle(300);
                return;
            }
        }
        // Reached when the list has no ItemTouchHelper attached, so swiping that list cannot be
        // simulated.
        throw new AssertionError("no swipe helper");
    }

    /** Opens the floating menu's entry (1 filter, 2 bulk) and taps a row of the menu it shows. */
    private static void menu(PostboxListFragment f, int entry, int row) {
        until(() -> !f.mIsLoading);                               // the filter menu waits for the list
        // The first click expands the floating menu; then entry 1 picks btn_fab_menu_1 and any
        // other value picks btn_fab_menu_2.
        f.layout_fab.findViewById(R.id.btn_fab_menu).performClick();
        idle(500);
        f.layout_fab.findViewById(entry == 1 ? R.id.btn_fab_menu_1 : R.id.btn_fab_menu_2).performClick();
        idle(500);
        // The row is looked up in the view of the snackbar held in the static
        // SnackbarMenus.mSnackbar, which is the menu the entry just opened.
        SnackbarMenus.mSnackbar.getView().findViewById(row).performClick();
        idle(500);
    }

    @Test
    public void thePostboxListsReceivedCardsByPagesAndResetsTheBadge() {
        received(7);
        // A nonzero badge is written first, so the final 0 shows that opening the postbox cleared
        // it rather than it never being set.
        PreferenceUtil.write(app, "BADGE_COUNT", 4);
        PostboxActivity p = open();
        PostboxListFragment inbox = page(p, 0);
        // A count of 7 means the older page has arrived too, so rows 0 and 6 then hold the newest
        // and the oldest card.
        until(() -> inbox.mList.getAdapter() != null && Cards.laidOut(inbox.mList) && rows(inbox.mList).getDataCount() == 7);   // 5, then 2 older
        assertEquals("Postcard number 6 for you", rows(inbox.mList).getItem(0).text);
        assertEquals("Postcard number 0 for you", rows(inbox.mList).getItem(6).text);
        // The empty view stays hidden once rows exist; the bulk test checks the opposite case.
        assertEquals(View.GONE, inbox.empty.getVisibility());
        assertEquals(0, (int) PreferenceUtil.readInteger(app, "BADGE_COUNT"));
    }

    @Test
    public void swipesDeleteOrStoreAndTheStorageTabListsWhatIsStored() throws Exception {
        UserSettings me = received(3)[0];
        PostboxActivity p = open();
        PostboxListFragment inbox = page(p, 0);
        until(() -> inbox.mList.getAdapter() != null && rows(inbox.mList).getDataCount() == 3);
        // Both cards are kept so their ids can be checked against the server after row 0 changes
        // under the swipes.
        PostboxMessage first = rows(inbox.mList).getItem(0), second = rows(inbox.mList).getItem(1);

        swipe(inbox.mList, 0, ItemTouchHelper.LEFT);
        click(R.id.btn_cancel);                                   // "no": the card comes back
        assertEquals(3, rows(inbox.mList).getDataCount());
        // The second left swipe is confirmed, so the inbox on the server drops from 3 cards to 2.
        swipe(inbox.mList, 0, ItemTouchHelper.LEFT);
        click(R.id.btn_ok);
        until(() -> box(me, "N").size() == 2);
        // After the delete, row 0 holds the former second card, which is why the storage box "Y"
        // must end up holding second.
        swipe(inbox.mList, 0, ItemTouchHelper.RIGHT);             // to the storage
        until(() -> box(me, "Y").size() == 1);
        assertEquals(second._id, box(me, "Y").get(0)._id);
        // Neither card may remain in "N": first was deleted and second moved to storage.
        assertFalse(box(me, "N").stream().anyMatch(m -> m._id.equals(first._id) || m._id.equals(second._id)));

        ((ViewPager) p.findViewById(R.id.layout_pager)).setCurrentItem(1);
        PostcardListFragment storage = page(p, 1);
        until(() -> storage.mAdapter != null && storage.mAdapter.getDataCount() == 1);
        assertEquals(second._id, storage.mAdapter.getItem(0)._id);
        // A confirmed left swipe in the storage list deletes there too, so "Y" becomes empty.
        swipe(storage.mList, 0, ItemTouchHelper.LEFT);
        click(R.id.btn_ok);
        until(() -> box(me, "Y").isEmpty());
    }

    @Test
    public void theFilterMenuAndTheStampFilterChooseWhatTheInboxShows() {
        UserSettings[] both = received(2);
        // other is a third account with no cards; it only receives a stamp, so the stamp list
        // counts two accounts.
        UserSettings me = both[0], other = join(1, 1, "CA", "fr");
        // With two cards, index 0 is the newest; replying to it leaves one card not replied to.
        PostboxMessage replied = box(me, "N").get(0);
        // A postcard of type 1 carrying a card's _id is a reply to that card, which marks it as
        // replied in the inbox.
        text(ServiceFactory.call().sendPostcard(me.akey, "{\"type\":1,\"_id\":\"" + replied._id + "\",\"text\":\"Thanks\"}"));
        text(ServiceFactory.call().setNoteAction(me.akey, other.uid, "1", "1"));       // a stamp for another account
        // This second stamp goes to the sender of both cards, whom the stamp filter later selects.
        text(ServiceFactory.call().setNoteAction(me.akey, both[1].uid, "1", "1"));
        PostboxActivity p = open();
        PostboxListFragment inbox = page(p, 0);
        until(() -> inbox.mList.getAdapter() != null && rows(inbox.mList).getDataCount() == 2);

        menu(inbox, 1, R.id.menu_2);                              // not replied yet
        until(() -> rows(inbox.mList).getDataCount() == 1);
        assertFalse(rows(inbox.mList).getItem(0).reply);
        // Choosing menu_2 stores filter value 1 under FILTER_POSTCARD0; later mFilterType reads 3
        // for the stamp filter and 0 for all.
        assertEquals(1, (int) PreferenceUtil.readInteger(app, "FILTER_POSTCARD0"));

        menu(inbox, 1, R.id.menu_4);                              // stamped friends: StampSelectActivity
        Intent select = started(p);
        assertEquals(StampSelectActivity.class.getName(), select.getComponent().getClassName());
        // StampSelectActivity is built from the very intent the postbox started, so it receives
        // the extras the postbox passed.
        StampSelectActivity s = Robolectric.buildActivity(StampSelectActivity.class, select).setup().get();
        RecyclerView stamps = s.findViewById(R.id.list);
        until(() -> stamps.getAdapter().getItemCount() == 2);
        // Tapping row 0 finishes with result code 37 and the sender's uid as "tid", so row 0 is
        // the sender rather than other.
        holder(stamps, 0).itemView.findViewById(R.id.layout_frame).performClick();
        assertEquals(37, shadowOf(s).getResultCode());
        assertEquals(both[1].uid, shadowOf(s).getResultIntent().getStringExtra("tid"));
        // The result goes back to the postbox as if returning from the screen; both cards came
        // from that sender, so the filtered count stays 2 with mFilterType 3.
        shadowOf(p).receiveResult(select, 37, shadowOf(s).getResultIntent());
        until(() -> rows(inbox.mList).getDataCount() == 2 && inbox.mFilterType == 3);

        menu(inbox, 1, R.id.menu_1);                              // all again
        until(() -> inbox.mFilterType == 0 && rows(inbox.mList).getDataCount() == 2);

        // tv_count shows the number of stamped accounts over SETTING_STAMP_MAX, so 2 stamps with a
        // maximum of 20 read "2 / 20".
        PreferenceUtil.write(app, "SETTING_STAMP_MAX", 20);       // the stamps tab: the two stamped accounts
        ((ViewPager) p.findViewById(R.id.layout_pager)).setCurrentItem(2);
        StampListFragment mine = page(p, 2);
        until(() -> mine.mAdapter != null && mine.mAdapter.getDataCount() == 2);
        assertEquals("2 / 20", mine.tv_count.getText().toString());
    }

    @Test
    public void theBulkMenuReadsAndDeletesAll() {
        UserSettings me = received(3)[0];
        PostboxActivity p = open();
        PostboxListFragment inbox = page(p, 0);
        until(() -> inbox.mList.getAdapter() != null && rows(inbox.mList).getDataCount() == 3);

        menu(inbox, 2, R.id.menu_1);                              // read all
        click(R.id.btn_ok);
        // Confirming "read all" marks every card in "N" as read on the server.
        until(() -> box(me, "N").stream().allMatch(m -> m.read));
        // A card from a new account arrives unread, so the next step has both read and unread
        // cards to separate.
        send(join(2, 2, "US", "en"), "One more postcard, not read yet", lang, 1);
        menu(inbox, 2, R.id.menu_2);                              // delete the read ones
        click(R.id.btn_ok);
        // After deleting the read cards, only unread ones remain, here just the new card.
        until(() -> box(me, "N").stream().noneMatch(m -> m.read));
        menu(inbox, 2, R.id.menu_3);                              // delete all
        click(R.id.btn_ok);
        // Deleting all empties both the server box and the adapter, and the empty view then shows.
        until(() -> box(me, "N").isEmpty() && rows(inbox.mList).getDataCount() == 0);
        assertEquals(View.VISIBLE, inbox.empty.getVisibility());
    }

    @Test
    public void aCardFlipsToBeReadTranslatesAndOpensItsScreens() {
        UserSettings[] both = received(1);
        // Written before the activity opens, so the translation below targets "de" and its result
        // starts with "[de]".
        PreferenceUtil.write(app, "SETTING_LANGUAGE", "de");
        PostboxActivity p = open();
        PostboxListFragment inbox = page(p, 0);
        until(() -> inbox.mList.getAdapter() != null && rows(inbox.mList).getDataCount() == 1);
        RecyclerView.ViewHolder h = holder(inbox.mList, 0);
        TextView text = h.itemView.findViewById(R.id.tv_text);
        // The row text is "from. ", the sender's nickname, a newline, then the card text.
        assertEquals("from. " + rows(inbox.mList).getItem(0).from_nick + "\nPostcard number 0 for you", text.getText().toString());

        // performLongClick returns true because the long click is consumed, and it starts
        // ViewerActivity.
        assertTrue(h.itemView.findViewById(R.id.layout_postcard).performLongClick());    // the picture, full size
        assertEquals(ViewerActivity.class.getName(), started(p).getComponent().getClassName());
        // A plain click flips the card, and the server then marks it as read.
        h.itemView.findViewById(R.id.layout_postcard).performClick();                    // flip: read
        until(() -> box(both[0], "N").get(0).read);

        h = holder(inbox.mList, 0);
        h.itemView.findViewById(R.id.btn_translation).performClick();                    // TranslateHelper
        TextView shown = h.itemView.findViewById(R.id.tv_text);
        // The translated text keeps the same prefix and ends with the target language in brackets
        // before the card text.
        until(() -> shown.getText().toString().endsWith("[de] Postcard number 0 for you"));
        // A second press toggles back, so the text ends with the original card text again.
        h.itemView.findViewById(R.id.btn_translation).performClick();                    // back to the text
        assertTrue(shown.getText().toString().endsWith("\nPostcard number 0 for you"));

        h.itemView.findViewById(R.id.btn_reply).performClick();
        Intent reply = started(p);
        assertEquals(WriteActivity.class.getName(), reply.getComponent().getClassName());
        // The reply intent carries the card as a PostboxMessage under "to"; its from is the
        // sender's uid.
        assertEquals(both[1].uid, ((PostboxMessage) reply.getSerializableExtra("to")).from);
        h.itemView.findViewById(R.id.iv_profile).performClick();
        Intent profile = started(p);
        assertEquals(ProfileViewerActivity.class.getName(), profile.getComponent().getClassName());
        String id = rows(inbox.mList).getItem(0)._id;
        h.itemView.findViewById(R.id.btn_report).performClick();
        Intent report = started(p);
        assertEquals(ReportWriteActivity.class.getName(), report.getComponent().getClassName());
        // Result code 8 with the card's id as "tid" removes the row at once; the count is checked
        // without until, so the removal happens inside receiveResult.
        shadowOf(p).receiveResult(report, 8, new Intent().putExtra("tid", id));     // reported: the card goes
        assertEquals(0, rows(inbox.mList).getDataCount());
    }
}

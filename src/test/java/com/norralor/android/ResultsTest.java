/*
 * Drives the results, claim and past-winners screens reached from HomeActivity, signing in seeded
 * users and checking the screens against direct API calls with the same token. Results are opened
 * from home's check button; the claim form is reached from Ada's won prompt or the results claim
 * button. The claim form's local checks are read from dialogs after idling the main looper, and
 * backend answers are awaited. Some tests rebuild the backend from a changed shipped seed to add
 * winners or mark a win claimed.
 */
package com.norralor.android;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.norralor.android.activity.HomeActivity;
import com.norralor.android.fragment.ClaimFragment;
import com.norralor.android.fragment.NoTicketHomeFragment;
import com.norralor.android.fragment.PastWinnersFragment;
import com.norralor.android.fragment.ResultFragment;
import com.norralor.android.viewholder.GravitySnapHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14, 15 and 16: yesterday's results, the claim and the past winners. */
public class ResultsTest extends AppTestBase {

    /**
     * Token of the user that the last home(username, password) call signed in, used for direct API
     * checks.
     */
    private String token;

    private HomeActivity home(String username, String password) throws Exception {
        token = signIn(username, password);
        return home();
    }

    /** Opens yesterday's results from home and waits for the winners. */
    private RecyclerView results(HomeActivity home) {
        // btn_check on home opens ResultFragment, and waiting for its loader to hide means the
        // winners list has been filled.
        home.findViewById(R.id.btn_check).performClick();
        await(() -> fragment(home) instanceof ResultFragment
                && home.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        return home.findViewById(R.id.rv_winners);
    }

    private View row(RecyclerView list, int position) {
        // Works only for positions the list has already laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Ada's home asks her to claim yesterday's win; Claim opens the form with the banks loaded. */
    private HomeActivity openClaim() throws Exception {
        HomeActivity home = home("ada_obi", "secret123");
        await(() -> dialog() != null && dialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> fragment(home) instanceof ClaimFragment && text(home, R.id.tv_bank).equals("Select bank!!!"));
        return home;
    }

    private void fill(HomeActivity home, String bvn, String accNo, String password) {
        ((EditText) home.findViewById(R.id.et_bvn)).setText(bvn);
        ((EditText) home.findViewById(R.id.et_acc_no)).setText(accNo);
        ((EditText) home.findViewById(R.id.et_password)).setText(password);
    }

    /** Taps the bank field and picks the bank from the list it opens. */
    private void pickBank(HomeActivity home, int position) {
        home.findViewById(R.id.tv_bank).performClick();
        // The bank field opens a dialog list, so its item is clicked there and the main looper is
        // idled to apply the choice.
        shadowOf(dialog().getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For claim checks that answer without a request: tap claim, run the main looper's queue and
     * read the latest dialog's message.
     */
    private String claimAnswer(HomeActivity home) {
        home.findViewById(R.id.btn_claim).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialogMessage();
    }

    @Test
    public void resultsShowClaimButtonOnlyForAWinner() throws Exception {
        HomeActivity ada = home("ada_obi", "secret123");
        RecyclerView winners = results(ada);
        assertEquals(1, winners.getAdapter().getItemCount());
        // Under the shipped seed, yesterday's only winner is Ada with ticket 1010, and her row
        // shows nothing after the dash.
        assertEquals("#1010 - ", text(row(winners, 0), R.id.tv_ticket));
        // The screen's own tv_ticket shows the signed-in user's ticket, and as a winner Ada gets
        // the claim button.
        assertEquals("1010", text(ada, R.id.tv_ticket));
        assertEquals(View.VISIBLE, ada.findViewById(R.id.btn_claim).getVisibility());
        ada.finish();

        HomeActivity chidi = home("chidi", "chidi2024");
        results(chidi);
        // With no ticket of Chidi's to show, tv_ticket holds dashes and the claim button is
        // hidden.
        assertEquals("---", text(chidi, R.id.tv_ticket));
        assertEquals(View.GONE, chidi.findViewById(R.id.btn_claim).getVisibility());
    }

    @Test
    public void resultsMatchTheStoredTicketAndShortenNames() throws Exception {
        JSONObject seed = shippedSeed();
        JSONArray users = seed.getJSONArray("users");
        // The first user's fourth ticket is marked claimed, and the second and third users each
        // get a ticket for the day before. The assertions below tie these to Ada's claimed win,
        // Bayo's 1013 and Chidi's 1012.
        users.getJSONObject(0).getJSONArray("tickets").getJSONObject(3).put("claimed", true);
        users.getJSONObject(1).getJSONArray("tickets").put(new JSONObject().put("days_ago", 1).put("number", 1013));
        users.getJSONObject(2).getJSONArray("tickets").put(new JSONObject().put("days_ago", 1).put("number", 1012));
        newBackend(seed.toString());

        HomeActivity chidi = home("chidi", "chidi2024");
        RecyclerView winners = results(chidi);
        // Ada and Chidi both won yesterday. Names are cut to first name plus surname initial, so
        // Ada Obi becomes Ada O., and Chidi's prize is ₦ 5,000.
        assertEquals(2, winners.getAdapter().getItemCount());
        assertEquals("Ada O.", text(row(winners, 0), R.id.tv_name));
        assertEquals("Chidi N.", text(row(winners, 1), R.id.tv_name));
        assertEquals("₦ 5,000", text(row(winners, 1), R.id.tv_amount));
        // Chidi's unclaimed win lets the claim button open the form.
        chidi.findViewById(R.id.btn_claim).performClick();
        await(() -> fragment(chidi) instanceof ClaimFragment);
        chidi.finish();

        HomeActivity bayo = home("bayo", "password1");
        results(bayo);
        // Bayo's screen shows his yesterday ticket 1013, but it did not win, so the claim button
        // stays hidden.
        assertEquals("1013", text(bayo, R.id.tv_ticket));
        assertEquals(View.GONE, bayo.findViewById(R.id.btn_claim).getVisibility());
        bayo.finish();

        HomeActivity ada = home("ada_obi", "secret123");
        results(ada);
        ada.findViewById(R.id.btn_claim).performClick();
        // Ada's win is claimed in this seed, so the button only toasts and ResultFragment stays.
        assertEquals("You already claimed winnings!!!", toast());
        assertTrue(fragment(ada) instanceof ResultFragment);
    }

    @Test
    public void claimSavesPaymentDetailsThenClaimsTheWin() throws Exception {
        HomeActivity home = openClaim();
        // An 11-digit BVN and a 10-digit account number pass the form checks, and bank 2 in the
        // list is Guaranty Trust Bank.
        fill(home, "22200000001", "0123456789", "secret123");
        pickBank(home, 2);
        assertEquals("Guaranty Trust Bank", text(home, R.id.tv_bank));

        home.findViewById(R.id.btn_claim).performClick();
        // Claiming first shows a confirmation with the BVN name and the account name in capitals,
        // both taken from the backend's answer.
        await(() -> dialog().isShowing() && "Confirm sending winnings to:".equals(shadowOf(dialog()).getTitle().toString()));
        assertTrue(dialogMessage().contains("BVN Name: Ada Obi"));
        assertTrue(dialogMessage().contains("Account Name: ADA OBI"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> dialog().isShowing() && "Awesome!!!".equals(shadowOf(dialog()).getTitle().toString()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> fragment(home) instanceof NoTicketHomeFragment);

        // The backend now lists ticket 1010 as claimed and holds the account number, bank name and
        // BVN the form sent.
        JSONObject win = api("winning_history", token).getJSONArray("history").getJSONObject(0);
        assertEquals(1010, win.getInt("id"));
        assertEquals(1, win.getInt("is_claimed"));
        JSONObject saved = api("payment_info", token).getJSONObject("user");
        assertEquals("0123456789", saved.getString("acc_number"));
        assertEquals("Guaranty Trust Bank", saved.getString("bank_name"));
        assertEquals("22200000001", saved.getString("bvn"));
    }

    @Test
    public void claimChecksTheFormThenRefusesMismatchedNames() throws Exception {
        HomeActivity home = openClaim();
        assertEquals("All fields are required!!!", claimAnswer(home));
        // The checks run in order: empty fields, BVN length, account length, then bank choice.
        // Here the BVN has 10 digits and the account 9, yet only the BVN message shows, so the BVN
        // is checked first.
        fill(home, "2220000000", "012345678", "secret123");
        assertEquals("BVN must be 11 digits", claimAnswer(home));
        fill(home, "22200000002", "012345678", "secret123");
        assertEquals("Account Number must be 10 digits", claimAnswer(home));
        fill(home, "22200000002", "0987654321", "secret123");
        // All lengths are right now, but no bank has been picked from the list yet.
        assertEquals("Invalid bank selected, choose from the available list of banks", claimAnswer(home));

        pickBank(home, 3);
        home.findViewById(R.id.btn_claim).performClick();
        // This is the latest dialog right after the tap, so the wait below needs one opened after
        // it: the backend's answer.
        AlertDialog checked = dialog();
        await(() -> dialog() != checked && dialog().isShowing());
        assertEquals("Error Occurred!!!", shadowOf(dialog()).getTitle().toString());
        // Bank 3's account holds a different name from the one on this BVN, so the claim is
        // refused and both names are shown.
        assertEquals("The account name (Tunde Bakare) does not match the name on your BVN (Bayo Adeyemi)", dialogMessage());
        assertTrue(fragment(home) instanceof ClaimFragment);
        // After the refusal no payment details are saved and the win stays unclaimed.
        assertTrue(api("payment_info", token).getJSONObject("user").isNull("acc_number"));
        assertEquals(0, api("winning_history", token).getJSONArray("history").getJSONObject(0).getInt("is_claimed"));
    }

    @Test
    public void pastWinnersListEachDrawAndRefreshAfterAnError() throws Exception {
        HomeActivity home = home("chidi", "chidi2024");
        // The winners tab opens with the backend down, so its load fails with a network toast and
        // shows the refresh button.
        backend.stop();
        home.findViewById(R.id.ll_winners).performClick();
        await(() -> fragment(home) instanceof PastWinnersFragment
                && home.findViewById(R.id.ib_refresh).getVisibility() == View.VISIBLE);
        assertEquals("Network error occurred!!! Check your connection and try again", toast());

        newBackend(null);
        // A new sign-in against the fresh backend gives a token for fetching the same draws that
        // the app will show.
        JSONArray draws = api("past_winners", signIn("chidi", "chidi2024")).getJSONArray("draws");
        home.findViewById(R.id.ib_refresh).performClick();
        RecyclerView list = home.findViewById(R.id.rv_data);
        await(() -> home.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        // The shipped seed holds four past draws; only the first two rows' titles are compared
        // with each draw's date.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(draws.length(), list.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(draws.getJSONObject(i).getString("date"), text(row(list, i), R.id.tv_title));
        }
        RecyclerView yesterday = row(list, 0).findViewById(R.id.rv_winners);
        // Each draw row holds a horizontal list of that draw's winners, snapped by a
        // GravitySnapHelper.
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) yesterday.getLayoutManager()).getOrientation());
        assertTrue(yesterday.getOnFlingListener() instanceof GravitySnapHelper);
        // Bound again, each row's list takes a new snap helper in place of its old one.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(yesterday.getOnFlingListener() instanceof GravitySnapHelper);
        // Yesterday's row lists Ada first, and the second draw's row lists two winners with Chidi
        // second.
        assertEquals("Ada O.", text(row(yesterday, 0), R.id.tv_name));
        RecyclerView before = row(list, 1).findViewById(R.id.rv_winners);
        assertEquals(2, before.getAdapter().getItemCount());
        assertEquals("Chidi N.", text(row(before, 1), R.id.tv_name));
    }
}

/*
 * Robolectric tests drive the subscription screen three ways: from the profile tab, from a tapped
 * push notification, or launched directly. They check the plan carousel and its dialogs, the bill
 * screen's operator list, and the invoice and payment records kept in backend.store().
 * fromAccountRow and loaded bring a Subcription to the point where every pager page is laid out,
 * so page() can find a plan by its visible texts. Tests that change stored data or the cached
 * is_subscribe preference do so before opening the screen they check.
 */
package com.app.tbc;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.tbc.Account.MyAccount;
import com.app.tbc.Account.PayBillActivity;
import com.app.tbc.Account.Subcription;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.CrousalView.PagerContainer;
import com.app.tbc.Login.Login;
import com.app.tbc.Login.Splash;
import com.app.tbc.Pushnotification.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subscription plans, the payment gateway and paying the bill: always unpaid unless a test says otherwise. */
public class SubscriptionTest extends AppTest {

    /** A signed-in user starts the app and opens the subscription row of the profile tab. */
    private Subcription fromAccountRow() throws Exception {
        // The session is set up before Splash runs, so the start flow that follow() waits on
        // already has the signed-in user.
        signIn();
        Robolectric.buildActivity(Splash.class).setup();
        MainActivity main = follow(MainActivity.class);
        main.findViewById(R.id.ll_profile).performClick();
        idle(200);
        // The profile tab must have put MyAccount into fram_main before its subscription row
        // exists to click; idle(200) above gives the fragment transaction time to commit.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fram_main) instanceof MyAccount);
        main.findViewById(R.id.ll_subcrip).performClick();
        return loaded(follow(Subcription.class));
    }

    private static Subcription loaded(Subcription s) {
        // The plans count as loaded only when ll_main is shown, the pager has an adapter, and one
        // child is laid out per plan; page() searches children only, so a partial layout would
        // make it throw.
        waitFor("the plans", () -> s.findViewById(R.id.ll_main).getVisibility() == View.VISIBLE
                && pager(s).getAdapter() != null && pager(s).getChildCount() == pager(s).getAdapter().getCount());
        return s;
    }

    private static ViewPager pager(Subcription s) {
        return ((PagerContainer) s.findViewById(R.id.pager_container)).getViewPager();
    }

    /** The page that shows the plan with this name. */
    private static View page(ViewPager pager, String name) {
        // Laid-out children are searched instead of adapter positions, and the first child whose
        // texts contain the name is returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(name)) return pager.getChildAt(i);
        }
        throw new AssertionError("no page for " + name);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void plansInTheCarouselWithDetailsAndTheConfirmationText() throws Exception {
        Subcription s = fromAccountRow();
        ViewPager pager = pager(s);
        assertEquals(3, pager.getAdapter().getCount());
        // texts() gives the page's strings in layout order, so this pins the order of the labels
        // as well as their values.
        assertEquals("[Monthly, TZS 5000, Valid for, 1 Month, View details]", texts(page(pager, "Monthly")).toString());
        assertEquals("3 Months", ((TextView) page(pager, "Quarterly").findViewById(R.id.plan_duration)).getText().toString());
        // cover flow as Subcription sets it: no margin, the side pages at 1 - 0.3
        assertEquals(0, pager.getPageMargin());
        // The current item (Monthly) is at full scale and its neighbour at 0.7; the 0.01 tolerance
        // absorbs float rounding in the transform.
        assertEquals(1f, page(pager, "Monthly").getScaleX(), 0.01f);
        assertEquals(0.7f, page(pager, "Quarterly").getScaleX(), 0.01f);

        page(pager, "Monthly").findViewById(R.id.plan_details).performClick();
        assertEquals("All paid stories and videos for one month.", text(ShadowDialog.getLatestDialog(), R.id.plan_details));
        ShadowDialog.getLatestDialog().dismiss();

        TextView subscribe = s.findViewById(R.id.btn_subscribe);
        // Subscribe confirms with the current item's price and duration; "No" only dismisses the
        // dialog.
        subscribe.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to pay TZS 5000 for 1 month?", text(confirm, R.id.subcription_text));
        confirm.findViewById(R.id.btn_no).performClick();
        assertFalse(confirm.isShowing());

        // After the swipe, idle(400) lets the scroll settle on item 1 (Quarterly); the button
        // still reads "Subscribe" because nothing was bought, and the confirm text follows the new
        // plan.
        swipeToNext(s.findViewById(R.id.pager_container));
        idle(400);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Subscribe", subscribe.getText().toString());
        subscribe.performClick();
        assertEquals("Do you want to pay TZS 12000 for 3 months?", text(ShadowDialog.getLatestDialog(), R.id.subcription_text));
        // No activity may have started, since "Yes" was never clicked in either dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void payingCreatesAnInvoiceAndRecordsTheRequestButTheUserStaysUnpaid() throws Exception {
        Subcription s = fromAccountRow();
        s.findViewById(R.id.btn_subscribe).performClick();
        // By the time PayBillActivity is started with plan_id "1", the store already holds an
        // invoice for the Monthly plan, the first entry of its invoices list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Intent pay = nextStarted();
        assertEquals(PayBillActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("1", pay.getStringExtra("plan_id"));
        // the gateway stand-in made the invoice from the request
        JSONObject invoice = backend.store().getJSONArray("invoices").getJSONObject(0);
        // Four fields are joined into one string so a single assertion shows every mismatch at
        // once.
        assertEquals("Demo Reader|5000|Monthly|pending", invoice.getString("payer_name") + "|" + invoice.getString("amount") + "|"
                + invoice.getString("reason") + "|" + invoice.getString("status"));

        PayBillActivity bill = open(PayBillActivity.class, pay);
        waitFor("the operators", () -> texts(bill.findViewById(R.id.rv_bill_list)).contains("Airtel Money"));
        // The reference on the bill screen must be the invoice's own; requestPaySubmit accepts a
        // payment only for a reference found among the stored invoices.
        assertEquals("Your reference number: " + invoice.getString("reference"),
                ((TextView) bill.findViewById(R.id.ref_number)).getText().toString());
        RecyclerView operators = bill.findViewById(R.id.rv_bill_list);
        View mpesa = operators.getChildAt(0);
        // Operator rows start collapsed, and idling before any pick shows that no payment is sent
        // on its own.
        assertEquals(View.GONE, mpesa.findViewById(R.id.ll_sub_main).getVisibility());
        idle(300);
        assertEquals("no payment before an operator is picked", 0, backend.store().getJSONArray("payments").length());
        mpesa.performClick();
        // Clicking the first operator row submits exactly one payment and expands that row with
        // its business number.
        waitFor("the payment request", () -> backend.store().optJSONArray("payments").length() == 1);
        waitFor("the picked operator's details", () -> texts(operators.getChildAt(0)).toString().contains("business number 888999"));

        JSONObject payment = backend.store().getJSONArray("payments").getJSONObject(0);
        // The payment carries the invoice reference, plan 1, operator 1 and amount 5000, and stays
        // pending; purchased stays empty, so the backend's is_subscribe stays "0".
        assertEquals(invoice.getString("reference") + "|1|1|5000|pending", payment.getString("reference") + "|" + payment.getString("plan_id")
                + "|" + payment.getString("pay_op_id") + "|" + payment.getString("paid_amount") + "|" + payment.getString("status"));
        assertEquals(0, user().getJSONArray("purchased").length());
        // the next start asks the stand-in again: still unpaid
        PreferenceUtil.putData(bill).putString("is_subscribe", "").apply();
        Robolectric.buildActivity(Splash.class).setup();
        follow(MainActivity.class);
        assertEquals("0", PreferenceUtil.getData(bill).getString("is_subscribe", ""));
    }

    @Test
    public void aFailedOperatorListSubmitsNoPaymentAndAFailedPaymentGivesUp() throws Exception {
        signIn();
        Intent pay = new Intent().putExtra("plan_id", "1");
        PayBillActivity bill = open(PayBillActivity.class, pay);
        waitFor("the operators", () -> texts(bill.findViewById(R.id.rv_bill_list)).contains("Airtel Money"));
        // The first bill screen loads normally, then each later request gets this status "0"
        // reply, and paths records what was asked; only getOperatorList may appear, so no payment
        // is submitted.
        List<String> paths = answerAll(200, "{\"status\":\"0\",\"message\":\"No operators today\"}");
        PayBillActivity refused = open(PayBillActivity.class, pay);
        waitFor("the refusal", () -> refused.findViewById(R.id.ll_nodata).getVisibility() == View.VISIBLE);
        assertEquals("No operators today", ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(Collections.singletonList("/getOperatorList"), paths);

        // Each later request now fails with HTTP 403: the screen shows ll_nodata, hides its
        // progress and toasts the nointernet string.
        List<String> asked = failAll(403);
        PayBillActivity failed = open(PayBillActivity.class, pay);
        waitFor("the failure", () -> failed.findViewById(R.id.ll_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, failed.findViewById(R.id.ll_progress).getVisibility());
        assertEquals(failed.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        ((RecyclerView) bill.findViewById(R.id.rv_bill_list)).getChildAt(1).performClick();
        // The click on the first screen's second operator sends requestPaySubmit; its failure
        // closes the progress dialog, and asked shows it was not retried.
        Dialog paying = ShadowDialog.getLatestDialog();
        assertTrue(paying.isShowing());
        waitFor("the payment to give up", () -> !paying.isShowing());
        idle(300);
        assertEquals(Arrays.asList("/getOperatorList", "/requestPaySubmit"), asked);
    }

    @Test
    public void aGatewayRefusalOpensNoPaymentScreen() throws Exception {
        Subcription s = fromAccountRow();
        // With app_secrect_tag altered in the stored app details, "Yes" ends with the progress
        // dialog closed, no invoice stored and no payment screen started.
        backend.store().getJSONObject("app").put("app_secrect_tag", "rotated");
        s.findViewById(R.id.btn_subscribe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the gateway's answer", () -> !progress.isShowing());
        idle(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals(0, backend.store().getJSONArray("invoices").length());
    }

    @Test
    public void aGuestFromAPushIsAskedToLogInAndBackGoesHome() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push has flag 2 and user_id "0"; its notification's saved content intent is opened
        // directly as a Subcription, which still lists all three plans for the guest.
        JSONObject message = new JSONObject().put("flag", 2).put("comment", "New plans").put("comment_sw", "").put("news_type", "1")
                .put("user_id", "0").put("sender", "TBC").put("rs_id", "0").put("vs_id", "0").put("cat_id", "0")
                .put("cat_name", "").put("sender_a_id", "1").put("news_id", "0");
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("data", new JSONObject().put("message", message).toString())).create().startCommand(0, 1);
        Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Subcription s = loaded(open(Subcription.class, tapped));
        assertEquals(3, pager(s).getAdapter().getCount());

        s.findViewById(R.id.btn_subscribe).performClick();
        // A guest's subscribe dialog offers a login button leading to Login; back on the plans
        // screen then opens MainActivity and finishes Subcription.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        follow(Login.class);
        s.onBackPressed();
        follow(MainActivity.class);
        assertTrue(s.isFinishing());
    }

    @Test
    public void aPaidPlanSetByTheTestIsTheOnlyOneListedAndCannotBeBoughtAgain() throws Exception {
        signIn();
        // Both the account's purchased list and the cached is_subscribe are set before opening, so
        // only plan 2 (Quarterly) is listed, the button is labelled with its name, and clicking it
        // shows no dialog.
        user().getJSONArray("purchased").put("2");
        PreferenceUtil.putData(RuntimeEnvironment.getApplication()).putString("is_subscribe", "1").apply();
        Subcription s = loaded(open(Subcription.class, new Intent()));
        assertEquals(1, pager(s).getAdapter().getCount());
        assertTrue(texts(pager(s)).contains("Quarterly"));
        TextView subscribe = s.findViewById(R.id.btn_subscribe);
        assertEquals("Subscribed to Quarterly", subscribe.getText().toString());
        subscribe.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}

/*
 * Drives the three-page group wizard in CreateGroupActivity, where pages 0, 1 and 2 are name,
 * members and summary. The owner's contacts are Anna Rao (…0001), Bala Iyer and Chitra Das
 * (…0003). Helpers open the wizard, type a name, and tap contacts or dial numbers through
 * GroupScreens. Each test then checks the current page, the toast or dialog shown, the intent the
 * wizard records, or the members the backend holds as read by GroupScreens.call. The funded-call
 * test writes the new balance to the local database and preferences before a second wizard is
 * opened.
 */
package com.mobile.android.grptalk.groups;

import static com.mobile.android.grptalk.testsupport.Screens.await;
import static com.mobile.android.grptalk.groups.GroupScreens.dial;
import static com.mobile.android.grptalk.groups.GroupScreens.tap;
import static com.mobile.android.grptalk.groups.GroupScreens.tapContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.CreateGroupActivity;
import com.mobile.android.grptalk.activities.GroupDetailsActivity;
import com.mobile.android.grptalk.activities.InProgressActivity;
import com.mobile.android.grptalk.adapters.ContactsAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.PhoneBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    /**
     * Kept so the funded-call test can build its order from the token and update the owner's
     * balance.
     */
    private LoginResponse owner;

    @Before
    public void owner() {
        // Runs before each test, so every test starts with a freshly signed-in owner and the three
        // contacts.
        owner = GroupScreens.signedInOwnerWithContacts();
    }

    /** Opens the wizard from home and moves past the name page with this name. */
    private CreateGroupActivity openWithName(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateGroupActivity.class).putExtra("from", "home");
        CreateGroupActivity wizard = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup().get();
        // Lets work posted during setup run before the name is typed and Next is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        wizard.summaryFragment.groupNameInput.setText(name);
        tap(wizard, R.id.btnNameNext);
        // Index 1 is the members page; a refused name would leave the pager on 0.
        assertEquals(1, wizard.viewPager.getCurrentItem());
        return wizard;
    }

    /**
     * Reads the names straight from the adapter's contact list, in its order, so the result
     * follows the search filter as soon as the text changes.
     */
    private static List<String> shownNames(CreateGroupActivity wizard) {
        List<String> names = new ArrayList<>();
        for (com.mobile.android.grptalk.model.Contact contact : ((ContactsAdapter) wizard.nameFragment.contactsList.getAdapter()).contacts) {
            names.add(contact.name);
        }
        return names;
    }

    /** Names the group, picks Anna and Chitra, dials one number and reaches the summary. */
    private CreateGroupActivity threeMembersPicked(String name) {
        CreateGroupActivity wizard = openWithName(name);
        // Anna and Chitra are picked and Bala is not, which the server-side check in the first
        // test relies on.
        tapContact(wizard.nameFragment.contactsList, "Anna Rao");
        tapContact(wizard.nameFragment.contactsList, "Chitra Das");
        // The dialled number becomes the third member beside the two contacts.
        dial(wizard, "9000000099");
        tap(wizard, R.id.btnnext);
        assertEquals(2, wizard.viewPager.getCurrentItem());
        assertEquals("3 members", ((TextView) wizard.findViewById(R.id.txtSummaryMembers)).getText().toString());
        return wizard;
    }

    @Test
    public void twoContactsAndADialledNumberMakeAGroupShownOnItsDetails() throws Exception {
        CreateGroupActivity wizard = threeMembersPicked("Weekly sync");
        tap(wizard, R.id.btnsave);
        // Saving goes to the backend before the details screen is started, so this waits until an
        // intent is recorded.
        await(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        Intent details = shadowOf(wizard).getNextStartedActivity();
        assertEquals(GroupDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("create", details.getStringExtra("from"));
        GroupCall.GroupCallDetails group = new Gson().fromJson(details.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
        assertEquals("Weekly sync", group.getGroupName());

        // The stand-in holds the group with exactly the three picked numbers.
        JsonObject atServer = GroupScreens.call("GetAllGroupMembers?groupID=" + group.getGroupId(), null);
        List<String> numbers = new ArrayList<>();
        for (JsonElement member : atServer.getAsJsonArray("PartcipantArray")) {
            numbers.add(member.getAsJsonObject().get("MobileNumber").getAsString());
        }
        assertEquals(3, numbers.size());
        // Joining the numbers into one string lets a single assertion require Anna's, Chitra's and
        // the dialled number while forbidding 9000000002; the same string serves as the failure
        // message.
        assertTrue(numbers.toString(), numbers.toString().contains("9000000001") && numbers.toString().contains("9000000003")
                && numbers.toString().contains("9000000099") && !numbers.toString().contains("9000000002"));

        // Builds the details screen from the recorded intent, as the wizard would have started it.
        GroupDetailsActivity shown = Robolectric.buildActivity(GroupDetailsActivity.class, details).setup().get();
        RecyclerView members = shown.findViewById(R.id.rcymembers);
        // At least three rows, so the check still holds if the list shows more than the picked
        // members.
        await(() -> members.getAdapter() != null && members.getAdapter().getItemCount() >= 3);
        assertEquals("Weekly sync", ((TextView) shown.findViewById(R.id.txtgroup_name)).getText().toString());
    }

    @Test
    public void callFromTheSummaryCreatesTheGroupAndStartsItsCallOnceTheBalanceAllows() throws Exception {
        // A new account has no balance: the gate refuses and nothing is sent.
        CreateGroupActivity unfunded = threeMembersPicked("Stand-up");
        tap(unfunded, R.id.btnSummaryCall);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Insufficient funds", ((TextView) refused.findViewById(R.id.txtcontent)).getText().toString());
        // Null means no activity was started after the refusal.
        assertNull(shadowOf(unfunded).peekNextStartedActivity());

        // The owner buys a pack at the stand-in; the account is stored as after a recharge.
        JsonObject order = new JsonObject();
        // The order id is built from the access token, which keeps it specific to this owner.
        order.addProperty("OrderId", "order-" + owner.getAccessToken());
        JsonObject account = GroupScreens.call("AddCreditInApp?", order);
        owner.setUserBal(account.get("UserBal").getAsString());
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The helper is reopened for this one write and closed right after, so the stored user row
        // carries the new balance when the second wizard opens.
        db.reopenDatabase();
        db.updateUser(owner);
        db.close();
        // The premium flag from the recharge response and the prepaid billing mode complete the
        // account state kept after a recharge.
        TelebuTalkApplication.getPreferences().putString("IsPremiumUser", account.get("IsPremiumUser").getAsString());
        TelebuTalkApplication.getPreferences().putString("BillingMode", "PrePaid");

        // A fresh wizard is used so the summary's call gate runs against the funded account.
        CreateGroupActivity wizard = threeMembersPicked("Stand-up");
        tap(wizard, R.id.btnSummaryCall);
        await(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        Intent call = shadowOf(wizard).getNextStartedActivity();
        assertEquals(InProgressActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Startnow", call.getStringExtra("from"));
        GroupCall.GroupCallDetails group = new Gson().fromJson(call.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
        assertEquals("Stand-up", group.getGroupName());
        // IsStarted of 1 and a non-empty call id show that the call was started, not just the
        // group created.
        assertEquals("1", group.getIsStarted());
        assertTrue(group.getCallUuid() != null && !group.getCallUuid().isEmpty());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aGroupIsMadeWhereTheCallLogMayBeReadAndHasNoEntries() {
        // With the call log readable, creation runs the path that reads it while the log has no
        // entries.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        CreateGroupActivity wizard = threeMembersPicked("Call log");
        tap(wizard, R.id.btnsave);
        await(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        assertEquals(GroupDetailsActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNumberAsLongAsTheSignedUpCountrysIsTakenFromTheDialPad() {
        // Sign-up keeps the country's number length: nine digits in the United Arab Emirates.
        TelebuTalkApplication.getPreferences().putString("SHARED_USER_MAXLENGTH_NUMBER", "9");
        CreateGroupActivity wizard = openWithName("Dubai office");
        tapContact(wizard.nameFragment.contactsList, "Anna Rao");
        // Nine digits match the stored length of 9, so the number is taken as a member: Anna plus
        // this number make two.
        dial(wizard, "501234567");
        tap(wizard, R.id.btnnext);
        assertEquals(2, wizard.viewPager.getCurrentItem());
        assertEquals("2 members", ((TextView) wizard.findViewById(R.id.txtSummaryMembers)).getText().toString());
    }

    @Test
    public void anEmptyNameAndTooFewMembersAreRefusedWithTheirMessages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateGroupActivity.class).putExtra("from", "home");
        CreateGroupActivity wizard = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A name of only spaces counts as empty, so the error shows and the pager stays on page 0.
        wizard.summaryFragment.groupNameInput.setText("  ");
        tap(wizard, R.id.btnNameNext);
        assertEquals("Please enter group name", wizard.summaryFragment.groupNameLayout.getError().toString());
        assertEquals(0, wizard.viewPager.getCurrentItem());

        wizard.summaryFragment.groupNameInput.setText("Pair");
        tap(wizard, R.id.btnNameNext);
        // A single contact is one short of the minimum of two, so Next shows a toast and the pager
        // does not advance.
        tapContact(wizard.nameFragment.contactsList, "Bala Iyer");
        tap(wizard, R.id.btnnext);
        assertEquals("Please select at least 2 contact(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, wizard.viewPager.getCurrentItem());
        assertNull(shadowOf(wizard).peekNextStartedActivity());
    }

    @Test
    public void searchByNameOrDigitsNarrowsTheContacts() {
        CreateGroupActivity wizard = openWithName("Search");
        EditText search = wizard.findViewById(R.id.edtSearch);
        // With an empty search, all three contacts are listed.
        assertEquals(3, shownNames(wizard).size());

        // "ba" matches Bala Iyer despite the capital B, so the name match ignores case; neither
        // other name contains it.
        search.setText("ba");
        assertEquals(List.of("Bala Iyer"), shownNames(wizard));
        // A full number matches only the contact who has it.
        search.setText("9000000003");
        assertEquals(List.of("Chitra Das"), shownNames(wizard));
        // Clearing the search restores the full list.
        search.setText("");
        assertEquals(3, shownNames(wizard).size());
    }

    @Test
    public void aContactWithAShortNumberBesideAMobileOneIsListed() {
        // The short number comes before the mobile one for Esha and after it for Dev.
        PhoneBook.put("4", "Dev Shah", "9000000004,121", false, 1);
        PhoneBook.put("5", "Esha Pal", "121,9000000005", false, 1);
        CreateGroupActivity wizard = openWithName("Short");
        // Both new contacts are listed after the first three, whichever side of the mobile number
        // the short one sits on.
        assertEquals(List.of("Anna Rao", "Bala Iyer", "Chitra Das", "Dev Shah", "Esha Pal"), shownNames(wizard));
    }
}

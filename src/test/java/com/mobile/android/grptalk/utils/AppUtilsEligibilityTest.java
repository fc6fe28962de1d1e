/*
 * Tests AppUtils.checkCallEligibility against the group's flags, the preference values and the
 * user's balance, checking both the allow/refuse flag and the string code it returns. Each test
 * writes the preference keys it relies on, builds a group with the group() helper and calls the
 * check with the shared user.
 */
package com.mobile.android.grptalk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The balance gate in front of every call: AppUtils.checkCallEligibility with the values the login
 * reply stores in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsEligibilityTest {

    private PrefsManager prefs;
    private LoginResponse user;

    @Before
    public void setUp() {
        // The same PrefsManager the code under test reads, so values written here are the ones it
        // sees.
        prefs = TelebuTalkApplication.getPreferences();
        user = new LoginResponse();
        // Zero balance by default; only the pre-paid test raises it.
        user.setUserBal("0");
    }

    private GroupCall.GroupCallDetails group(String isCreated, String isSecondaryModerator) {
        // GroupCallDetails is a non-static inner class, so a GroupCall instance is needed to
        // create it.
        GroupCall.GroupCallDetails details = new GroupCall().new GroupCallDetails();
        details.setIsCreated(isCreated);
        details.setIsSecondaryModerator(isSecondaryModerator);
        return details;
    }

    /**
     * A credit limit of 100 less a minimum balance of 10 leaves a margin of 90, the figure the
     * post-paid test straddles.
     */
    private void premiumBilling(String mode) {
        prefs.putString("IsPremiumUser", "1");
        prefs.putString("BillingMode", mode);
        prefs.putString("CreditLimit", "100");
        prefs.putString("MinimumBalance", "10");
    }

    @Test
    public void secondaryModeratorMayAlwaysCall() {
        prefs.putString("BonusMinutes", "0");
        // Not the owner but a secondary moderator: allowed with code "1" even with zero bonus
        // minutes.
        Pair<Boolean, String> result = AppUtils.checkCallEligibility(group("0", "1"), user);
        assertTrue(result.first);
        assertEquals("1", result.second);

        // The group's owner is not let through by the plan status: with no bonus minutes, refused.
        assertFalse(AppUtils.checkCallEligibility(group("1", "1"), user).first);
        // Without group details the plan check is skipped and the balance rules decide.
        assertFalse(AppUtils.checkCallEligibility(null, user).first);
    }

    @Test
    public void nonPremiumUserCallsOnBonusMinutes() {
        prefs.putString("IsPremiumUser", "0");
        prefs.putString("BonusMinutes", "0.5");
        // Half a bonus minute is enough; zero, set below, is refused.
        Pair<Boolean, String> result = AppUtils.checkCallEligibility(group("1", "0"), user);
        assertTrue(result.first);
        assertEquals("1", result.second);

        prefs.putString("BonusMinutes", "0");
        assertFalse(AppUtils.checkCallEligibility(group("1", "0"), user).first);
    }

    @Test
    public void postPaidUserNeedsRoomUnderCreditLimitLessMinimumBalance() {
        premiumBilling("PostPaid");
        // 89.5 is under the margin of 90, so the call is allowed with code "0"; 90 itself and a
        // negative amount are both refused.
        prefs.putString("UnblilledAmount", "89.5");
        Pair<Boolean, String> result = AppUtils.checkCallEligibility(group("1", "0"), user);
        assertTrue(result.first);
        assertEquals("0", result.second);

        prefs.putString("UnblilledAmount", "90");
        assertFalse(AppUtils.checkCallEligibility(group("1", "0"), user).first);
        prefs.putString("UnblilledAmount", "-1");
        assertFalse(AppUtils.checkCallEligibility(group("1", "0"), user).first);
    }

    @Test
    public void prePaidUserNeedsBalanceAboveMinimum() {
        premiumBilling("PrePaid");
        prefs.putString("UnblilledAmount", "0");
        // The balance must be strictly above the minimum of 10: 10.01 passes and exactly 10 fails.
        user.setUserBal("10.01");
        assertTrue(AppUtils.checkCallEligibility(group("1", "0"), user).first);

        user.setUserBal("10");
        assertFalse(AppUtils.checkCallEligibility(group("1", "0"), user).first);
    }
}

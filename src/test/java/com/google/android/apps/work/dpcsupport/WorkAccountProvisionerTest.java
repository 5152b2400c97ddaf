package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Adding a managed Google Play work account is refused before any account API call when a precondition fails. */
@RunWith(RobolectricTestRunner.class)
public class WorkAccountProvisionerTest {

    @Test
    public void anEmptyTokenOrAMissingPlayStoreIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Object> outcomes = new ArrayList<>();
        WorkAccountAddedCallback callback = new WorkAccountAddedCallback() {
            @Override
            public void onAccountReady(Account account, String deviceHint) {
                outcomes.add(account);
            }

            @Override
            public void onFailure(Error error) {
                outcomes.add(error);
            }
        };
        WorkAccountProvisioner provisioner = new WorkAccountProvisioner(app,
                new ComponentName(app, "com.lordalia.NixDeviceAdmin"), new Handler(Looper.getMainLooper()));
        provisioner.addWorkAccount("", callback);
        provisioner.addWorkAccount("server-token", callback);
        assertEquals(2, outcomes.size());
        assertEquals(WorkAccountAddedCallback.Error.EMPTY_TOKEN, outcomes.get(0));
        assertEquals(WorkAccountAddedCallback.Error.FAILED_PRECONDITION, outcomes.get(1));
    }
}

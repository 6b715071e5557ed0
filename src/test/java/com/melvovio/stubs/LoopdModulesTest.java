package com.melvovio.stubs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telratix.loopdmodules.R;
import com.telratix.loopdmodules.error2message.Error2Message;
import com.telratix.loopdmodules.model.ContactStatus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Telratix library stand-ins as TCApplication sets them up: the Realm store and the error messages. */
@RunWith(RobolectricTestRunner.class)
public class LoopdModulesTest {

    @Test
    public void realmKeepsFindsAndUpdatesObjects() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(new ContactStatus(7L, "Available", "1001")));

        ContactStatus found = realm.where(ContactStatus.class).equalTo("registrantExternalId", "1001").findFirst();
        assertEquals("Available", found.getName());

        realm.executeTransaction(r -> r.copyToRealmOrUpdate(new ContactStatus(7L, "In a meeting", "1001")));
        RealmResults<ContactStatus> byId = realm.where(ContactStatus.class).equalTo("id", 7).findAll();
        assertEquals(1, byId.size());
        assertEquals("In a meeting", byId.last(null).getName());
    }

    @Test
    public void error2MessageTurnsConfiguredCodesAndTextsIntoTheirMessages() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.message_wrong_password),
                Error2Message.INSTANCE.convertMessage(new RuntimeException("{\"code\":102,\"message\":\"Wrong password\"}")));
        assertEquals(context.getString(R.string.message_no_data_found),
                Error2Message.INSTANCE.convertMessage(new RuntimeException("{\"status\":\"404\",\"error\":\"Badge not found.\"}")));
        assertEquals(context.getString(R.string.message_no_internet_connection), Error2Message.INSTANCE.convertMessage(
                new UnknownHostException("Unable to resolve host \"api\": No address associated with hostname")));
        assertEquals(context.getString(R.string.message_unknown_error),
                Error2Message.INSTANCE.convertMessage(new RuntimeException("{\"code\":999,\"message\":\"Other\"}")));
    }
}

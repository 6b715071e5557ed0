/*
 * Checks that Error2Message turns four sample failures into the app's string resources: JSON
 * bodies with code 102 and with status 404, an UnknownHostException, and an unmatched code 999.
 * Expected texts come from resources, so the test follows the strings rather than fixed wording.
 */
package com.melvovio.stubs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telratix.loopdmodules.R;
import com.telratix.loopdmodules.error2message.Error2Message;

import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error messages that TCApplication configures for the Telratix modules' failures. */
@RunWith(RobolectricTestRunner.class)
public class LoopdModulesTest {

    @Test
    public void error2MessageTurnsConfiguredCodesAndTextsIntoTheirMessages() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.message_wrong_password),
                Error2Message.INSTANCE.convertMessage(new RuntimeException("{\"code\":102,\"message\":\"Wrong password\"}")));
        // This body carries a string "status" field instead of a numeric "code", so both JSON
        // shapes are exercised.
        assertEquals(context.getString(R.string.message_no_data_found),
                Error2Message.INSTANCE.convertMessage(new RuntimeException("{\"status\":\"404\",\"error\":\"Badge not found.\"}")));
        // Here the input is a plain network exception, not a JSON text.
        assertEquals(context.getString(R.string.message_no_internet_connection), Error2Message.INSTANCE.convertMessage(
                new UnknownHostException("Unable to resolve host \"api\": No address associated with hostname")));
        // Code 999 is expected to fall through to the unknown-error message.
        assertEquals(context.getString(R.string.message_unknown_error),
                Error2Message.INSTANCE.convertMessage(new RuntimeException("{\"code\":999,\"message\":\"Other\"}")));
    }
}

/*
 * Checks DrmInformerService, the service other apps bind to in order to ask whether this app is
 * licensed. Setup verifies that the manifest declares it exported under the expected action, then
 * binds to it directly. ask() sends one request through a Messenger and collects the single reply
 * on the main looper. The tests expect licensed=false for the drminfo request, the same answer
 * through DrmInformerConnection, and an error reply for an unknown request.
 */
package com.evrivo.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torvibex.dictionary.LaunchApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class)
public class DrmInformerServiceTest {

    private final Application app = LaunchApplication.getInstance();
    private Intent intent;
    private IBinder informer;

    /** Binds the service as another app's DrmInformerConnection does. */
    @Before
    public void bindInformer() {
        // The action is the package name plus .ADrmInformerService, limited to this package, as
        // another app would build it.
        intent = new Intent(app.getPackageName() + ".ADrmInformerService").setPackage(app.getPackageName());
        ResolveInfo declared = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("the informer is not declared", declared);
        assertTrue(declared.serviceInfo.exported);
        assertEquals(DrmInformerService.class.getName(), declared.serviceInfo.name);
        // The tests send their messages to the binder that onBind returns.
        informer = Robolectric.buildService(DrmInformerService.class, intent).create().get().onBind(intent);
    }

    private Message ask(String request) throws RemoteException {
        List<Message> replies = new ArrayList<>();
        Message msg = Message.obtain();
        // The request travels as a Uri under extra_value, and the reply returns its answer under
        // the same key.
        msg.getData().putParcelable("extra_value", Uri.parse(request));
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // A copy is kept because the looper recycles a message once its handler returns.
                replies.add(Message.obtain(reply));
            }
        });
        new Messenger(informer).send(msg);
        // Idling lets the service handle the request and the reply handler run; exactly one reply
        // must arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void answersOtherAppsThatThisAppIsNotLicensed() throws RemoteException {
        Message reply = ask("request://drminfo");
        assertEquals("result_ok", reply.getData().getString("extra_response_code"));
        // The answer is a response Uri carrying licensed=false.
        assertEquals(Uri.parse("response://drminfo?licensed=false"), reply.getData().getParcelable("extra_value"));

        // the same answer through the program's client
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DrmInformerService.class), informer);
        List<DrmResult> results = new ArrayList<>();
        // connect returns true once binding starts; the answer arrives later, through the
        // callback, into results.
        assertTrue(new DrmInformerConnection(app, app.getPackageName()).connect(results::add));
        // step until the answer: the host reports a disconnection on every unbind (a device does
        // not), and the connection unbinds again on each
        for (int i = 0; i < 10 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, results.size());
        assertFalse(results.get(0).licensed);
    }

    @Test
    public void answersAnUnknownRequestWithAFormatError() throws RemoteException {
        Message reply = ask("request://userinfo");
        assertEquals("result_error", reply.getData().getString("extra_response_code"));
        // An unknown request still gets a reply, with result_error and the error code in the
        // response Uri.
        assertEquals(Uri.parse("response://drminfo?error=32003"), reply.getData().getParcelable("extra_value"));
    }
}

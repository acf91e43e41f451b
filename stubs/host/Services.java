/*
 * The host's part for the app's service: Android creates a service that is started or bound and
 * hands its binder to bindService; Robolectric only records the request. This creates
 * MessageService and gives its binder to every bindService that asks for it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.service.MessageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class Services {

    /** Creates MessageService (it links to the device at once); destroy() stops it. */
    public static ServiceController<MessageService> startMessageService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
                service.get().onBind(new Intent(app, MessageService.class)));
        return service;
    }
}

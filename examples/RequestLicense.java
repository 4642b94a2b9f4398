/*
 * The README's example of the library: requests a licence for a feature,
 * prints the events its listener gets and the id or the refusal, then
 * releases the licence.
 *
 *   java -cp target/classes examples/RequestLicense.java <feature> [<app>]
 */
import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;
import com.caltarex.licensemgr.interfaces.LicenseMgrListener;

import java.net.InetAddress;

public class RequestLicense {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: RequestLicense <feature> [<app>]");
            return;
        }
        LicenseMgr mgr = LicenseMgrFactory.getLicenseManager();
        mgr.setHostname(InetAddress.getLocalHost().getHostName());
        mgr.setAppName("RequestLicense");
        mgr.setInstanceName("example");

        LicenseMgrListener listener = new LicenseMgrListener() {
            public void handleEvent(LicenseMgrEvent event) {
                System.out.println("Event " + event.getEventType() + " on licence " + event.getEventLicenseId()
                        + ": " + event.getEventMsg());
            }
        };
        String app = (args.length > 1) ? args[1] : null;
        Integer id = mgr.haveLicenseFor(args[0], app, listener);
        if (id == null) {
            System.out.println("No licence for " + args[0] + (app == null ? "" : "." + app));
            return;
        }
        System.out.println("Licence granted, id " + id);
        mgr.releaseLicenseFor(id);
        System.out.println("Licence " + id + " released");
    }
}

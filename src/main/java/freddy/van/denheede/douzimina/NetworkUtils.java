/*
 * Looks for a network by scanning the JVM's network interfaces. It reports that an interface is
 * up, not that any host can be reached.
 */
package freddy.van.denheede.douzimina;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {

    /**
     * True when some network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is excluded because it is up even offline; a device with only a
                // loopback interface gets false.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            // no interface could be read: no network
        }
        return false;
    }
}

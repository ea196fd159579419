/*
 * Picks a local IPv4 address by walking the host's network interfaces. An interface is skipped if
 * it is down, is loopback, matches an ignore pattern, or has an index no lower than the best found
 * so far. From each remaining interface, the first non-loopback IPv4 address becomes the current
 * result.
 */
package dravedor.os.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.apache.log4j.Logger;

public class InetUtils {
    private static Logger log = Logger.getLogger(InetUtils.class);

    /**
     * 第一个非回环的IPv4地址（网卡序号最小者优先）
     * @param ignore 忽略的网卡名称正则，多个以逗号分隔，可为Null
     * @return 没有时返回Null
     */
    public static InetAddress findFirstNonLoopbackAddress(String ignore) {
        InetAddress result = null;
        // Starts at MAX_VALUE so the first usable interface always qualifies. For example, if
        // interfaces with indexes 3 and then 2 each have an address, index 2 wins, and a later
        // index 5 is skipped.
        int lowestIndex = Integer.MAX_VALUE;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback() || isIgnored(networkInterface.getName(), ignore)
                        || networkInterface.getIndex() >= lowestIndex) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        result = address;
                        lowestIndex = networkInterface.getIndex();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            // A socket failure is only logged; whatever was found before it, possibly null, is
            // returned.
            log.warn("获取网卡地址错误", e);
        }
        return result;
    }

    private static boolean isIgnored(String name, String ignore) {
        if (ignore == null) {
            return false;
        }
        for (String regex : ignore.split(",")) {
            // Each comma-separated part is trimmed and empty parts are skipped, so
            // "eth0,,docker.*" works. String.matches needs the whole name to match, so "docker"
            // alone does not ignore "docker0".
            if (!regex.trim().isEmpty() && name.matches(regex.trim())) {
                return true;
            }
        }
        return false;
    }
}

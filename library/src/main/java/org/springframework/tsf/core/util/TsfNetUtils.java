/*
 * Probes whether a TCP connection to the given host and port can be opened within the timeout,
 * returning the result as a boolean and logging failures at debug level.
 */
package org.springframework.tsf.core.util;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsfNetUtils {

    /**
     * Logger.
     */
    private static Logger logger = LoggerFactory.getLogger(TsfNetUtils.class);

    /**
     * 判断是否能成功连接上
     *
     * @param host    地址
     * @param port    端口号
     * @param timeout 超时时间
     * @return 能连接上返回true，否则返回false
     */
    public static boolean testConnectivity(String host, int port, int timeout) {

        boolean status = false;

        // Try-with-resources closes the probe socket once connect returns or throws.
        try (Socket socket = new Socket()) {
            // Timeout is in milliseconds, and zero waits without limit.
            socket.connect(new InetSocketAddress(host, port), timeout);
            status = true;
        } catch (Throwable ex) {
            // Any failure, including a timeout or an unresolved host, is caught here, so the
            // caller only sees false.
            logger.debug("test connect error, ip:{}, port:{}, timeout:{}", host, port, timeout);
        }

        return status;
    }
}

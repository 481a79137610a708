// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder, whose own methods need
// Android-only internals (InetAddress.parseNumericAddress) and a kernel TUN driver. It keeps what
// the service sets, and establish() hands out one end of a connected pair of Unix sockets as the
// interface; the other end, peer(), is where a run sends packets into the tunnel.
package com.mimelor.vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static ShadowVpnServiceBuilder lastEstablished;

    @RealObject private VpnService.Builder realBuilder;

    private String session;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> disallowedApplications = new ArrayList<>();
    private int mtu;
    private boolean blocking;
    private ParcelFileDescriptor iface;
    private SocketChannel peer;

    /** The builder whose interface was established last, or null. */
    public static ShadowVpnServiceBuilder lastEstablished() {
        return lastEstablished;
    }

    @Resetter
    public static void reset() {
        lastEstablished = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The address and prefix are recorded unchecked, unlike VpnService.Builder, which throws
        // IllegalArgumentException for a malformed address or an out-of-range prefix.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        // The address is kept unchecked, whereas VpnService.Builder rejects a malformed one.
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Any value is kept here; VpnService.Builder throws IllegalArgumentException for an MTU of
        // zero or less.
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        // This never throws, unlike VpnService.Builder, which throws NameNotFoundException for a
        // package that is not installed.
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // This never returns null, unlike VpnService.Builder.establish, which returns null when
        // the app has not been prepared for VPN.
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("tun.sock"));
        SocketChannel end;
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            peer = SocketChannel.open(address);
            end = server.accept();
        } finally {
            Files.deleteIfExists(dir.resolve("tun.sock"));
            Files.delete(dir);
        }
        // Robolectric's ParcelFileDescriptor is backed by a RandomAccessFile: open one, then let
        // it hold the socket's descriptor in place of the file's.
        File placeholder = File.createTempFile("tun", ".fd");
        iface = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
        placeholder.delete();
        try {
            RandomAccessFile file = (RandomAccessFile) field(Shadow.extract(iface).getClass(), "file")
                    .get(Shadow.extract(iface));
            Field fdField = field(RandomAccessFile.class, "fd");
            FileDescriptor fileFd = (FileDescriptor) fdField.get(file);
            fdField.set(file, field(end.getClass(), "fd").get(end));
            // Closes the file's own descriptor alone; closing through a stream would close the
            // RandomAccessFile, and with it the socket.
            Method close = FileDescriptor.class.getDeclaredMethod("close");
            close.setAccessible(true);
            close.invoke(fileFd);
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot hand out the socket as the interface", e);
        }
        lastEstablished = this;
        return iface;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public String session() { return session; }
    public List<String> addresses() { return addresses; }
    public List<String> routes() { return routes; }
    public List<String> dnsServers() { return dnsServers; }
    public List<String> disallowedApplications() { return disallowedApplications; }
    public int mtu() { return mtu; }
    public boolean blocking() { return blocking; }
    /** The interface that establish() handed out. */
    public ParcelFileDescriptor iface() { return iface; }
    /** The device's other end: what is written here is what the tunnel's reader gets. */
    public SocketChannel peer() { return peer; }
}

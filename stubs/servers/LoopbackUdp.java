// Stand-in for the home network's UDP multicast (SSDP's group), as a JVM setting like the HTTP proxy one: installed
// as the factory of the JVM's datagram sockets, it binds each of them on this machine's loopback and hands what is
// sent to a multicast group and port to the sockets of this JVM that joined that group on that port. A datagram
// to any address off this machine is refused, so nothing the app sends leaves it.
package servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.DatagramSocketImplFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoopbackUdp extends DatagramSocketImpl {

    /** The sockets that joined each group, by "group:port". */
    private static final Map<String, List<LoopbackUdp>> members = new ConcurrentHashMap<>();
    private static boolean installed;

    private DatagramChannel channel;
    private DatagramSocket receiver;
    private int timeout;

    /** Makes every datagram socket of this JVM one of these, once. */
    public static synchronized void install() throws IOException {
        if (!installed) {
            try {
                DatagramSocket.setDatagramSocketImplFactory(new DatagramSocketImplFactory() {
                    @Override
                    public DatagramSocketImpl createDatagramSocketImpl() {
                        return new LoopbackUdp();
                    }
                });
            } catch (SocketException alreadyInstalled) {
                // installed by another copy of this class (one per class loader): the same routing
            }
            installed = true;
        }
    }

    @Override
    protected void create() throws SocketException {
        try {
            channel = DatagramChannel.open();
            receiver = channel.socket();
        } catch (IOException e) {
            throw new SocketException(e.toString());
        }
    }

    @Override
    protected void bind(int lport, InetAddress laddr) throws SocketException {
        try {
            channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        } catch (IOException e) {
            throw new SocketException(e.toString());
        }
        // The port asked for is the one the socket is known by in its groups; the real one is taken from loopback.
        localPort = lport != 0 ? lport : receiver.getLocalPort();
    }

    @Override
    protected void send(DatagramPacket p) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(p.getData(), p.getOffset(), p.getLength());
        if (p.getAddress().isMulticastAddress()) {
            List<LoopbackUdp> group = members.get(key(p.getAddress(), p.getPort()));
            if (group != null) {
                for (LoopbackUdp member : group) {
                    channel.send(data.duplicate(), member.receiver.getLocalSocketAddress());
                }
            }
        } else if (p.getAddress().isLoopbackAddress()) {
            channel.send(data, new InetSocketAddress(p.getAddress(), p.getPort()));
        } else {
            throw new IOException("No such address on the home network: " + p.getAddress());
        }
    }

    @Override
    protected void receive(DatagramPacket p) throws IOException {
        receiver.setSoTimeout(timeout);
        receiver.receive(p);
    }

    @Override
    protected int peek(InetAddress i) throws IOException {
        throw new IOException("peek is not used");
    }

    @Override
    protected int peekData(DatagramPacket p) throws IOException {
        throw new IOException("peek is not used");
    }

    @Override
    protected void join(InetAddress group) {
        members.computeIfAbsent(key(group, localPort), k -> new CopyOnWriteArrayList<>()).add(this);
    }

    @Override
    protected void leave(InetAddress group) {
        List<LoopbackUdp> list = members.get(key(group, localPort));
        if (list != null) {
            list.remove(this);
        }
    }

    @Override
    protected void joinGroup(SocketAddress group, NetworkInterface netIf) {
        join(((InetSocketAddress) group).getAddress());
    }

    @Override
    protected void leaveGroup(SocketAddress group, NetworkInterface netIf) {
        leave(((InetSocketAddress) group).getAddress());
    }

    @Override
    protected void close() {
        for (List<LoopbackUdp> list : members.values()) {
            list.remove(this);
        }
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void setTTL(byte ttl) {
    }

    @Override
    protected byte getTTL() {
        return 1;
    }

    @Override
    protected void setTimeToLive(int ttl) {
    }

    @Override
    protected int getTimeToLive() {
        return 1;
    }

    @Override
    public void setOption(int optID, Object value) {
        if (optID == SocketOptions.SO_TIMEOUT) {
            timeout = (Integer) value;
        }
    }

    @Override
    public Object getOption(int optID) {
        switch (optID) {
            case SocketOptions.SO_TIMEOUT:
                return timeout;
            case SocketOptions.SO_RCVBUF:
            case SocketOptions.SO_SNDBUF:
                return 65536;
            case SocketOptions.SO_REUSEADDR:
            case SocketOptions.IP_MULTICAST_LOOP:
                return Boolean.TRUE;
            case SocketOptions.IP_MULTICAST_IF:
            case SocketOptions.SO_BINDADDR:
                return InetAddress.getLoopbackAddress();
            default:
                return null;
        }
    }

    private static String key(InetAddress group, int port) {
        return group.getHostAddress() + ":" + port;
    }
}

/*
 * Supplies a UPnP transport with addresses from a single named network interface. The constructor
 * looks the interface up by name, throws InitializationException if it is absent, and then fills
 * the addresses list once with its IPv4 addresses. getBindAddresses and hasUsableNetwork use that
 * list, while getLocalAddress and getAddressNetworkPrefixLength query the interface afresh.
 * Multicast settings are fixed to the SSDP group and port, and listen ports are left to the
 * system.
 */
package com.htc.mirrorlinkserver.descriptor;

import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * Filters the network addresses to use only one given interface. <br>
 * Only the IPv4 addresses of that interface are used. If the interface is not
 * available an {@link InitializationException} is thrown.
 * 
 */
public class AndroidNetworkAddressFactory implements NetworkAddressFactory {

    private static final String logTag = AndroidNetworkAddressFactory.class.getSimpleName();
    protected NetworkInterface networkInterface;
    /**
     * Filled only by discoverAddresses, which appends without clearing; after construction it
     * holds each IPv4 address of the interface.
     */
    protected List<InetAddress> addresses = new ArrayList<InetAddress>();

    /**
     * initialize for the selected network interface. If interface does not
     * exist, an {@link InitializationException} is thrown.
     * 
     * @param netInterfaceName Name of the desired network interface
     */
    public AndroidNetworkAddressFactory(String netInterfaceName) {
        this.networkInterface = findNetworkInterface(netInterfaceName);
        if (this.networkInterface == null) {
            throw new InitializationException("Could not discover network interface of type : "
                    + netInterfaceName);

        }
        Log.i(logTag, "Discovered " + netInterfaceName + " network interface: "
                + networkInterface.getDisplayName());
        discoverAddresses();
    }

    /**
     * helper method to check if interface exists.
     * 
     * @param netInterfaceName Name of the desired network interface
     * @return if an interface with given name exists an instance of
     *         {@link NetworkInterface}, otherwise null
     */
    public static NetworkInterface findNetworkInterface(String netInterfaceName) {
        Enumeration<NetworkInterface> interfaces;
        NetworkInterface netinter = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Log.i(logTag, "No network interfaces available");
            return null;
        }
        // The match is exact and case-sensitive; netinter is reset after each miss, so running off
        // the end returns null rather than the last interface seen.
        while (interfaces.hasMoreElements()) {
            netinter = interfaces.nextElement();
            if (netinter.getName().equals(netInterfaceName)) {
                break;
            }
            netinter = null;
        }
        return netinter;
    }

    /**
     * prep list of addresses available for selected interface.
     * 
     * @param networkInterface the interface to list
     * @return all addresses of the interface
     */
    protected List<InetAddress> listAddresses(NetworkInterface networkInterface) {
        // Copies the enumeration into a list, so the result reflects the interface at the time of
        // the call.
        List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
        return addresses;
    }

    protected void discoverAddresses() {
        try {
            Log.i(logTag, "Discovering addresses of interface: " + networkInterface.getDisplayName());
            for (InetAddress address : listAddresses(networkInterface)) {
                if (address == null) {
                    Log.i(logTag, "Network has a null address: " + networkInterface.getDisplayName());
                    continue;
                }
                if (isUsableAddress(address)) {
                    Log.i(logTag, "Discovered usable network interface address: "
                            + address.getHostAddress());
                    addresses.add(address);
                } else {
                    Log.i(logTag, "Ignoring non-usable network interface address: "
                            + address.getHostAddress());
                }
            }
        } catch (Exception ex) {
            // Any failure, runtime exceptions included, is wrapped in InitializationException, so
            // construction fails as a whole.
            throw new InitializationException("Could not not analyze local network interfaces: "
                    + ex, ex);
        }
    }

    @Override
    public boolean hasUsableNetwork() {
        // True only when at least one IPv4 address was found; an interface with only IPv6
        // addresses counts as unusable.
        return networkInterface != null && addresses.size() > 0;
    }

    protected boolean isUsableAddress(InetAddress address) {
        boolean isUsable = address instanceof Inet4Address;
        if (!isUsable) {
            Log.i(logTag, "Skipping unsupported non-IPv4 address: " + address);
        }
        return isUsable;
    }

    @Override
    public void logInterfaceInformation() {
    }

    @Override
    public byte[] getHardwareAddress(InetAddress inetAddress) {
        return null;
    }

    @Override
    public InetAddress getMulticastGroup() {
        try {
            // SSDP multicast group; an IP literal is parsed without any name lookup.
            return InetAddress.getByName("239.255.255.250");
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getMulticastPort() {
        // Standard SSDP port, paired with the multicast group above.
        return 1900;
    }

    @Override
    public int getMulticastResponsePort() {
        // 0 lets the system choose the port of the unicast datagram socket (search responses).
        return 0;
    }

    @Override
    public int getStreamListenPort() {
        // 0 lets the system pick a free port for the stream server.
        return 0;
    }

    /**
     * Ignores remoteAddress and scans the passed interface, not the filtered list, returning its
     * first address of the requested family; with none it throws IllegalStateException.
     */
    @Override
    public InetAddress getLocalAddress(NetworkInterface networkInterface, boolean isIPv6,
            InetAddress remoteAddress) {
        for (InetAddress address : listAddresses(networkInterface)) {
            boolean add = !isIPv6 && address instanceof Inet4Address;
            add = add || isIPv6 && address instanceof Inet6Address;
            if (add) {
                return address;
            }
        }
        throw new IllegalStateException(
                "Can't find any IPv4 or IPv6 address on interface: " + networkInterface.getDisplayName());
    }

    @Override
    public Iterator<InetAddress> getBindAddresses() {
        return addresses.iterator();
    }

    @Override
    public Iterator<NetworkInterface> getNetworkInterfaces() {
        // Always exactly one interface, the one found at construction.
        List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
        interfaces.add(networkInterface);
        return interfaces.iterator();
    }

    @Override
    public InetAddress getBroadcastAddress(InetAddress inetAddress) {
        return null;
    }

    /**
     * Returns the prefix of the interface address equal to the given one, but only when it lies
     * between 1 and 31. A /24 IPv4 address gives 24, while /32, any prefix of 32 or more, or an
     * address not on the interface gives null.
     */
    @Override
    public Short getAddressNetworkPrefixLength(InetAddress address) {
        Short prefix = null;
        for (InterfaceAddress ifAddr : networkInterface.getInterfaceAddresses()) {
            if (ifAddr != null && ifAddr.getAddress().equals(address)) {
                short prefLen = ifAddr.getNetworkPrefixLength();
                prefix = prefLen > 0 && prefLen < 32 ? prefLen : null;
                break;
            }
        }
        return prefix;
    }
}

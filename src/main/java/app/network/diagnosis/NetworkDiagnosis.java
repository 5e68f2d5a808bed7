/*
 * Diagnoses why a network fails a connectivity check and posts the outcome to a Handler.
 * startDiagnosis first sends an HTTP probe to a configured server. Only when no response code is
 * obtained does it go on to check routing rules, then iptables, and finally a traceroute to a
 * default DNS server. checkIptables inserts temporary checkpoint rules into iptables chains
 * through a system command service, sends one TCP or ICMP probe and reads which rule matched. It
 * then removes the checkpoints and recurses into target chains other than DROP or REJECT. Results
 * are posted as message 100, with the network id as arg1, a code as arg2 and sometimes a detail
 * string.
 */
package app.network.diagnosis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.IOplusNetworkCmdService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkDiagnosis {
    /**
     * These are the result codes placed in arg2 of the Handler message; startDiagnosis also posts
     * the literal 1 when the default DNS server answers a reachability check.
     */
    private static final int NET_NORMAL = 0;
    private static final int ERR_ROUTING_NOTFOUND = 4;
    private static final int ERR_IPTABLES_BLOCKED = 2;
    private static final int ERR_UNREACHABLE_TO_SERVER = 5;
    private static final int ERR_NEED_AUTHENTICATION = 6;
    private static final int ERR_UNKNOWN_EXCEPTION = 11;

    public String testServer;
    public String defaultDnsServer;
    public Context context;

    /**
     * Cached binder proxy; read through getNetdService, which replaces it when the remote process
     * has died.
     */
    public IOplusNetworkCmdService netdService = null;

    /**
     * One table/chain pair to instrument. output selects the address order used by Probe.describe,
     * and enabled records whether the add command succeeded, so only inserted checkpoints are
     * checked and deleted.
     */
    public final class Checkpoint {
        public String table;
        public String chain;
        public boolean output;
        public boolean enabled;
        public Probe probe;

        public Checkpoint(String table, String chain, boolean output) {
            this.table = table;
            this.chain = chain;
            this.output = output;
            this.enabled = false;
        }
    }

    /**
     * Describes the packet that checkIptables sends and the checkpoint rules match on: source IPv4
     * address, destination, ports and protocol.
     */
    public static final class Probe {
        public InetAddress srcAddress;
        public InetAddress dstAddress;
        public int localPort;
        public int remotePort;
        public String protocol;
        public Socket socket;

        public Probe(LinkProperties linkProperties, InetAddress dstAddress, boolean tcp) {
            srcAddress = null;
            localPort = remotePort = 0;
            this.dstAddress = dstAddress;

            // ipv4 only
            for(InetAddress address : linkProperties.getAddresses()) {
                if(address instanceof Inet4Address) {
                    srcAddress = address;
                    break;
                }
            }

            if(tcp) {
                socket = new Socket();
                protocol = "tcp";
                try {
                    // Port 0 lets the system choose the local port, which then identifies this
                    // probe's packets in the rules; a null srcAddress binds to the wildcard
                    // address. On failure both ports stay 0 and the socket is unbound.
                    socket.bind(new InetSocketAddress(srcAddress, 0));
                    localPort = socket.getLocalPort();
                    remotePort = 80;
                }
                catch (IOException e) {
                    NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("Bind to src failed: ").append(e.getMessage()).toString());
                }
            }
            else {
                // ICMP probes carry no ports, so both stay 0 and no socket is created.
                protocol = "icmp";
            }
        }

        public final String describe(boolean output) {
            StringBuilder sb = new StringBuilder();

            // Outbound chains see the packet from source to destination, while inbound chains see
            // the reply, so the order is swapped. Example: source S port 40000, destination D port
            // 80 gives S 40000 D 80 tcp for output and D 80 S 40000 tcp otherwise.
            if(output) {
                sb.append(srcAddress==null?"null":srcAddress.getHostAddress()).append(" ").append(localPort);
                sb.append(" ").append(dstAddress==null?"null":dstAddress.getHostAddress()).append(" ").append(remotePort);
            }
            else {
                sb.append(dstAddress==null?"null":dstAddress.getHostAddress()).append(" ").append(remotePort);
                sb.append(" ").append(srcAddress==null?"null":srcAddress.getHostAddress()).append(" ").append(localPort);
            }

            sb.append(new StringBuilder(" ").append(protocol).toString());

            return sb.toString();
        }

    }

    /**
     * Four inbound (output=false) and four outbound chains. The list has a fixed size, and its
     * Checkpoint objects are shared and mutated (probe, enabled) across every call that passes
     * this list.
     */
    public List<Checkpoint> checkpoints = Arrays.asList(
            new Checkpoint("raw", "PREROUTING", false),
            new Checkpoint("mangle", "PREROUTING", false),
            new Checkpoint("mangle", "INPUT", false),
            new Checkpoint("filter", "INPUT", false),
            new Checkpoint("raw", "OUTPUT", true),
            new Checkpoint("mangle", "OUTPUT", true),
            new Checkpoint("filter", "OUTPUT", true),
            new Checkpoint("mangle", "POSTROUTING", true)
    );

    public NetworkDiagnosis(Context context) {
        super();
        this.context = context;
    }

    // checkIptables() returns an error string suppose iptables error occured
    public final String checkIptables(List<Checkpoint> checkpoints, LinkProperties linkProperties, InetAddress dstAddress, boolean tcp) {
        NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("checkIptables start, checkpoints cnt=").append(checkpoints.size()).toString());

        // One probe is shared by every checkpoint in this pass, so all the rules match the same
        // packet.
        Probe probe = new Probe(linkProperties, dstAddress, tcp);

        for(Checkpoint checkpoint : checkpoints) {
            // A checkpoint that is already enabled is not re-added and keeps the probe it was
            // added with.
            if(!checkpoint.enabled) {
                StringBuilder sb;
                int[] error;
                checkpoint.probe = probe;

                sb = new StringBuilder("oplusNetworkDiagnosis ipt add")
                        .append(new StringBuilder(" ").append(checkpoint.table))
                        .append(" " + checkpoint.chain)
                        .append(" " + checkpoint.probe.describe(checkpoint.output));
                error = new int[]{0};
                try {
                    // The error out-array is not inspected, so only an exception, including a null
                    // service, keeps enabled false.
                    getNetdService().oplusNetdCmdParse(sb.toString(), error);
                    checkpoint.enabled = true;
                } catch(Exception e) {
                    NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("addIptCheckpoint cmd error").append(e.getMessage()).toString());
                }
            }
        }

        // Send probe to check iptables (a socket whose bind failed is not connected)
        if(probe.protocol.equals("tcp")) {
           // Unbound sockets are skipped. The connect outcome is ignored because the probe only
           // has to traverse the chains, and close runs only after a successful connect.
           if(probe.socket.isBound())
           try {
               probe.socket.connect(new InetSocketAddress(probe.dstAddress, probe.remotePort),3000);
               probe.socket.close();
           } catch(IOException e) {
               // ignore
           }
        } else if(probe.protocol.equals("icmp")) {
            try {
                // The reachability answer is ignored; the call only generates the probe traffic.
                probe.dstAddress.isReachable(3000);
            } catch(IOException e) {
                // ignore
            }
        }

        ArrayList<Checkpoint> subCheckpoints = new ArrayList<>();
        String err = "";
        // Captures the word after -j in a rule line, i.e. the jump target; a line containing -j
        // DROP yields DROP.
        Pattern pattern = Pattern.compile(".* -j (\\w*).*");
        for(Checkpoint checkpoint : checkpoints) {
            StringBuilder sb;
            int[] error;
            String out = null;

            if(checkpoint.enabled) {
                sb = new StringBuilder("oplusNetworkDiagnosis ipt check")
                        .append(new StringBuilder(" ").append(checkpoint.table))
                        .append(" " + checkpoint.chain)
                        .append(" " + checkpoint.probe.describe(checkpoint.output));
                error = new int[]{0};
                try {
                    // An exception leaves out null, which the parsing below treats as no finding.
                    out = getNetdService().oplusNetdCmdParse(sb.toString(), error);
                } catch (Exception e) {
                    NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("checkIpt cmd error").append(e.getMessage()).toString());
                }
            }

            if(out != null && !out.isEmpty()) {
                try {
                    // Output that parses as an integer counts as no finding; only non-numeric
                    // output is read as a matched rule.
                    Integer.parseInt(out);
                } catch (NumberFormatException e) {
                    Matcher matcher = pattern.matcher(out);
                    if(matcher.find()) {
                        // A DROP or REJECT target is appended to err as table:line; followed by a
                        // semicolon. Any other target queues a new checkpoint on that chain in the
                        // same table to follow the packet further. Output without a -j target is
                        // also recorded as an error.
                        if("DROP".equals(matcher.group(1)) || "REJECT".equals(matcher.group(1))) {
                            err = new StringBuilder(err).append(checkpoint.table).append(":").append(out).append(";").toString();
                        } else {
                            subCheckpoints.add(new Checkpoint(checkpoint.table, matcher.group(1), checkpoint.output));
                        }
                    } else {
                        err = new StringBuilder(err).append(checkpoint.table).append(":").append(out).append(";").toString();
                    }
                }
            }

            // Deletion follows the check in the same loop, so checkpoints enabled in this pass are
            // removed before any recursion. A failed delete leaves enabled true, and later passes
            // then skip re-adding it.
            if(checkpoint.enabled) {
                sb = new StringBuilder("oplusNetworkDiagnosis ipt del")
                        .append(new StringBuilder(" ").append(checkpoint.table))
                        .append(" " + checkpoint.chain)
                        .append(" " + checkpoint.probe.describe(checkpoint.output));
                error = new int[]{0};
                try {
                    getNetdService().oplusNetdCmdParse(sb.toString(), error);
                    checkpoint.enabled = false;
                } catch (Exception e) {
                    NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("removeIptCheckpoint cmd error").append(e.getMessage()).toString());
                }
            }
        }

        // Recursion happens only when this level found no error. It builds a fresh Probe, so a TCP
        // probe binds a new socket and port; an empty result means nothing was found.
        if(err.isEmpty() && !subCheckpoints.isEmpty()) {
            err = checkIptables(subCheckpoints, linkProperties, dstAddress, tcp);
        }

        return err;
    }

    public final void checkTcp2(Network network, LinkProperties linkProperties, Handler uiHandler, InetAddress dst) {
        NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("checkTcp() start, dstAddr=")
                .append(dst.getHostAddress()).toString());

        // Uses a TCP probe to port 80. When iptables shows nothing blocking, ERR_UNKNOWN_EXCEPTION
        // is reported.
        String err = checkIptables(checkpoints, linkProperties, dst,true);
        if(!err.isEmpty()) {
            uiHandler.obtainMessage(100,network.getNetId(),ERR_IPTABLES_BLOCKED,err).sendToTarget();
        } else {
            uiHandler.obtainMessage(100,network.getNetId(),ERR_UNKNOWN_EXCEPTION).sendToTarget();
        }
    }

    public final void startDiagnosis(Network network, Handler uiHandler) {
        InetAddress testServerIp;
        InetAddress dnsServerIp = null;
        // Both config values are re-read on every run and kept in fields for the later fallbacks.
        testServer = NetworkUtils.getNetworkConfigUrl(context,"CHECK_NETWORK_SERVER_03");
        defaultDnsServer = NetworkUtils.getNetworkConfigUrl(context,"DEFAULT_DNS_SERVER");
        NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("start diagnosis, testing server=").append(testServer).toString());
        HttpURLConnection conn = null;
        int respCode = 0;
        try {
            conn = (HttpURLConnection) network.openConnection(new URL(testServer));
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // Redirects are not followed, so a 3xx status reaches the classification below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Connection", "close");
            conn.connect();
            respCode = conn.getResponseCode();
            NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","httpProbe result = " + respCode);
        } catch (IOException e) {
            NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","httpProbe failed! " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        String respMsg = "Response Code " + respCode;
        // respCode stays 0 only when the probe threw before a status was read; only then do the
        // deeper checks run.
        if(respCode == 0 ) {
            NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","checkNetwork() start");

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = cm.getLinkProperties(network);
            if(linkProperties == null) {
                uiHandler.obtainMessage(100, network.getNetId(), ERR_UNKNOWN_EXCEPTION, "Network Disconnected").sendToTarget();
                return;
            } else {
                int netid = network.getNetId();
                String ifName = linkProperties.getInterfaceName();
                NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","checkRouting start " + ifName + ", netid=" + netid);
                StringBuilder sb = new StringBuilder();
                // The command names the netid and interface, and its output is read as the list of
                // matching ip rules.
                sb.append("oplusNetworkDiagnosis ").append("iprule ").append(netid).append(" ").append(ifName);
                String cmd = sb.toString();
                boolean status;
                int[] error = {0};
                try {
                    // getNetdService() is called for its refresh and the field is then read
                    // directly; a null service yields null output.
                    String out = getNetdService() == null ? null : netdService.oplusNetdCmdParse(cmd, error);
                    if(out != null) {
                        if(!out.isEmpty()) {
                            NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","ip rule = " + out);
                            String[] lines = out.split("\n");
                            // status true reports ERR_ROUTING_NOTFOUND. Empty output counts as the
                            // rule missing. A single line is normal only if it contains 16000,
                            // while more lines or a line without it are reported. Null output or a
                            // RemoteException gives false and moves on to the iptables checks.
                            if (lines.length > 1 || !out.contains("16000")) { // Is expected rule omitted?
                                status = true;
                            } else {
                                status = false;
                            }
                        } else {
                            NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","default rule not found");
                            status = true;
                        }
                    } else {
                        NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","failed to get Ip rule list");
                        status = false;
                    }
                } catch (RemoteException e) {
                    NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("oplusNetd cmd error").append(e.getMessage()).toString());
                    status = false;
                }
                if(status) {
                    uiHandler.obtainMessage(100, network.getNetId(), ERR_ROUTING_NOTFOUND).sendToTarget();
                }
                else {
                    // Check iptables against the test server; if it can't be resolved, fall back to the default DNS server
                    try {
                        // Resolved through the network itself. Any failure, including a malformed
                        // URL or unknown host, takes the DNS-server path below.
                        testServerIp = network.getByName(new URL(testServer).getHost());
                        checkTcp2(network, linkProperties, uiHandler, testServerIp);
                    } catch (IOException e) {
                        NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("get TestServer ip failed! ").append(e.getMessage()).toString());

                        NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","checkIcmp() start");
                        try {
                            // Unlike the test server, the default DNS server is resolved with
                            // InetAddress rather than through the network.
                            dnsServerIp = InetAddress.getByName(defaultDnsServer);
                            // A reachable DNS server ends the run with code 1 and no detail, while
                            // false continues to the iptables check.
                            if(dnsServerIp.isReachable(3000)) {
                                uiHandler.obtainMessage(100, network.getNetId(), 1).sendToTarget();
                                return;
                            }
                        } catch(UnknownHostException un) {
                            NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("Default Dns Server invalid: ").append(defaultDnsServer).toString());
                            uiHandler.obtainMessage(100,network.getNetId(),ERR_UNKNOWN_EXCEPTION).sendToTarget();
                            return;
                        } catch (IOException e1) {
                            // dnsServerIp is non-null here, because getByName throws only
                            // UnknownHostException, which is handled above, so this exception
                            // comes from isReachable.
                            NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("DnsServer unreachable! ").append(dnsServerIp.getHostAddress()).toString());
                        }

                        // In ICMP mode the checkpoints match the DNS server address with no ports.
                        String iptErr = checkIptables(checkpoints,linkProperties,dnsServerIp,false);
                        if(!iptErr.isEmpty()) {
                            uiHandler.obtainMessage(100,network.getNetId(),ERR_IPTABLES_BLOCKED,iptErr).sendToTarget();
                            return;
                        }

                        NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","checkTrace start ".concat(dnsServerIp.getHostAddress()));

                        StringBuilder traceBuilder = new StringBuilder();
                        traceBuilder.append("oplusNetworkDiagnosis ").append("traceroute ").append(dnsServerIp.getHostAddress());
                        String cmdTrace = traceBuilder.toString();
                        String traceResult = null;
                        int[] traceError = {0};
                        try {
                            String out = getNetdService() == null ? null : netdService.oplusNetdCmdParse(cmdTrace, traceError);
                            if(out != null && !out.isEmpty()) {
                                NetworkUtils.logDebugWithTag("NetworkDiagnosisCore","traceroute result = " + out);
                                String[] lines = out.split("\n");
                                // Scans backwards for the last line reporting a time in ms. If it
                                // contains the DNS address, the result is SUCCESS; otherwise that
                                // hop line becomes the detail for ERR_UNREACHABLE_TO_SERVER.
                                for(int i=lines.length-1; i>=0; i--) {
                                    if(lines[i].contains("ms")) {
                                        if(lines[i].contains(dnsServerIp.getHostAddress())) {
                                            traceResult = "SUCCESS";
                                        } else {
                                            traceResult = lines[i];
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (RemoteException e1) {
                            NetworkUtils.logDebugWithTag("NetworkDiagnosisCore",new StringBuilder("oplusNetd cmd error").append(e1.getMessage()).toString());
                        }

                        // No timed hop, or a failed command, gives ERR_UNKNOWN_EXCEPTION; a
                        // successful trace also gives ERR_UNKNOWN_EXCEPTION, with a message saying
                        // the trace succeeded.
                        if(traceResult == null) {
                            uiHandler.obtainMessage(100, network.getNetId(), ERR_UNKNOWN_EXCEPTION).sendToTarget();
                        } else if(!traceResult.equals("SUCCESS")) {
                            uiHandler.obtainMessage(100, network.getNetId(), ERR_UNREACHABLE_TO_SERVER, traceResult).sendToTarget();
                        } else {
                            uiHandler.obtainMessage(100, network.getNetId(), ERR_UNKNOWN_EXCEPTION,"Trace to DnsServer success").sendToTarget();
                        }
                    }
                }
            }
        } else if (respCode == 204 || respCode >= 400) {
            // 204 and any code of 400 or more are reported as NET_NORMAL with the response text,
            // e.g. 404 posts code 0 with Response Code 404.
            uiHandler.obtainMessage(100, network.getNetId(), NET_NORMAL, respMsg).sendToTarget();
        } else if(respCode >= 300 && respCode < 400) {
            // Any code from 300 to 399, e.g. 302, is reported as ERR_NEED_AUTHENTICATION.
            uiHandler.obtainMessage(100,network.getNetId(),ERR_NEED_AUTHENTICATION,respMsg).sendToTarget();
        } else {
            // Remaining codes, e.g. 200 or 1xx, fall through to ERR_UNKNOWN_EXCEPTION with the
            // response text.
            uiHandler.obtainMessage(100,network.getNetId(),ERR_UNKNOWN_EXCEPTION,respMsg).sendToTarget();
        }
    }

    /**
     * The binder is cached once found and looked up again once its process has died. If the
     * lookup yields null, callers get null.
     */
    public final IOplusNetworkCmdService getNetdService() {
        // If the lookup throws, the previous value, possibly a dead proxy, is kept and returned.
        if(netdService == null || !netdService.asBinder().isBinderAlive()) {
            try {
                IBinder binder = ServiceManager.getService("oplusnetcmd");
                netdService = IOplusNetworkCmdService.Stub.asInterface(binder);
            } catch (Exception e) {
                android.util.Log.e("NetworkDiagnosisCore", new StringBuilder("mOplusNetd init failed").append(e.getMessage()).toString());
            }
        }
        return netdService;
    }

}

/*
 * Runs one participant in a ZooKeeper leader election. main connects, creates an ephemeral
 * sequential znode under the election path, picks the lowest-numbered child as leader, then blocks
 * in run() until the session closes or disconnects. Each node watches only its immediate
 * predecessor, so a departure wakes just one successor. Every participant writes the leader's name
 * into its own znode data, and the name passes down the chain when a successor's watch sees its
 * predecessor's data change. The zooKeeper handle serves both as the lock that keeps election
 * steps apart from event callbacks and as the monitor run() waits on.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class LeaderElection implements Watcher {

    private static final String myAddress = "192.168.184.10:2181";
    private static final String address = "172.29.3.101:2181";
    /**
     * Milliseconds; if contact is lost for longer, the server expires the session and deletes this
     * participant's ephemeral znode.
     */
    private static final int SESSION_TIMEOUT = 3000;
    private String ELECTION_NAMESPACE = "/election";
    private ZooKeeper zooKeeper;
    private String TARGET_ZNODE = "/target_znode";
    private String currentZnodeName = "";
    private String currentZnodeFullName = "";
    private String prevZnode = "";
    private String prevZnodeFullName = "";
    private String leader = "";
    /**
     * Guarded by the zooKeeper monitor: process() sets it and run() reads it.
     */
    private boolean connectionEnded = false;


    public static void main(String[] args) throws IOException, InterruptedException, KeeperException {
        LeaderElection leaderElection = new LeaderElection();
        leaderElection.connectToZookeeper();
        leaderElection.volunteerForLeader();
        // electLeader depends on currentZnodeName, which volunteerForLeader sets, so this order is
        // required.
        leaderElection.electLeader();
        leaderElection.run();
        leaderElection.close();
    }

    public void electLeader() throws InterruptedException, KeeperException {
        synchronized(zooKeeper) {
            List<String> children = zooKeeper.getChildren(ELECTION_NAMESPACE, this);
            // Sequence suffixes are zero-padded, so string order is creation order:
            // [node_0000000005, node_0000000002, node_0000000007] sorts with node_0000000002
            // first, and that node becomes leader.
            Collections.sort(children);
            leader = children.get(0);
            if (currentZnodeName.equals(leader)) {
                prevZnode = currentZnodeName;
            } else {
                // The entry just before ours is the predecessor; in the example above,
                // node_0000000007 gets node_0000000005.
                prevZnode = children.get(children.indexOf(currentZnodeName) - 1);
                prevZnodeFullName = ELECTION_NAMESPACE + "/" + prevZnode;
                // exists() registers a watch on the predecessor; its deletion or data change
                // arrives in process(). If it left after getChildren, look again.
                if (zooKeeper.exists(prevZnodeFullName, this) == null) {
                    // Re-listing finds the new predecessor, or makes this node leader if none is
                    // left.
                    electLeader();
                    return;
                }
            }
            System.out.println("prevZnode from ElectLeader : " + prevZnode);
            setLeaderInData();
        }
    }

    private void setLeaderInData() throws InterruptedException, KeeperException {
        synchronized(zooKeeper) {
            // Version -1 overwrites regardless of the current version; this write fires the
            // successor's exists/getData watch.
            zooKeeper.setData(currentZnodeFullName, leader.getBytes(), -1);
            System.out.println("The Leader is Set in Node's Data");
            System.out.println("The Leader is : " + leader);
        }
    }

    private void volunteerForLeader() throws InterruptedException, KeeperException {
        String znodePref = ELECTION_NAMESPACE + "/" + "node_";
        // Ephemeral, so the node disappears with the session, which triggers the successor's
        // NodeDeleted; sequential, so the server appends an increasing number.
        String path = zooKeeper.create(znodePref, new byte[]{}, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
        currentZnodeFullName = path;
        // Strips the namespace so the name matches the bare child names getChildren returns.
        currentZnodeName = path.replace(ELECTION_NAMESPACE + "/", "");
        System.out.println("I am Node " + currentZnodeName);
    }

    private void close() {
        synchronized(zooKeeper) {
            try {
                zooKeeper.close();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void connectToZookeeper() throws IOException {
        // The system property, when set, overrides the built-in default address.
        this.zooKeeper = new ZooKeeper(System.getProperty("zookeeper.address", myAddress), SESSION_TIMEOUT, this);
    }

    public void run() throws InterruptedException {
        synchronized (zooKeeper) {
            // Blocks until process() marks the connection ended on Closed or Disconnected.
            while (!connectionEnded) {
                // wait releases the monitor so process() can set the flag; the loop re-checks
                // after every wakeup.
                zooKeeper.wait();
            }
        }
    }


    @Override
    public void process(WatchedEvent watchedEvent) {
        switch (watchedEvent.getType()) {
            case None:
                if (watchedEvent.getState() == Event.KeeperState.SyncConnected) {
                    System.out.println("Successfully connected to ZooKeeper");
                } else {
                    if (watchedEvent.getState() == Event.KeeperState.Closed) {
                        System.out.println("Connection Closed");
                        synchronized (zooKeeper) {
                            connectionEnded = true;
                            zooKeeper.notifyAll();
                        }
                    } else if (watchedEvent.getState() == Event.KeeperState.Disconnected) {
                        System.out.println("Disconnected");
                        synchronized (zooKeeper) {
                            connectionEnded = true;
                            zooKeeper.notifyAll();
                        }
                    }
                }
                break;
            case NodeDeleted:
                try {
                    System.out.println("Detecting Node Deleted ");
                    System.out.println("prev full name is :  " + prevZnodeFullName);
                    // The leader was our predecessor, so this node is next in order and takes over
                    // without re-listing. Otherwise a middle node left, and electLeader finds and
                    // watches the new predecessor.
                    if (leader.equals(prevZnode)) {
                        leader = currentZnodeName;
                        prevZnode = currentZnodeName;
                        prevZnodeFullName = currentZnodeFullName;
                        setLeaderInData();
                    } else {
                        electLeader();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (KeeperException e) {
                    throw new RuntimeException(e);
                }
                break;
            case NodeDataChanged:
                try {
                    System.out.println("Detecting Node Data Changed");
                    // Passing this as the watcher re-registers the watch, so later leader changes
                    // upstream keep flowing to this node and its successors.
                    byte[] newLeader = zooKeeper.getData(prevZnodeFullName, this, new Stat());
                    leader = new String(newLeader, StandardCharsets.UTF_8);
                    setLeaderInData();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (KeeperException e) {
                    throw new RuntimeException(e);
                }
        }
    }
}

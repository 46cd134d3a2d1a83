/*
 * Tests leader election by starting LeaderElection.main instances in threads against an in-process
 * ZooKeeper server on a free loopback port, then reading the children of /election through a
 * separate client. Each child's data is compared with the name of the child expected to lead.
 * Before each test, the server starts, its address goes into the zookeeper.address system
 * property, and the persistent /election parent is created. Tests then delete children to force
 * failover and check what each remaining instance writes.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs LeaderElection.main instances against a ZooKeeper server started in-process on loopback. */
class LeaderElectionTest {

    @TempDir
    File dataDir;
    private ServerCnxnFactory factory;
    private ZooKeeper client;
    private final List<Thread> instances = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port, which getLocalPort later reports;
        // 100 caps client connections.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        // The temporary directory serves as both snapshot and log directory, with a 2000 ms tick.
        factory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
        String address = "127.0.0.1:" + factory.getLocalPort();
        System.setProperty("zookeeper.address", address);
        client = new ZooKeeper(address, 3000, event -> { });
        // The parent must exist before any instance starts, since every instance's node goes under
        // it.
        client.create("/election", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    @AfterEach
    void stopServer() throws Exception {
        client.close();
        factory.shutdown();
    }

    /** Starts instances through main, one after another, each once the one before has joined. */
    private List<String> startInstances(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            Thread thread = new Thread(() -> {
                try {
                    LeaderElection.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Daemon threads keep an instance still blocked in main from holding the JVM open
            // after the tests.
            thread.setDaemon(true);
            thread.start();
            instances.add(thread);
            // The loop counter is copied because the lambda needs an effectively final value;
            // after the second start it waits for exactly two children.
            int joined = i;
            // Waiting here keeps join order equal to start order, so the sorted children line up
            // with the instances.
            waitFor(() -> children().size() == joined);
        }
        return children();
    }

    private List<String> children() {
        try {
            List<String> children = client.getChildren("/election", false);
            // Sorting by name puts the node the tests expect to lead at index 0.
            Collections.sort(children);
            return children;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean holds(String node, String leader) {
        try {
            // Any failure, such as a missing node, is rethrown and ends the surrounding wait
            // instead of returning false.
            return leader.equals(new String(client.getData("/election/" + node, false, null), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int version(String node) {
        try {
            // The version rises on every write, even one that stores the same leader name again.
            return client.exists("/election/" + node, false).getVersion();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Polling every 50 ms for up to 10 s; past the deadline the assertion fails with
            // "timed out".
            assertFalse(System.currentTimeMillis() > deadline, "timed out");
            Thread.sleep(50);
        }
    }

    @Test
    void joinAndElect() throws Exception {
        List<String> nodes = startInstances(3);
        // The leader's own node must also name itself.
        waitFor(() -> nodes.stream().allMatch(node -> holds(node, nodes.get(0))));
    }

    @Test
    void failoverAndFollow() throws Exception {
        List<String> nodes = startInstances(3);
        // The last instance naming the leader shows that every instance has settled.
        waitFor(() -> holds(nodes.get(2), nodes.get(0)));
        client.delete("/election/" + nodes.get(0), -1);
        // The middle node becomes leader, and the last node now follows it.
        waitFor(() -> holds(nodes.get(1), nodes.get(1)) && holds(nodes.get(2), nodes.get(1)));
    }

    @Test
    void followerWatchesNewPredecessorWhenFollowerLeaves() throws Exception {
        List<String> nodes = startInstances(3);
        waitFor(() -> holds(nodes.get(2), nodes.get(0)));
        // The leader is unchanged, so the data alone cannot show a rewrite, but a higher version
        // can.
        int version = version(nodes.get(2));
        client.delete("/election/" + nodes.get(1), -1);
        // The last instance writes its leader again once it watches its new predecessor.
        waitFor(() -> version(nodes.get(2)) > version);
        client.delete("/election/" + nodes.get(0), -1);
        // With nodes 0 and 1 gone, the last node is the only one left and names itself.
        waitFor(() -> holds(nodes.get(2), nodes.get(2)));
    }

    @Test
    void followerWatchesPredecessorThatLeavesWhileItLooks() throws Exception {
        List<String> nodes = startInstances(3);
        waitFor(() -> holds(nodes.get(2), nodes.get(0)));
        // The leader goes while the last instance looks for its new predecessor.
        client.delete("/election/" + nodes.get(1), -1);
        // No wait between the two deletes, so the second may land while the last instance is still
        // handling the first.
        client.delete("/election/" + nodes.get(0), -1);
        waitFor(() -> holds(nodes.get(2), nodes.get(2)));
    }

    @Test
    void runsUntilConnectionEnds() throws Exception {
        startInstances(3);
        factory.shutdown();
        for (Thread instance : instances) {
            // Each instance gets up to 10 s to return from main after the server stops.
            instance.join(10_000);
            assertFalse(instance.isAlive(), "main still running after the server stopped");
        }
    }
}

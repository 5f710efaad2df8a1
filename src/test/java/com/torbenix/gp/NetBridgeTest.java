/*
 * Plays real local-network sessions between several MainActivity instances over actual TCP and UDP
 * sockets. NetBridge hands events to the page as one script calling window.__netEvents with a JSON
 * array; collect parses each new script, pump lets network threads run and advances the paused
 * main looper so batches flush, and take removes the first event of a type so later waits see
 * later events. Pages and extra sockets are listed so tearDown can release the fixed ports before
 * the next test.
 */
package com.torbenix.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Local-network play through running MainActivity instances, inside the test JVM's own network
 * namespace (src/test/netns), where wlan0 holds 192.168.50.2.
 */
@RunWith(RobolectricTestRunner.class)
public class NetBridgeTest {
  private static final String HOST_IP = "192.168.50.2";

  /** One running MainActivity, its NetBridge and the events handed to its evalJs. */
  private static final class Page {
    final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    final WebView web =
        (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    final NetBridge net = (NetBridge) shadowOf(web).getJavascriptInterface("NetBridge");
    final List<JSONObject> events = new ArrayList<>();
    private String lastScript;

    // Each batch is a new string, so a repeated reference means no new batch.
    void collect() throws Exception {
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js == null || js == lastScript) return;
      lastScript = js;
      assertTrue(js.startsWith("window.__netEvents&&window.__netEvents(["));
      // Cuts from after the first '(' to before the final character, leaving the array:
      // window.__netEvents&&window.__netEvents([{...}]) yields [{...}].
      JSONArray batch = new JSONArray(js.substring(js.indexOf('(') + 1, js.length() - 1));
      for (int i = 0; i < batch.length(); i++) events.add(batch.getJSONObject(i));
    }
  }

  private final List<Page> pages = new ArrayList<>();
  private final List<AutoCloseable> sockets = new ArrayList<>();

  private Page page() {
    Page p = new Page();
    pages.add(p);
    return p;
  }

  @After
  public void tearDown() throws Exception {
    // Skips pages a test already destroyed, so no controller is destroyed twice.
    for (Page p : pages) if (!p.controller.get().isDestroyed()) p.controller.destroy();
    for (AutoCloseable s : sockets) s.close();
  }

  /** Lets the network threads run, then one flush interval of the paused main looper. */
  private void pump() throws Exception {
    Thread.sleep(5);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    for (Page p : pages) p.collect();
  }

  /** Takes the first event of this type that reaches the page, waiting up to 5 s. */
  private JSONObject await(Page p, String type) throws Exception {
    // Wall-clock time, because the network threads run in real time while the main looper stays
    // paused.
    long deadline = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < deadline) {
      pump();
      JSONObject e = take(p, type);
      if (e != null) return e;
    }
    throw new AssertionError("no " + type + " event; got " + p.events);
  }

  private static JSONObject take(Page p, String type) {
    for (Iterator<JSONObject> it = p.events.iterator(); it.hasNext(); ) {
      JSONObject e = it.next();
      if (type.equals(e.optString("type"))) {
        // Removing the match lets a second await for the same type find the next event, not this
        // one.
        it.remove();
        return e;
      }
    }
    return null;
  }

  /** Lets 300 ms pass and checks that no event of this type arrived. */
  private void assertNone(Page p, String type) throws Exception {
    // Thirty pumps of 10 ms of looper time make up the 300 ms.
    for (int i = 0; i < 30; i++) pump();
    assertNull(take(p, type));
  }

  private Page host() {
    Page host = page();
    assertTrue(host.net.hostStart("{}"));
    return host;
  }

  private Page join(Page host, int id) throws Exception {
    Page player = page();
    // Port 0 is passed, and the player still reaches the host listening on its default port.
    player.net.connect(HOST_IP, 0);
    await(player, "connected");
    JSONObject join = await(host, "clientJoin");
    // Ids follow join order from 1, and since all pages share one namespace the host sees the
    // player at its own wlan0 address.
    assertEquals(id, join.getInt("id"));
    assertEquals(HOST_IP, join.getString("ip"));
    return player;
  }

  @Test
  public void localIpIsWlan0sAddress() {
    assertEquals(HOST_IP, page().net.getLocalIp());
  }

  @Test
  public void hostARoomAndJoinItOnTheDefaultPort() throws Exception {
    Page host = host();
    join(host, 1);
    join(host, 2);
  }

  @Test
  public void messagesGoToTheHostToOnePlayerAndToAll() throws Exception {
    Page host = host();
    Page one = join(host, 1);
    Page two = join(host, 2);

    // The empty message produces no event and the newline arrives as a space, so the first
    // clientMsg is "a b" from id 1.
    one.net.clientSend("");
    one.net.clientSend("a\nb");
    JSONObject fromOne = await(host, "clientMsg");
    assertEquals(1, fromOne.getInt("id"));
    assertEquals("a b", fromOne.getString("msg"));

    host.net.hostSend(2, "");
    host.net.hostSend(2, "to two");
    assertEquals("to two", await(two, "msg").getString("msg"));
    host.net.hostBroadcast("");
    host.net.hostBroadcast("to all");
    assertEquals("to all", await(one, "msg").getString("msg"));
    assertEquals("to all", await(two, "msg").getString("msg"));
    // Each player got exactly one broadcast and the host no further client message, so the empty
    // sends were dropped.
    assertNone(one, "msg");
    assertNone(host, "clientMsg");
  }

  @Test
  public void kickedPlayerLeavesWithReasonKicked() throws Exception {
    Page host = host();
    Page player = join(host, 1);
    // Kicking reports reason kicked to the host and disconnects the player.
    host.net.hostKick(1);
    JSONObject leave = await(host, "clientLeave");
    assertEquals(1, leave.getInt("id"));
    assertEquals("kicked", leave.getString("reason"));
    await(player, "disconnected");
  }

  @Test
  public void stopHostingDropsPlayersSilentlyAndFreesThePort() throws Exception {
    Page host = host();
    Page one = join(host, 1);
    Page two = join(host, 2);
    host.net.hostStop();
    await(one, "disconnected");
    await(two, "disconnected");
    // Players dropped by hostStop are not reported as leaving, and starting again shows the TCP
    // port was released.
    assertNone(host, "clientLeave");
    assertTrue(host.net.hostStart("{}"));
  }

  @Test
  public void leavingTellsTheHostButNotThePlayer() throws Exception {
    Page host = host();
    Page player = join(host, 1);
    player.net.disconnect();
    assertEquals(1, await(host, "clientLeave").getInt("id"));
    // A player that leaves on its own gets no disconnected event.
    assertNone(player, "disconnected");
  }

  @Test
  public void connectErrors() throws Exception {
    Page player = page();
    // An empty address is refused with the message no ip; port 41299 has no listener, so that
    // attempt also ends in an error event.
    player.net.connect("", 0);
    assertEquals("no ip", await(player, "error").getString("message"));
    player.net.connect(HOST_IP, 41299);
    await(player, "error");
  }

  @Test
  public void busyPortsGiveHostAndDiscoverErrors() throws Exception {
    Page page = page();
    // Holding both fixed ports first makes hostStart return false with a hostError and
    // discoverStart post a discoverError.
    ServerSocket tcp = new ServerSocket(NetBridge.TCP_PORT);
    sockets.add(tcp);
    DatagramSocket udp = new DatagramSocket(NetBridge.UDP_PORT);
    sockets.add(udp);
    assertFalse(page.net.hostStart("{}"));
    await(page, "hostError");
    page.net.discoverStart();
    await(page, "discoverError");
  }

  @Test
  public void aFullRoomClosesTheNextSocket() throws Exception {
    Page host = host();
    // Fifteen raw sockets fill the room with ids 1 to 15; the sixteenth is closed by the host, so
    // read sees end of stream within the 2 s timeout and no clientJoin follows.
    for (int i = 1; i <= 15; i++) {
      Socket s = new Socket(HOST_IP, NetBridge.TCP_PORT);
      sockets.add(s);
      assertEquals(i, await(host, "clientJoin").getInt("id"));
    }
    Socket extra = new Socket(HOST_IP, NetBridge.TCP_PORT);
    sockets.add(extra);
    extra.setSoTimeout(2000);
    assertEquals(-1, extra.getInputStream().read());
    assertNone(host, "clientJoin");
  }

  @Test
  public void discoveryListsOtherRoomsAndTheirNewInfo() throws Exception {
    Page host = page();
    Page player = page();
    // Both pages listen before the room opens; the player gets the host's address, the TCP port
    // and the info string unchanged.
    player.net.discoverStart();
    host.net.discoverStart();
    assertTrue(host.net.hostStart("{\"name\":\"r1\"}"));
    JSONObject room = await(player, "room");
    assertEquals(HOST_IP, room.getString("ip"));
    assertEquals(NetBridge.TCP_PORT, room.getInt("port"));
    assertEquals("{\"name\":\"r1\"}", room.getString("info"));

    host.net.hostUpdateInfo("{\"name\":\"r2\"}");
    assertEquals("{\"name\":\"r2\"}", await(player, "room").getString("info"));
    // The host's own discovery does not list its own room.
    assertNone(host, "room");

    player.net.discoverStop();
    host.net.hostUpdateInfo("{\"name\":\"r3\"}");
    assertNone(player, "room");
  }

  /** The WebView telling MainActivity's client, on the UI thread, that the page loads again. */
  private static void reload(Page p) {
    // Calls the client MainActivity registered, whose onPageStarted resets the NetBridge.
    shadowOf(p.web).getWebViewClient().onPageStarted(p.web, "file:///android_asset/index.html", null);
  }

  @Test
  public void pageReloadDropsEverythingAndQueuedEvents() throws Exception {
    Page host = host();
    Page one = join(host, 1);
    Page two = join(host, 2);
    // Resetting the player's bridge closes its link, so the host sees id 1 leave.
    reload(one);
    assertEquals(1, await(host, "clientLeave").getInt("id"));

    host.net.discoverStart();
    // The empty address queues a no ip error; sleeping without pumping leaves it unflushed, and
    // the reload must drop it along with discovery and hosting.
    host.net.connect("", 0);
    Thread.sleep(300);
    reload(host);
    await(two, "disconnected");
    assertNone(host, "error");
    // Binding both ports afresh shows the reload freed them.
    new ServerSocket(NetBridge.TCP_PORT).close();
    new DatagramSocket(NetBridge.UDP_PORT).close();
  }

  @Test
  public void destroyedActivityFreesThePortsAndPostsNothing() throws Exception {
    Page host = host();
    Page player = join(host, 1);
    host.net.discoverStart();
    // Destroying runs onDestroy, which shuts the bridge down, closing the player's link and both
    // ports.
    host.controller.destroy();
    await(player, "disconnected");
    new ServerSocket(NetBridge.TCP_PORT).close();
    new DatagramSocket(NetBridge.UDP_PORT).close();
    // Compared by reference after 300 ms of pumping, so any later evalJs on the destroyed host
    // would show as a new string.
    String last = shadowOf(host.web).getLastEvaluatedJavascript();
    assertNone(host, "clientLeave");
    assertTrue(last == shadowOf(host.web).getLastEvaluatedJavascript());
  }
}

/*
 * Runs a local HTTP editor server for the JavaScript side and bridges it to React Native. start()
 * runs only while the app is resumed on a non-VPN Wi-Fi or Ethernet network. It records a network
 * fingerprint, then starts the server. Incoming requests become onLibraryEditorRequest events, and
 * JavaScript answers them through claimRequest and respond. A network change, pause, destroy or
 * the listener count dropping to zero stops the server. The mutable fields are read and written
 * inside runOnUiQueueThread blocks, so the callbacks and bridge methods touch them on that one
 * queue.
 */
package de.soldevel.couchpotatoplayer.libraryeditor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class LibraryEditorModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  static final String NAME = "LibraryEditorModule";
  // Upper bound for a bundled editor asset served over HTTP.
  private static final int MAX_ASSET_BYTES = 262144;
  private final ReactApplicationContext context;
  private final LibraryEditorHttpServer server;
  private final ConnectivityManager connectivity;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Fingerprint taken when start began; networkUnchanged compares the current fingerprint against
   * it, and null means no observation is active.
   */
  private String networkBaseline;
  /**
   * serverId of the server this module considers running, or null; start refuses while it is set.
   */
  private String activeGeneration;
  private boolean starting;
  /**
   * Once set by invalidate it stays true, and every later start, listener add or event emit is
   * refused.
   */
  private boolean invalidated;
  /**
   * Number of JavaScript subscriptions; events are only emitted while it is above zero.
   */
  private int listeners;

  public LibraryEditorModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    connectivity = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    server = new LibraryEditorHttpServer(this::asset);
    // Server callbacks are hopped onto the UI queue so they see the same field values as the
    // bridge methods; requests arriving with no subscriber are dropped.
    server.onRequest = request -> reactContext.runOnUiQueueThread(() -> {
      if (invalidated || listeners == 0) return;
      server.deliverIfCurrent(request.serverId, () -> {
        WritableMap event = Arguments.createMap();
        WritableMap headers = Arguments.createMap();
        event.putString("serverId", request.serverId);
        event.putString("requestId", request.requestId);
        event.putString("method", request.method);
        event.putString("path", request.path);
        event.putString("body", request.body);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
          headers.putString(header.getKey(), header.getValue());
        }
        event.putMap("headers", headers);
        emit("onLibraryEditorRequest", event);
      });
    });
    server.onStopped = serverId -> reactContext.runOnUiQueueThread(() -> {
      // Only the active generation clears the network observer, so a late stop notice from an
      // older server cannot tear down the current server's observation.
      if (serverId.equals(activeGeneration)) {
        activeGeneration = null;
        clearNetworkObserver();
      }
      if (invalidated || listeners == 0) return;
      WritableMap event = Arguments.createMap();
      event.putString("serverId", serverId);
      emit("onLibraryEditorStopped", event);
    });
    reactContext.addLifecycleEventListener(this);
  }

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  private void emit(String name, WritableMap event) {
    if (context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(name, event);
    }
  }

  /**
   * Serves only three whitelisted names from the LibraryEditor asset folder; any other path, or a
   * file over 262144 bytes (256 KiB), yields null.
   */
  private byte[] asset(String path) throws IOException {
    if (!Arrays.asList("index.html", "editor.js", "editor.css").contains(path)) {
      return null;
    }
    try (InputStream input = context.getAssets().open("LibraryEditor/" + path)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) {
        // Checked before writing each 4096-byte chunk, so a file of exactly 262144 bytes passes
        // but one more byte makes the whole asset null.
        if (output.size() + count > MAX_ASSET_BYTES) return null;
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    context.runOnUiQueueThread(() -> {
      if (!invalidated) listeners++;
    });
  }

  @ReactMethod
  public void removeListeners(double count) {
    context.runOnUiQueueThread(() -> {
      // Non-finite or negative counts are ignored and fractions are truncated; the result is
      // clamped at zero, e.g. 2 listeners minus 3 gives 0, which stops the server.
      if (Double.isNaN(count) || Double.isInfinite(count) || count < 0) return;
      listeners = Math.max(0, listeners - (int) count);
      if (listeners == 0) stopNative();
    });
  }

  @ReactMethod
  public void start(Promise promise) {
    context.runOnUiQueueThread(() -> {
      // The starting flag blocks a second start while one is still in flight, before
      // activeGeneration is known.
      if (invalidated || starting || activeGeneration != null || !foreground()) {
        promise.reject("unavailable", "Editor requires an active application and no existing listener.");
        return;
      }
      try {
        // The baseline is taken before the server starts, so a network change during startup is
        // caught by the networkUnchanged check below.
        observeNetwork();
      } catch (IOException | RuntimeException e) {
        clearNetworkObserver();
        promise.reject("unavailable", "Private LAN unavailable.", e);
        return;
      }
      starting = true;
      server.start().whenComplete((generation, error) -> context.runOnUiQueueThread(() -> {
        starting = false;
        if (error != null) {
          clearNetworkObserver();
          promise.reject("unavailable", "Editor listener unavailable.", error);
          return;
        }
        // Recorded even when startup is then aborted, so the onStopped notice triggered by
        // stopNative matches it and clears it.
        activeGeneration = generation.serverId;
        if (invalidated || !foreground() || !networkUnchanged()) {
          stopNative();
          promise.reject("unavailable", "Editor stopped during startup.");
          return;
        }
        WritableMap result = Arguments.createMap();
        result.putString("serverId", generation.serverId);
        result.putString("baseUrl", generation.baseUrl);
        promise.resolve(result);
      }));
    });
  }

  @ReactMethod
  public void claimRequest(String serverId, String requestId, Promise promise) {
    // A failed claim resolves false instead of rejecting, so JavaScript only sees claimed or not.
    server.claimRequest(serverId, requestId).whenComplete((claimed, error) -> {
      if (error != null) promise.resolve(false);
      else promise.resolve(claimed);
    });
  }

  @ReactMethod
  public void respond(String serverId, String requestId, ReadableMap response, Promise promise) {
    LibraryEditorHttpServer.Response value = null;
    // A response counts only if its embedded ids match the call arguments, status is a whole
    // number and body is a string; e.g. 200.0 is accepted, while 200.5 or a missing body sends
    // null to the server.
    if (response != null && string(response, "serverId", serverId)
        && string(response, "requestId", requestId) && response.hasKey("status")
        && response.getType("status") == ReadableType.Number && response.hasKey("body")
        && response.getType("body") == ReadableType.String) {
      double status = response.getDouble("status");
      if (!Double.isNaN(status) && !Double.isInfinite(status) && status == (int) status) {
          value = new LibraryEditorHttpServer.Response((int) status, response.getString("body"));
      }
    }
    // Resolves null whatever the outcome, so JavaScript cannot tell delivered responses from
    // rejected ones.
    server.respond(serverId, requestId, value).whenComplete((ignored, error) -> promise.resolve(null));
  }

  private static boolean string(ReadableMap map, String key, String expected) {
    return map.hasKey(key) && map.getType(key) == ReadableType.String &&
        expected.equals(map.getString(key));
  }

  @ReactMethod
  public void stop(String serverId, Promise promise) {
    server.stop(serverId).whenComplete((ignored, error) -> promise.resolve(null));
  }

  private boolean foreground() {
    return context.getLifecycleState() == LifecycleState.RESUMED
        && context.getCurrentActivity() != null;
  }

  /**
   * Throws unless the default network is Wi-Fi or Ethernet without VPN and the server's private
   * IPv4 address is on that link. The result joins the network, interface name, sorted IPv4
   * addresses and host, so only a real change alters it, not address order.
   */
  private String networkFingerprint() throws IOException {
    if (connectivity == null) throw new IOException("connectivity_unavailable");
    Network network = connectivity.getActiveNetwork();
    NetworkCapabilities capability = network == null ? null : connectivity.getNetworkCapabilities(network);
    LinkProperties properties = network == null ? null : connectivity.getLinkProperties(network);
    if (capability == null || properties == null || capability.hasTransport(
        NetworkCapabilities.TRANSPORT_VPN) || (!capability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        && !capability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
      throw new IOException("private_lan_unavailable");
    }
    String host = LibraryEditorHttpServer.privateAddress();
    List<String> addresses = new ArrayList<>();
    for (LinkAddress address : properties.getLinkAddresses()) {
      if (address.getAddress() instanceof Inet4Address) {
        addresses.add(address.getAddress().getHostAddress());
      }
    }
    if (host == null || !addresses.contains(host)) throw new IOException("bound_address_unavailable");
    Collections.sort(addresses);
    return network.toString() + "|" + properties.getInterfaceName() + "|" +
        addresses + "|" + host;
  }

  private void observeNetwork() throws IOException {
    networkBaseline = networkFingerprint();
    networkCallback = new ConnectivityManager.NetworkCallback() {
      private void changed() {
        context.runOnUiQueueThread(() -> {
          // NetworkCallback methods run off the UI queue; the identity check makes a callback
          // replaced or cleared since registration do nothing.
          if (networkCallback == this && !networkUnchanged()) stopNative();
        });
      }

      @Override
      public void onAvailable(@NonNull Network network) {
        changed();
      }

      @Override
      public void onLost(@NonNull Network network) {
        changed();
      }

      @Override
      public void onCapabilitiesChanged(@NonNull Network network,
          @NonNull NetworkCapabilities capabilities) {
        changed();
      }

      @Override
      public void onLinkPropertiesChanged(@NonNull Network network,
          @NonNull LinkProperties properties) {
        changed();
      }
    };
    connectivity.registerDefaultNetworkCallback(networkCallback);
  }

  private boolean networkUnchanged() {
    try {
      // Any failure while fingerprinting counts as a change, so the caller stops the server.
      return networkBaseline != null && networkBaseline.equals(networkFingerprint());
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  private void clearNetworkObserver() {
    // Fields are nulled before unregistering so callbacks already queued fail their identity
    // check; unregister errors are swallowed.
    ConnectivityManager.NetworkCallback callback = networkCallback;
    networkCallback = null;
    networkBaseline = null;
    if (callback != null && connectivity != null) {
      try {
        connectivity.unregisterNetworkCallback(callback);
      } catch (RuntimeException ignored) {
      }
    }
  }

  /**
   * Shared teardown for pause, destroy, listeners reaching zero and network changes.
   */
  private void stopNative() {
    clearNetworkObserver();
    server.stop(null);
  }

  @Override
  public void onHostResume() {
  }

  /**
   * Resume does not restart the server; JavaScript has to call start again.
   */
  @Override
  public void onHostPause() {
    stopNative();
  }

  @Override
  public void onHostDestroy() {
    stopNative();
  }

  @Override
  public void invalidate() {
    // Cleanup is queued on the UI queue, while super.invalidate runs right away on the calling
    // thread.
    context.runOnUiQueueThread(() -> {
      invalidated = true;
      listeners = 0;
      clearNetworkObserver();
      context.removeLifecycleEventListener(this);
      server.shutdown();
    });
    super.invalidate();
  }
}

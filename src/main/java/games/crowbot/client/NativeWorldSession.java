/*
 * Brokers a paired session between a main page and a world page through the Host callbacks,
 * accepting messages only from the expected origin, top-level frame and load generation. A
 * world.open request from main approves and opens a world URL. A world.connect message then moves
 * the phase to PAIRING and asks main to confirm with main.pair, and main.paired moves it to
 * CONNECTED. In CONNECTED, one transfer at a time carries a world request in 32 KiB Base64 chunks,
 * each checked for size and order, with the whole body checked for its SHA-256 digest and UTF-8;
 * it waits for main.focused, is replayed to main, and main's response is relayed back the same way
 * until the world reports rpc.delivered. tick enforces the pairing and transfer deadlines, and end
 * clears all session state, notifies both sides when a session existed and always calls
 * Host.cancel.
 */
package games.crowbot.client;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class NativeWorldSession {
  static final String CONTRACT = "crowbot.world.native";
  static final int VERSION = 1;
  /**
   * 16 MiB plus 64 KiB is 16_842_752 bytes, exactly 514 chunks of CHUNK_BYTES; rpc.begin rejects
   * any larger body.
   */
  static final int MAX_BYTES = 16 * 1024 * 1024 + 64 * 1024;
  static final int CHUNK_BYTES = 32 * 1024;
  /**
   * These limits are compared in tick against differences of host.clock() values: FRAME_MS is the
   * gap allowed between intake frames, RPC_MS bounds a whole transfer, PAIR_MS the PAIRING phase,
   * IDLE_MS the time since the last accepted frame, and DELIVERY_MS the wait for the world's
   * rpc.delivered.
   */
  static final long FRAME_MS = 10_000L;
  static final long RPC_MS = 120_000L;
  static final long PAIR_MS = 60_000L;
  static final long IDLE_MS = 45_000L;
  static final long DELIVERY_MS = 30_000L;
  enum Phase { IDLE, PAIRING, CONNECTED }

  /**
   * Only these method names may open a transfer.
   */
  static final Set<String> METHODS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    "capabilities", "prepareIncoming", "commitIncoming", "status", "cancelIncoming",
    "prepareOutgoing", "commitOutgoing", "cancelOutgoing", "listDeceasedLives",
    "exportDeceasedLife", "confirmDeceasedAdmission"
  )));

  /**
   * Callbacks into the embedding shell: clock supplies the time base for every deadline, sendMain
   * and sendWorld carry envelopes built by message, and cancel receives the reason on every call
   * to end.
   */
  interface Host {
    long clock();
    void sendMain(Map<String,Object> message);
    void sendWorld(Map<String,Object> message);
    void openWorldURL(String url);
    void presentMain();
    void presentWorld();
    void cancel(String reason);
  }

  private final String mainOrigin;
  private final boolean allowLoopback;
  private final Host host;
  /**
   * Load generation of each page, with -1 meaning none recorded yet; a message carrying a
   * different generation is dropped, so a page that has navigated away cannot keep talking.
   */
  private long mainGeneration = -1;
  private long worldGeneration = -1;
  private boolean mainReady;
  private boolean disposed;
  private String worldURL;
  private String worldOrigin;
  private String sessionId;
  private String nonce;
  private String ownerId;
  /**
   * Generations captured when pairing starts; later session traffic must still come from those
   * same loads.
   */
  private long pairedMainGeneration;
  private long pairedWorldGeneration;
  private long pairAt;
  private Phase phase = Phase.IDLE;
  private Transfer transfer;

  NativeWorldSession(String mainURL, boolean allowLoopback, Host host) {
    if (origin(mainURL) == null || !mainURL.equals(origin(mainURL))) throw new IllegalArgumentException("invalid_main_origin");
    this.mainOrigin = mainURL;
    this.allowLoopback = allowLoopback;
    this.host = host;
  }

  String sessionId() { return sessionId; }
  String worldOrigin() { return worldOrigin; }
  String worldURL() { return worldURL; }
  Phase phase() { return phase; }
  /**
   * True while pairing or while any transfer exists, including one that is only waiting on main's
   * focus or response.
   */
  boolean busy() { return phase == Phase.PAIRING || transfer != null; }
  int bufferedBytes() {
    if (transfer == null || transfer.body == null) return 0;
    // An assembled body reports its payload length; one still in intake reports the bytes received
    // so far.
    return transfer.body.payload != null ? transfer.body.payload.length : (transfer.body.intake == null ? 0 : transfer.body.intake.size());
  }

  boolean receiveMain(String origin, boolean topLevel, long generation, Map<String,Object> message) {
    if (disposed || !topLevel || !mainOrigin.equals(origin) || !common(message)) return false;
    // Runs tick before dispatch, so a session that has expired ends before the message is handled.
    tick();
    String type = string(message, "type");
    if ("main.ready".equals(type)) {
      // A ready signal from a new main load while already ready means main reloaded, so any
      // session is torn down before the new generation is adopted.
      if (mainReady && generation != mainGeneration) end("main_navigated");
      mainGeneration = generation;
      mainReady = true;
      return true;
    }
    // Everything below needs a ready main on its current load; world.open and session.close need
    // no session, and main.paired needs a matching session but not CONNECTED.
    if (!mainReady || generation != mainGeneration) return false;
    if ("world.open".equals(type)) return open(message);
    if ("session.close".equals(type)) return requestedClose(message, false);
    if (!matches(message) || pairedMainGeneration != generation) return false;
    if ("main.paired".equals(type)) return paired(message);
    if (phase != Phase.CONNECTED) return false;
    if ("main.focused".equals(type)) return focused(message);
    return rpc(message, false);
  }

  boolean receiveWorld(String origin, boolean topLevel, long generation, Map<String,Object> message) {
    if (disposed || !topLevel || worldOrigin == null || !worldOrigin.equals(origin) || generation != worldGeneration || !common(message)) return false;
    tick();
    String type = string(message, "type");
    if ("world.connect".equals(type)) return connect(message);
    if ("session.close".equals(type)) return requestedClose(message, true);
    if (phase != Phase.CONNECTED || !matches(message) || pairedWorldGeneration != generation) return false;
    return rpc(message, true);
  }

  private boolean open(Map<String,Object> message) {
    String requestId = string(message, "requestId");
    String requestURL = string(message, "url");
    // origin is null when the URL fails approval; the busy check comes after it, so main gets a
    // world.opened reply for any well-formed requestId.
    String origin = approvedURL(requestURL, allowLoopback);
    if (!identifier(requestId)) return false;
    if (origin == null || phase != Phase.IDLE || transfer != null) {
      host.sendMain(message("world.opened", "requestId", requestId, "ok", false, "error",
        origin == null ? "world_url_invalid" : "native_world_busy"));
      return true;
    }
    worldURL = requestURL;
    worldOrigin = origin;
    // Resetting to -1 makes receiveWorld drop world messages until worldNavigated records the
    // generation of the newly loaded page.
    worldGeneration = -1;
    try {
      host.openWorldURL(requestURL);
      host.presentWorld();
      host.sendMain(message("world.opened", "requestId", requestId, "ok", true, "worldOrigin", origin));
    } catch (RuntimeException failure) {
      worldURL = null;
      worldOrigin = null;
      host.sendMain(message("world.opened", "requestId", requestId, "ok", false, "error", "world_unavailable"));
    }
    return true;
  }

  private boolean connect(Map<String,Object> message) {
    String nonce = string(message, "nonce");
    String ownerId = string(message, "ownerId");
    // The nonce must be 16 to 80 letters, digits or hyphens, and emptyWorld must be an actual
    // Boolean; an owner id is required unless the world is empty.
    if (nonce == null || !nonce.matches("[A-Za-z0-9-]{16,80}") || !(message.get("emptyWorld") instanceof Boolean)) return false;
    boolean emptyWorld = Boolean.TRUE.equals(message.get("emptyWorld"));
    if (!emptyWorld && !owner(ownerId)) return false;
    // Busy and not-ready refusals still reply to the world, echoing its nonce because no session
    // id exists yet.
    if (!mainReady || phase != Phase.IDLE) {
      host.sendWorld(message("world.connected", "nonce", nonce, "ok", false, "worldOrigin", worldOrigin, "error",
        mainReady ? "native_world_busy" : "main_not_ready"));
      return true;
    }
    // A fresh 32-hex-character session id; the nonce ties main's later main.paired reply to this
    // attempt.
    sessionId = UUID.randomUUID().toString().replace("-", "");
    this.nonce = nonce;
    this.ownerId = emptyWorld ? null : ownerId;
    pairedMainGeneration = mainGeneration;
    pairedWorldGeneration = worldGeneration;
    pairAt = host.clock();
    phase = Phase.PAIRING;
    host.presentMain();
    host.sendMain(message("main.pair", "sessionId", sessionId, "nonce", this.nonce, "worldOrigin", worldOrigin,
      "ownerId", this.ownerId, "emptyWorld", emptyWorld));
    return true;
  }

  private boolean paired(Map<String,Object> message) {
    if (phase != Phase.PAIRING || !nonce.equals(string(message, "nonce")) || !(message.get("ok") instanceof Boolean)) return false;
    String ownerId = string(message, "ownerId");
    // Refused when main says not ok, returns a malformed owner, or returns an owner different from
    // the one the world announced; an empty world accepts any valid owner that main supplies.
    if (!Boolean.TRUE.equals(message.get("ok")) || !owner(ownerId) || (this.ownerId != null && !this.ownerId.isEmpty() && !this.ownerId.equals(ownerId))) {
      // Main's error code is passed on only if it fits the code pattern, otherwise
      // world_pair_refused is sent.
      host.sendWorld(message("world.connected", "sessionId", sessionId, "nonce", nonce, "ok", false, "worldOrigin", worldOrigin,
        "error", code(message.get("error"), "world_pair_refused")));
      end("world_pair_refused");
      return true;
    }
    this.ownerId = ownerId;
    phase = Phase.CONNECTED;
    host.sendWorld(message("world.connected", "sessionId", sessionId, "nonce", nonce, "ok", true, "ownerId", this.ownerId, "worldOrigin", worldOrigin));
    host.presentWorld();
    return true;
  }

  private boolean focused(Map<String,Object> message) {
    // Only a reply for the current transfer in FOCUS is accepted; a refusal ends the whole
    // session, not just the transfer.
    if (transfer == null || transfer.stage != Stage.FOCUS || !transfer.id.equals(string(message, "id")) || !(message.get("ok") instanceof Boolean)) return false;
    if (!Boolean.TRUE.equals(message.get("ok"))) {
      end(code(message.get("error"), "main_not_ready"));
      return true;
    }
    touch();
    // Replays the verified request to main and moves the transfer to RESPONSE_WAIT.
    forward(false);
    return true;
  }

  private boolean rpc(Map<String,Object> message, boolean fromWorld) {
    // Any broken rule throws, and the catch ends the session with world_protocol_error, so a
    // malformed frame never leaves a half-built transfer behind.
    try {
      String type = string(message, "type");
      String id = string(message, "id");
      if (!identifier(id)) throw new IllegalArgumentException();
      if ("rpc.begin".equals(type)) {
        // Exact key counts reject extra fields: the 9 here are contract, version, type, sessionId,
        // id, method, bytes, parts and digest.
        if (message.size() != 9) throw new IllegalArgumentException();
        String method = string(message, "method");
        int bytes = integer(message.get("bytes"));
        int parts = integer(message.get("parts"));
        String digest = string(message, "digest");
        // parts must equal bytes divided by CHUNK_BYTES, rounded up; for example 70_000 bytes
        // gives (70_000 + 32_767) / 32_768 = 3 parts.
        if (!METHODS.contains(method) || bytes < 1 || bytes > MAX_BYTES || parts != (bytes + CHUNK_BYTES - 1) / CHUNK_BYTES ||
          digest == null || !digest.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        Body body = new Body(bytes, parts, digest);
        // The world may start a transfer only when none exists; main may only begin the response
        // for the transfer waiting in RESPONSE_WAIT, with the same id and method.
        if (fromWorld) {
          if (transfer != null) throw new IllegalArgumentException();
          transfer = new Transfer(id, method, host.clock(), body);
        } else {
          if (transfer == null || transfer.stage != Stage.RESPONSE_WAIT || !transfer.id.equals(id) || !transfer.method.equals(method)) throw new IllegalArgumentException();
          transfer.body = body;
          transfer.stage = Stage.RESPONSE_INTAKE;
        }
        touch();
        // Index -1 acknowledges rpc.begin itself; chunks are acked with their own index, and
        // rpc.end with parts.
        ack(fromWorld, id, -1);
        return true;
      }
      if (transfer == null || !transfer.id.equals(id)) throw new IllegalArgumentException();
      if ("rpc.delivered".equals(type)) {
        if (message.size() != 5) throw new IllegalArgumentException();
        // Only the world confirms delivery, and only after the response was forwarded; main then
        // gets an ack with index parts before the transfer is erased.
        if (!fromWorld || transfer.stage != Stage.DELIVERED) throw new IllegalArgumentException();
        ack(false, id, transfer.body.parts);
        eraseTransfer();
        return true;
      }
      Body body = transfer.body;
      // World frames are accepted only while the request is being received, and main frames only
      // while the response is being received.
      if (fromWorld ? transfer.stage != Stage.REQUEST_INTAKE : transfer.stage != Stage.RESPONSE_INTAKE) throw new IllegalArgumentException();
      if ("rpc.chunk".equals(type)) {
        if (message.size() != 7) throw new IllegalArgumentException();
        int index = integer(message.get("index"));
        String data = string(message, "data");
        // 43_692 is the Base64 length of one full chunk
        if (index != body.next || index >= body.parts || data == null || data.length() > 43_692 || !data.matches("[A-Za-z0-9+/]*={0,2}")) throw new IllegalArgumentException();
        // Chunks must arrive strictly in order, with no index at or past parts, and the data may
        // use only Base64 characters.
        byte[] chunk = Base64.getDecoder().decode(data);
        // Every chunk but the last is full; with 70_000 bytes, index 2 must hold 70_000 - 65_536 =
        // 4_464 bytes. Re-encoding the decoded bytes and comparing the result rejects any Base64
        // text that does not re-encode to itself.
        if (chunk.length != Math.min(CHUNK_BYTES, body.bytes - index * CHUNK_BYTES) || !Base64.getEncoder().encodeToString(chunk).equals(data)) throw new IllegalArgumentException();
        body.intake.write(chunk, 0, chunk.length);
        body.next++;
        touch();
        ack(fromWorld, id, index);
        return true;
      }
      // rpc.end is valid only after exactly parts chunks whose sizes add up to bytes.
      if (!"rpc.end".equals(type) || message.size() != 5 || body.next != body.parts || body.intake.size() != body.bytes) throw new IllegalArgumentException();
      body.payload = body.intake.toByteArray();
      // From here only payload holds the data, and eraseTransfer zero-fills it on any later end,
      // including a digest failure.
      body.intake.reset();
      body.intake = null;
      if (!sha256(body.payload).equals(body.digest)) throw new IllegalArgumentException();
      // Strict UTF-8 decoding throws on malformed or unmappable bytes, so only valid UTF-8 is
      // relayed; the decoded text itself is not kept.
      StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body.payload));
      touch();
      if (fromWorld) {
        // The request is complete: it is acked, and main is asked to take focus; the request is
        // replayed only once focused arrives.
        ack(true, id, body.parts);
        transfer.stage = Stage.FOCUS;
        host.presentMain();
        host.sendMain(message("main.focus", "sessionId", sessionId, "id", id));
      } else {
        // A complete response goes straight to the world, after which the transfer waits in
        // DELIVERED.
        host.presentWorld();
        forward(true);
      }
      return true;
    } catch (Exception failure) {
      end("world_protocol_error");
      return false;
    }
  }

  /**
   * Re-sends the stored body as a begin frame, every chunk and an end frame. Stage and waitAt are
   * set first; toward main the body is detached from the transfer and zero-filled after sending,
   * because the response will arrive as a new Body.
   */
  private void forward(boolean toWorld) {
    Body body = transfer.body;
    transfer.stage = toWorld ? Stage.DELIVERED : Stage.RESPONSE_WAIT;
    transfer.waitAt = host.clock();
    if (!toWorld) transfer.body = null;
    send(toWorld, message("rpc.begin", "sessionId", sessionId, "id", transfer.id, "method", transfer.method,
      "bytes", body.bytes, "parts", body.parts, "digest", body.digest));
    for (int index = 0; index < body.parts; index++) {
      int offset = index * CHUNK_BYTES;
      send(toWorld, message("rpc.chunk", "sessionId", sessionId, "id", transfer.id, "index", index,
        "data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(body.payload, offset, Math.min(body.bytes, offset + CHUNK_BYTES)))));
    }
    send(toWorld, message("rpc.end", "sessionId", sessionId, "id", transfer.id));
    if (!toWorld) body.erase();
  }

  private void ack(boolean toWorld, String id, int index) {
    send(toWorld, message("rpc.ack", "sessionId", sessionId, "id", id, "index", index));
  }

  private void send(boolean toWorld, Map<String,Object> message) {
    if (toWorld) host.sendWorld(message);
    else host.sendMain(message);
  }

  /**
   * Each accepted frame resets both the idle clock and the current wait clock.
   */
  private void touch() {
    if (transfer == null) return;
    transfer.last = host.clock();
    transfer.waitAt = transfer.last;
  }

  private boolean requestedClose(Map<String,Object> message, boolean fromWorld) {
    String requestedSession = string(message, "sessionId");
    // Without a session, only main may close, which still reaches end and host.cancel.
    if (sessionId == null) {
      if (fromWorld) return false;
    } else if (!sessionId.equals(requestedSession) && !(fromWorld && phase == Phase.PAIRING && requestedSession == null && nonce.equals(string(message, "nonce")))) return false;
    end(code(message.get("reason"), "world_closed"));
    return true;
  }

  /**
   * Navigation and pause clear mainReady, so main must send main.ready again before anything else
   * is accepted.
   */
  void mainNavigated() {
    end("main_navigated");
    mainReady = false;
  }

  void worldNavigated(long generation, String url) {
    // A new world load ends any session, then its generation becomes the one receiveWorld accepts;
    // landing on another origin also ends with world_origin_changed.
    if (sessionId != null) end("world_navigated");
    worldGeneration = generation;
    if (worldOrigin != null && !worldOrigin.equals(origin(url))) end("world_origin_changed");
  }

  void paused() {
    end("paused");
    mainReady = false;
  }

  void dispose() {
    end("destroyed");
    disposed = true;
    mainReady = false;
    worldURL = null;
    worldOrigin = null;
  }

  void close(String reason) { end(code(reason, "world_closed")); }

  void tick() {
    long now = host.clock();
    // A pairing that main has not confirmed within PAIR_MS ends the session.
    if (phase == Phase.PAIRING && now - pairAt >= PAIR_MS) {
      end("world_timeout");
      return;
    }
    if (transfer == null) return;
    boolean delivering = transfer.stage == Stage.DELIVERED;
    boolean intake = transfer.stage == Stage.REQUEST_INTAKE || transfer.stage == Stage.RESPONSE_INTAKE;
    // A transfer ends when it is older than RPC_MS or idle for IDLE_MS. While DELIVERED it has
    // DELIVERY_MS to be confirmed, and during intake each next frame must arrive within FRAME_MS.
    // FOCUS and RESPONSE_WAIT are bounded only by the first two limits.
    if (now - transfer.started >= RPC_MS || now - transfer.last >= IDLE_MS ||
      (delivering && now - transfer.waitAt >= DELIVERY_MS) ||
      (intake && !delivering && now - transfer.waitAt >= FRAME_MS)) end("world_timeout");
  }

  private void eraseTransfer() {
    if (transfer != null && transfer.body != null) transfer.body.erase();
    transfer = null;
  }

  private void end(String reason) {
    // The id is captured first because it is cleared below but still needed to address
    // session.close; host.cancel runs even when no session existed.
    String closing = sessionId;
    eraseTransfer();
    phase = Phase.IDLE;
    sessionId = null;
    nonce = null;
    ownerId = null;
    if (closing != null) {
      Map<String,Object> closed = message("session.close", "sessionId", closing, "reason", reason);
      host.sendMain(closed);
      host.sendWorld(closed);
    }
    host.cancel(reason);
  }

  private boolean matches(Map<String,Object> value) {
    return sessionId != null && sessionId.equals(string(value, "sessionId"));
  }

  /**
   * Each envelope needs this contract, version 1 as any Number type (so 1 and 1.0 both pass), and
   * a String type.
   */
  private static boolean common(Map<String,Object> value) {
    return value != null && CONTRACT.equals(value.get("contract")) && value.get("version") instanceof Number &&
      ((Number) value.get("version")).doubleValue() == VERSION && value.get("type") instanceof String;
  }

  private static String string(Map<String,Object> value, String key) { return value.get(key) instanceof String ? (String) value.get(key) : null; }
  private static int integer(Object value) {
    if (!(value instanceof Number)) throw new IllegalArgumentException();
    double number = ((Number) value).doubleValue();
    // Accepts only finite whole numbers within int range: 3.0 becomes 3, while 2.5 or 1e12 throws.
    if (!Double.isFinite(number) || number != Math.rint(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) throw new IllegalArgumentException();
    return (int) number;
  }
  private static boolean identifier(String value) { return value != null && value.matches("[A-Za-z0-9_.:-]{1,100}"); }
  private static boolean owner(String value) { return value != null && value.matches("crowbot-owner:[a-f0-9]{64}"); }
  /**
   * Peer-supplied reason or error text is passed on only if it is 1 to 120 characters from this
   * set; otherwise the fallback is used.
   */
  private static String code(Object value, String fallback) { return value instanceof String && ((String) value).matches("[A-Za-z0-9_.:-]{1,120}") ? (String) value : fallback; }

  /**
   * pairs alternate key and value and must have even length; insertion order is kept, and null
   * values such as an empty world's ownerId are stored as given.
   */
  static Map<String,Object> message(String type, Object... pairs) {
    Map<String,Object> value = new LinkedHashMap<>();
    value.put("contract", CONTRACT);
    value.put("version", VERSION);
    value.put("type", type);
    for (int index = 0; index < pairs.length; index += 2) value.put((String) pairs[index], pairs[index + 1]);
    return value;
  }

  static String sha256(byte[] bytes) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
      StringBuilder value = new StringBuilder();
      // Two lowercase hex digits per byte give the 64-character form that rpc.begin digests are
      // compared against.
      for (byte item : digest) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return value.toString();
    } catch (Exception failure) { throw new IllegalStateException(failure); }
  }

  /**
   * Returns the URL's origin only for https, or for http to a loopback host when loopback is
   * allowed, and only if the URL is at most 4096 characters with no fragment; otherwise returns
   * null.
   */
  static String approvedURL(String url, boolean loopback) {
    String origin = origin(url);
    if (origin == null) return null;
    try {
      URI parsed = URI.create(url);
      if (url.length() <= 4096 && parsed.getRawFragment() == null) {
        if ("https".equalsIgnoreCase(parsed.getScheme())) return origin;
        String host = parsed.getHost();
        // URI.getHost keeps the brackets on an IPv6 literal, so ::1 is listed in both forms.
        return loopback && "http".equalsIgnoreCase(parsed.getScheme()) &&
          Arrays.asList("localhost", "127.0.0.1", "[::1]", "::1").contains(host) ? origin : null;
      }
    } catch (Exception ignored) {}
    return null;
  }

  static String origin(String value) {
    try {
      if (value == null || value.matches("(?s).*[\\x00-\\x20\\x7f].*")) return null;
      URI parsed = new URI(value);
      String scheme = parsed.getScheme();
      String host = parsed.getHost();
      if (scheme == null || host == null || parsed.getRawUserInfo() != null || parsed.getPort() > 65535 ||
        !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return null;
      scheme = scheme.toLowerCase(Locale.ROOT);
      int port = parsed.getPort();
      return scheme + "://" + host.toLowerCase(Locale.ROOT) +
        (port < 0 || scheme.equals("https") && port == 443 || scheme.equals("http") && port == 80 ? "" : ":" + port);
    } catch (Exception failure) { return null; }
  }

  private enum Stage { REQUEST_INTAKE, FOCUS, RESPONSE_WAIT, RESPONSE_INTAKE, DELIVERED }
  /**
   * started bounds the whole transfer, last marks the latest accepted frame and waitAt the start
   * of the current wait; body is null while main prepares its response.
   */
  private static final class Transfer {
    final String id;
    final String method;
    final long started;
    long last;
    long waitAt;
    Stage stage = Stage.REQUEST_INTAKE;
    Body body;

    Transfer(String id, String method, long started, Body body) {
      this.id = id;
      this.method = method;
      this.started = started;
      this.last = started;
      this.waitAt = started;
      this.body = body;
    }
  }

  private static final class Body {
    final int bytes;
    final int parts;
    final String digest;
    /**
     * intake collects chunks until rpc.end, after which payload holds the assembled bytes and
     * intake is null; next is the index of the expected chunk.
     */
    ByteArrayOutputStream intake;
    byte[] payload;
    int next;

    Body(int bytes, int parts, String digest) {
      this.bytes = bytes;
      this.parts = parts;
      this.digest = digest;
      this.intake = new ByteArrayOutputStream(Math.min(bytes, CHUNK_BYTES));
    }

    /**
     * Zero-fills the payload and drops both buffers, so bufferedBytes then reports 0.
     */
    void erase() {
      if (payload != null) java.util.Arrays.fill(payload, (byte) 0);
      payload = null;
      if (intake != null) intake.reset();
      intake = null;
    }
  }
}
